package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.velnenor.androidapp.walkmate.R;

/**
 * Dialog with multiple lines of text.
 */
public class MultipleActionDialog extends BasicDialogFragment {

    private static final String EXTRA_ARRAY_ID = "array_id";

    /**
     * Must be a string-array resource id. getStringArray throws Resources.NotFoundException for an
     * unknown id.
     */
    private int mArrayId;

    private DialogInterface.OnClickListener mListener;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_ARRAY_ID, mArrayId);
        super.onSaveInstanceState(outState);
    }
    /**
     * Sets a resource id to the string array being displayed as items.
     * @param arrayId The resource id pointing to the array.
     */
    public void setArrayResId(int arrayId) {
        this.mArrayId = arrayId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only the array id is restored. mListener is a plain field and is null after
            // recreation unless set again.
            this.mArrayId = savedInstanceState.getInt(EXTRA_ARRAY_ID);
        }
        String[] mValueArray = getResources().getStringArray(mArrayId);
        // ArrayAdapter uses this layout for every row, and with no field id the layout's root must
        // be a TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.layout_select_item_simple_dialog);

        for (String value : mValueArray) {
            adapter.add(value);
        }
        // mListener is read here, so it must be set before the dialog is created.
        setAdapter(adapter, mListener);
        return super.onCreateDialog(savedInstanceState);
    }
    /**
     * Sets the MultipleActionListener.
     * @param clickListener The DialogInterface.OnClickListener.
     */
    public void setListener(DialogInterface.OnClickListener clickListener) {
        this.mListener = clickListener;
    }
}
