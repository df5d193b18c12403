/*
 * Settings row that holds a voice-feedback distance in kilometers, where 0 means disabled.
 * createDialog builds a number picker whose index means whole kilometers (0–42) when mUnit is 0,
 * and half miles (0–52) otherwise. On Set, the index is converted back to kilometers, stored,
 * shown in the description and passed to the listener. restoreLastSavedState does the reverse
 * conversion, from the stored kilometers to a picker index, after every close and in the setters.
 * The unit must be set through setDistanceUnit before building the dialog, because both
 * conversions and the labels read mUnit.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;

import java.text.NumberFormat;

/**
 * This class represents a settings view used to show a dialog to the user
 * and react in his actions. It lets the user pick the distance value for the
 * voice feedback, in kilometers or in half miles, and notifies the registered
 * listener when the value changes.
 *
 */
public class DistanceVoiceFeedbackItemView extends SettingsItemView {
    
    /**
     * Receives the new goal in kilometers, 0 meaning disabled.
     */
    public interface OnDistanceVoiceChangedListener {
        public void onDistanceGoalChanged(float value);
    }
      
    /**
     * Only stored and returned; setting it just refreshes the description.
     */
    private int mGoalType = 0;
    /**
     * Goal in kilometers, fractional in mile mode; exactly 0 means disabled.
     */
    private float mDistanceGoal = 0;
    /**
     * Created anew by each createDialog call and null before the first, which
     * restoreLastSavedState checks.
     */
    private NumericPicker mNumberPicker;
    private String mDistanceUnit;
    private int mUnit;
    private OnDistanceVoiceChangedListener mGoalChangedListener;
    
    /**
     * Constructor of the view
     * @param context a reference to the activity
     */
    public DistanceVoiceFeedbackItemView(Context context) {
        super(context);
        initialize();
    }
    
    public DistanceVoiceFeedbackItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    /**
     * Setting the unit first gives mUnit and the unit label their kilometer defaults before
     * anything reads them.
     */
    private void initialize() {
        setDistanceUnit(0);
        this.setOnClickListener(this);
        setItemDescription();
    }
    
    private void setItemDescription () {
        // Exact zero shows the disabled text; otherwise the kilometer goal is scaled by 1000 and
        // formatted by CalculateData for mUnit.
        if (Float.compare(mDistanceGoal, 0f) == 0){
            super.setItemDescription(getResources().getString(R.string.WM_SLIDER_ITEM_DISABLED));
        }else{
            super.setItemDescription(CalculateData.getDistancePerUnit(mDistanceGoal * 1000, mUnit, true));
        }
    }
    
    /**
     * Only the label and the meaning of picker indexes change; mDistanceGoal stays in kilometers
     * and is not converted.
     */
    public void setDistanceUnit(int unit) {
        mUnit = unit;
        // 0 is kilometers, anything else miles
        if (unit == 0) {
            mDistanceUnit = getContext().getString(R.string.WM_UNIT_SHORT_KILOMETERS);
        } else{
            mDistanceUnit = getContext().getString(R.string.WM_UNIT_SHORT_MILES);
            }
        setItemDescription();
    }
    
    /**
     * Method that creates the Single Option Dialog that the user will
     * interact to choose his Goal value
     * @return the Dialog
     */
    public Dialog createDialog() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        NumberFormat fnf = NumberFormat.getInstance();
        fnf.setMinimumIntegerDigits(2);
        
        String [] itemsArray;
        if(mUnit == 0){
            // 43 entries: index 0 is disabled and index i shows i, so the index equals the
            // kilometer value (1–42).
            itemsArray = new String[43];
            itemsArray[0] = getResources().getString(R.string.WM_SLIDER_ITEM_DISABLED);
            for (int i = 1; i < itemsArray.length; i++){
                itemsArray[i]=String.valueOf(i);
            }            
        }else{
            // 53 entries: index i shows i/2 miles, e.g. index 3 shows "1.5" and index 52 shows
            // "26.0".
            itemsArray = new String[53];
            itemsArray[0] = getResources().getString(R.string.WM_SLIDER_ITEM_DISABLED);
            for (int i = 1; i < itemsArray.length; i++){
                itemsArray[i]=String.valueOf(i / 2.0f);
            }                        
        }
        
