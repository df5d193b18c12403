/*
 * On each broadcast, re-arms the reminder alarms through MovaAlarmCreator, then shows the
 * start-moving notification. It shows unconditionally when the all-day preference is set,
 * otherwise only when the current time lies inside the stored start–stop window.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.view.mova.MovaAlarmCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MovaReceiver extends BroadcastReceiver {

    private MovaAlarmCreator mAlarmCreator;
    
    /**
     * Hold the times parsed in the latest onReceive and are overwritten on each call.
     */
    private Date mCurrentTime;
    
    private Date mStartTime;
    
    private Date mStopTime;
    
    private SimpleDateFormat mDateFormat;

    public MovaReceiver () {
        super();
        mAlarmCreator = new MovaAlarmCreator();
        mDateFormat = new SimpleDateFormat("HH:mm");
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.LOGI("MOVA", "Receiving");
        
        mAlarmCreator.setAlarms(ApplicationData.getAppContext());
        
        if (ApplicationData.getPreferences().isStatusRemindAllDay()) {
            Logger.LOGI("MOVA", "RECEIVER TO ALL DAY");
            NotificationHelper.showStartMovingNotification();
        } else {
            Logger.LOGI("MOVA", "RECEIVER TO BETWEEN");
            Logger.LOGI("MOVA", "Start: " + ApplicationData.getPreferences()
                    .getStartMovaValue());
            Logger.LOGI("MOVA", "Stop: " + ApplicationData.getPreferences()
                    .getStopMovaValue());
            
            try {
                // Formatting now and parsing it back drops the date, so all three values fall on
                // the same day and compare by hour and minute only.
                mCurrentTime = mDateFormat.parse(mDateFormat.format(new Date()));
                mStartTime = mDateFormat.parse(ApplicationData.getPreferences()
                        .getStartMovaValue());
                mStopTime = mDateFormat.parse(ApplicationData.getPreferences()
                        .getStopMovaValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Both bounds are exclusive: with a start of 09:00, 09:00 itself gets no notification
            // but 09:01 does. A window whose start is later than its stop matches no time.
            if (mCurrentTime.after(mStartTime) && mCurrentTime.before(mStopTime)) {
                NotificationHelper.showStartMovingNotification();
            }
        }
    }
    
}
