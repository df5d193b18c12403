package com.velnenor.androidapp.walkmate.liveware.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.liveware.service.WalkMateExtService;

/**
 * This broadcast receiver should receive all relevant events from the host application.
 *
 * We will simply forward all broadcasts to WalkMateExtService
 */
public class ExtensionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargets the same intent, with its action and extras intact, so the service sees the
        // host's event as sent.
        intent.setClass(context, WalkMateExtService.class);
        context.startService(intent);
    }
}