        LinearLayout layout=new LinearLayout(getContext());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        
        
        mNumberPicker = new NumericPicker(getContext());
        mNumberPicker.setDisplayedValues(itemsArray);
        // With wrapping off, scrolling past the last value cannot jump back to disabled.
        mNumberPicker.setMaxValue(itemsArray.length -1);
        mNumberPicker.setWrapSelectorWheel(false);
        
        // Restored before the title is built so the title matches the stored goal.
        restoreLastSavedState();
        
        layout.addView(mNumberPicker);
        builder.setView(layout);
        LinearLayout customTitleLayout = DialogHelper.getCustomTitleLayout(getContext(),
                getTitle(mNumberPicker.getValue()),
                getResources().getDrawable(R.drawable.dialog_icon_goal));

        // The title text is taken as the second child of the layout from DialogHelper and is
        // updated as the picker moves.
        final TextView titleTv = (TextView) customTitleLayout.getChildAt(1);
        builder.setCustomTitle(customTitleLayout);
        

        fnf.setMinimumFractionDigits(0);
        builder.setPositiveButton(getResources().getString(R.string.WM_BUTTON_SET),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Without a registered listener, Set stores nothing.
                        if (mGoalChangedListener != null) {
                            if(mUnit == 0){
                                mDistanceGoal = mNumberPicker.getValue();
                            }else{
                                // picker values are half miles, stored goal is in kilometers
                                float roundFix = (mNumberPicker.getValue() * 0.5f / 0.6213712f);
                                // E.g. index 3 is 1.5 miles, and 1.5 / 0.6213712 ≈ 2.414 km.
                                mDistanceGoal = roundFix;
                            }
                            
                            setItemDescription();
                            mGoalChangedListener.onDistanceGoalChanged(mDistanceGoal);
                            dialog.dismiss();
                            // Realigns the picker with the stored value; 2.414 km maps back to
                            // index 3.
                            restoreLastSavedState();
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.WM_BUTTON_CANCEL), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                // Cancel discards any picker movement by restoring the stored goal.
                restoreLastSavedState();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                restoreLastSavedState();
            }
        });
        
        Dialog dialog = builder.create();
        
        // Keeps the title in step with the picker, e.g. moving to index 5 in mile mode shows "2.5"
        // with the unit.
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				 titleTv.setText(getTitle(newVal));
			}
        });
        

        
        return dialog;
    }

    /**
     * 0 gives the disabled text; kilometer mode shows the index, mile mode shows index / 2, each
     * followed by the unit label.
     */
    private String getTitle(int value) {
        return value == 0 ? getResources().getString(R.string.WM_SLIDER_ITEM_DISABLED) :
            mUnit == 0? Integer.toString(value) + " "+mDistanceUnit
           : Float.toString(value / 2.0f)+" "+mDistanceUnit;
    }
            
    private void restoreLastSavedState(){
        if (mNumberPicker !=null) {
            if(mUnit == 0){
                // The cast truncates, so 2.414 km selects index 2 in kilometer mode.
                mNumberPicker.setValue((int) mDistanceGoal);
            }else{
                // Kilometers to half-mile index: 2.414 × 0.6213712 ≈ 1.5, times 2 rounds to 3.
                mNumberPicker.setValue(Math.round((mDistanceGoal*0.6213712f)*2));
            }
        }
    }

    public int getGoalType() {
        return mGoalType;
    }

    public void setGoalType(int mGoalType) {
        this.mGoalType = mGoalType;
        setItemDescription();
    }

    public float getDistanceGoal() {
        return mDistanceGoal;
    }

    /**
     * Restores the picker before refreshing the description; the float overload also sets the
     * enabled state.
     */
    public void setDistanceGoal(int distanceGoal) {
        mDistanceGoal = distanceGoal;
        restoreLastSavedState();
        setItemDescription();
    }
    
    public void setDistanceGoal(float distanceGoal,boolean enabled) {
        this.mDistanceGoal = distanceGoal;
        setItemDescription();
        restoreLastSavedState();        
        setEnabled(enabled);
    }
    
    public void setDistanceVoiceChangedListener (OnDistanceVoiceChangedListener onTrainingGoalChangedListener) {
        this.mGoalChangedListener = onTrainingGoalChangedListener;
    }
}
