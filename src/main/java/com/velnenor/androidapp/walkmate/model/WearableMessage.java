/*
 * Declares how a message is rebuilt from raw bytes and turned back into them.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

public interface WearableMessage extends Serializable {
    void load(byte[] data);
    byte[] toBytes();
}
