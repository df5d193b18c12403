package com.velnenor.androidapp.walkmate.view.picker;

/**
 * Defines a callback for notifying when the currently selected item has
 * changed.
 */
public interface OnPickerChangedListener {
    /**
     * Notifies that the selected item has changed.
     * 
     * @param picker
     *            the view associated with this listener.
     * @param oldVal
     *            the current selected item's position; values between 0 and the
     *            maximum field value.
     * @param newVal
     *            the newly selected item's position; values between 0 and the
     *            maximum field value.
     */
    public void onChanged(PickerView picker, int oldVal, int newVal);
}
