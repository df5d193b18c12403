package com.velnenor.androidapp.walkmate.view.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the apps that can receive shared text and builds the intent that targets one of them.
 */
public class ApplicationSearchHelper {

    /**
     * Builds an intent that shares a text message string with the chosen application via EXTRA_TEXT.
     * 
     * @param app The chosen application to share with, selected from list of available applications.
     * @param message The message string to share.
     * @return The share intent aimed at the chosen application.
     */
    public Intent launchApplication(ResolveInfo app, String message) {
        String packageName = app.activityInfo.packageName;
        String className = app.activityInfo.name;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The message goes in EXTRA_TEXT, and the app name goes in EXTRA_SUBJECT.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_SUBJECT, ApplicationData.getAppContext().getString(R.string.WM_APP_NAME));
        // The explicit component sends the intent to the chosen activity only, with no chooser.
        share.setClassName(packageName, className);

        return share;
    }

    /**
     * Retrieves the list of potential service applications with intent filter
     * Intent.ACTION_SEND and MIME type "text/plain", sorted by application label.
     * 
     * @return A list of service applications.
     */
    public List<ResolveInfo> getApplications() {
        Context ctx = ApplicationData.getAppContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pkgMan = ctx.getPackageManager();

        List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        // On Chinese networks only Bluetooth, Gmail and SMS are listed in the share dialog.
        if (MarketHelper.isChineseNetwork()) {
            intent.setPackage("com.android.bluetooth");
            // The same intent is reused, so each setPackage call replaces the previous package
            // restriction. If a package is not installed, its query returns an empty list.
            final List<ResolveInfo> bluetoothapp = pkgMan.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

            intent.setPackage("com.google.android.gm");
            final List<ResolveInfo> gmailapp = pkgMan.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

            // The SMS query uses a fresh ACTION_VIEW intent with no package set, so every activity
            // that handles "sms:" is listed.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));
            final List<ResolveInfo> smsapp = pkgMan.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

            apps.addAll(bluetoothapp);
            apps.addAll(gmailapp);
            apps.addAll(smsapp);

        } else {
            apps = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        }

        // Collator orders the labels for the current locale. Each comparison looks up both labels
        // again.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                String labelLhs = pkgMan.getApplicationLabel(lhs.activityInfo.applicationInfo).toString();
                String labelRhs = pkgMan.getApplicationLabel(rhs.activityInfo.applicationInfo).toString();
                return Collator.getInstance().compare(labelLhs, labelRhs);
            }
        });
        return apps;
    }
}
