package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Text adapter for picker view.
 */
public abstract class AbstractPickerTextAdapter implements PickerViewAdapter {

    /** The layout resource ID. */
    protected int mLayoutResourceId;

    /** The text view resource ID. */
    private int mTextViewId;

    /** The layout inflater. */
    protected LayoutInflater mLayoutInflater;

    /**
     * Creates a new picker text adapter.
     *
     * @param context The context to use.
     * @param layoutResId The text view layout resource ID.
     */
    protected AbstractPickerTextAdapter(final Context context, final int layoutResId) {
        // The inflater comes from the given context, so item views are inflated with that context.
        mLayoutResourceId = layoutResId;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the item text resource ID.
     *
     * @param textViewResId The text item resource ID.
     */

    public void setItemTextResource(final int textViewResId) {
        mTextViewId = textViewResId;
    }

    /**
     * Get the item at the specified position from the picker.
     *
     * @param position The item position from the picker.
     * @param convertView A recycled view so re-use if possible.
     * @param parent The view parent.
     * @param isPickerAlarm Whether the position is shown as a two-digit number.
     *
     * @return The item view created.
     */

    public View getItem(final int position, final View convertView, final ViewGroup parent, boolean isPickerAlarm) {
        View view = null;

        // Positions outside [0, getItemsCount()) return null instead of a view, so callers must
        // handle null.
        if (position >= 0 && position < getItemsCount()) {

            // Create child item from the view
            if (convertView == null) {
                // attachToRoot is false: the parent only supplies layout params, and the picker
                // adds the view itself.
                view = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
            } else {
                // A recycled view is reused as is; its text is overwritten below.
                view = convertView;
            }

            // Find text label
            TextView textView = (TextView) view.findViewById(mTextViewId);

            // If the layout has no view with the id set by setItemTextResource, the item is
            // returned without text.
            if (textView != null) {
                if (isPickerAlarm == false) {
                    final CharSequence text = getTextViewText(position);
                    textView.setText(text);
                } else {
                    NumberFormat nf = NumberFormat.getInstance();
                    String text = nf.format(position);

                    // Alarm mode shows the position itself, padded to two digits, and ignores
                    // getTextViewText: position 7 shows "07", 12 shows "12".
                    textView.setText(String.format("%02d", Integer.valueOf(text)));
                }
            }
        }

        return view;
    }

    /**
     * Get the minimum value in the picker.
     *
     * @return The minimum value in the picker. Defaults to 0.
     */
    public int getMinimumValue() {
        // Subclasses override this when their values do not start at 0.
        return 0;
    }

    /**
     * Get the text view content.
     *
     * @param position The position of the item.
     *
     * @return The item text.
     */
    protected abstract CharSequence getTextViewText(final int position);

}
