/*
 * Callback that receives the position of a tapped service card.
 */
package com.velnenor.androidapp.walkmate.view.vivoservices;

public interface VivoServiceInterface {

    public void setPosition(int position);

}
