/*
 * Robolectric tests of the Vivo services screen, driven as a user would drive it. pressSms
 * launches MainActivity, opens the NEW_VIVO_SERVICES drawer entry, taps one card and presses the
 * positive button of that card's dialog. The tests then read what the shadow SmsManager recorded,
 * the permission request the activity made, the notifications posted and the started activity. The
 * NotificationVault list and the default SmsManager are shared by every test in the process, so
 * setUp snapshots the vault and tearDown restores it and clears the last sent SMS.
 */
package com.velnenor.androidapp.walkmate.view.vivoservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.NotificationVault;
import com.velnenor.androidapp.walkmate.view.main.DrawerTap;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** A Vivo service card subscribes to its service by SMS; "Mais Saude" opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class VivoServicesTest {

    /** The process-wide list of SMS notifications, as the test found it. */
    private List<NotificationVault.VivoSMSNotificationData> mVaultBefore;

    @Before
    public void setUp() {
        // This is a copy, not a reference: tearDown clears the live list, which would also empty
        // the snapshot if both were the same object.
        mVaultBefore = new ArrayList<>(NotificationVault.getInstance().getVivoSMSNotificationData());
        FreshDatabase.open();
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // The SIM operator is set on the app's shadow TelephonyManager before each test, so every
        // test sees the same operator.
        shadowOf((TelephonyManager) PhoneHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("72406");
    }

    @After
    public void tearDown() {
        FreshDatabase.close();
        // the default SmsManager outlives the test
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The vault's own list is refilled in place rather than replaced. If a test added one
        // notification entry, clear() drops it and addAll() puts back exactly the entries held
        // before.
        List<NotificationVault.VivoSMSNotificationData> vault = NotificationVault.getInstance().getVivoSMSNotificationData();
        vault.clear();
        vault.addAll(mVaultBefore);
    }

    /** Drawer, Vivo services, then the card at position: its dialog's SMS button. */
    private MainActivity pressSms(int position) throws Exception {
        MainActivity activity = PhoneHost.launch().get();
        DrawerTap.tap(activity, DrawerListAdapter.LIST_ITEM.NEW_VIVO_SERVICES.ordinal());
        VivoServicesFragment screen = (VivoServicesFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        RecyclerView cards = screen.getView().findViewById(R.id.cardList);
        // The list is measured and laid out by hand at 1080x1920. A RecyclerView only has view
        // holders after layout, so without this the lookup below could return null for the card.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1920);
        cards.findViewHolderForAdapterPosition(position).itemView.performClick();
        PhoneHost.settle();
        // Each card's dialog is tagged with its position; for example, card 1 gives
        // "vivo_dialog_1".
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("vivo_dialog_" + position);
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();
        return activity;
    }

    /**
     * Returns null when no text has been sent since the last clear, which the permission tests
     * rely on.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void aServiceCardSendsItsSms() throws Exception {
        // Both permissions are granted up front, so pressing the button should send at once, with
        // no request.
        shadowOf(PhoneHost.app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        MainActivity activity = pressSms(1);

        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertNotNull(sms);
        // Card 1 is expected to send "ATFC" to "5678". The sent message should also post a
        // notification under id 2593.
        assertEquals("5678", sms.getDestinationAddress());
        assertEquals("ATFC", sms.getText());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2593));
    }

    @Test
    public void withoutThePermissionItAsksAndSendsOnceGranted() throws Exception {
        MainActivity activity = pressSms(1);
        assertNull(lastSms());
        // Without a grant, the activity is expected to have asked for a permission instead of
        // sending.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        // the user allows it
        shadowOf(PhoneHost.app()).grantPermissions(request.requestedPermissions);
        // Robolectric does not answer permission requests itself, so the test delivers the result
        // by calling the callback with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        PhoneHost.settle();
        assertNotNull(lastSms());
        assertEquals("ATFC", lastSms().getText());
    }

    @Test
    public void refusingThePermissionOffersTheAppSettingsAndSendsNothing() throws Exception {
        // This test uses card 0 and refuses. No SMS may be recorded, and the newest dialog must be
        // showing.
        MainActivity activity = pressSms(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        PhoneHost.settle();
        assertNull(lastSms());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void maisSaudeOpensTheBrowser() throws Exception {
        MainActivity activity = PhoneHost.launch().get();
        // The older VIVO_SERVICES entry is expected to start a VIEW intent for an http address
        // rather than open a screen.
        DrawerTap.tap(activity, DrawerListAdapter.LIST_ITEM.VIVO_SERVICES.ordinal());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }
}
