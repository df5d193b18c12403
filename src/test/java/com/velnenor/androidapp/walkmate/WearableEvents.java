package com.velnenor.androidapp.walkmate;

import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Plays the Data Layer's part: the messages and data items as a paired device delivers them. */
public final class WearableEvents {

    private WearableEvents() {
    }

    /** A message on the given path, its payload a serialized object as the senders write it. */
    public static MessageEvent message(final String path, Object payload) {
        // A null payload gives null data rather than the serialized form of null, so receivers see
        // no bytes at all.
        final byte[] data = payload == null ? null : serialize(payload);
        return new MessageEvent() {
            // The request id is fixed at 1 and the source node at "peer" for every message built
            // here.
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data; }
            @Override public String getSourceNodeId() { return "peer"; }
        };
    }

    /**
     * Uses plain Java serialization, so the payload must be Serializable; a
     * NotSerializableException is an IOException and surfaces as an AssertionError that fails the
     * calling test.
     */
    public static byte[] serialize(Object payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(payload);
            // Closing flushes the object stream's internal buffer into the byte array; reading the
            // bytes before this could return an incomplete stream.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A changed data item on the given path holding the data map. */
    public static DataEventBuffer dataChanged(String path, DataMap dataMap) {
        final Uri uri = new Uri.Builder().scheme("wear").authority("peer").path(path).build();
        // The map is serialized once here, so later changes to dataMap do not reach the item.
        final byte[] data = dataMap.toByteArray();
        final DataItem item = new DataItem() {
            @Override public Uri getUri() { return uri; }
            @Override public byte[] getData() { return data; }
            // Writing is ignored and the item keeps its original bytes.
            @Override public DataItem setData(byte[] bytes) { return this; }
            @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            @Override public DataItem freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        final DataEvent event = new DataEvent() {
            @Override public DataItem getDataItem() { return item; }
            @Override public int getType() { return DataEvent.TYPE_CHANGED; }
            @Override public DataEvent freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        final List<DataEvent> events = Arrays.asList(event);
        // The empty holder only satisfies the constructor; count and iteration are overridden to
        // yield the single event, and release has nothing to free.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override public int getCount() { return events.size(); }
            @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
            @Override public void release() { }
        };
    }
}
