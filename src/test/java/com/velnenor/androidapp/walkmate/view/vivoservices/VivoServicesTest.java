package com.velnenor.androidapp.walkmate.view.vivoservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.main.MainLikeHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** J22: a Vivo service card subscribes to its service by SMS. */
@RunWith(RobolectricTestRunner.class)
public class VivoServicesTest {

    private MainLikeHostActivity openCard(int position) {
        MainLikeHostActivity host = Robolectric.buildActivity(MainLikeHostActivity.class).setup().get();
        VivoServicesFragment screen = (VivoServicesFragment) host.show(new VivoServicesFragment());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = screen.getView().findViewById(R.id.cardList);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1920);
        cards.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private void press(MainLikeHostActivity host, int position, int button) {
        DialogFragment dialog = (DialogFragment) host.getFragmentManager().findFragmentByTag("vivo_dialog_" + position);
        assertNotNull(dialog);
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aServiceCardSendsItsSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        MainLikeHostActivity host = openCard(1);
        press(host, 1, R.id.basic_dialog_button_positive);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertNotNull(sms);
        assertEquals("5678", sms.getDestinationAddress());
        assertEquals("ATFC", sms.getText());
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2593));
    }

    @Test
    public void withoutTheSmsPermissionItAsksInsteadOfSending() {
        MainLikeHostActivity host = openCard(0);
        press(host, 0, R.id.basic_dialog_button_positive);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNotNull(shadowOf(host).getLastRequestedPermission());
    }
}
