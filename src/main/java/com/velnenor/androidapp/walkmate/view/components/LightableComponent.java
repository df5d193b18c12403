package com.velnenor.androidapp.walkmate.view.components;

/**
 * Components shared between everywhere that should to be applied in light/dark theme must implement
 * this interface.
 */
public interface LightableComponent {

    /**
     * Updates the lighted/darked aspect of a component.
     * 
     * @param isToLight true if should be lighted, false otherwise.
     */
    void setComponentIsLighted(boolean isToLight);
}
