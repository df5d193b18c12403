package com.velnenor.androidapp.walkmate.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.vivoservices.VivoWebViewActivity;
import com.velnenor.androidapp.walkmate.view.vivoservices.VivoWebViewFragment;

/**
 * The Vivo services offered to users with a Vivo SIM card: the dialog offering Vivo Movimento
 * after a finished training, the dialogs of the Vivo services screen, and the SMS that subscribes
 * to a service.
 */
public final class ComponentVivoUtils {

    /**
     * Tag of the dialog shown after a finished training; the details screens dismiss it by it.
     */
    private static final String DIALOG_VIVO_SERVICE = "dialog_vivo_service";

    /**
     * Tags of the service dialogs are this prefix and the card position, as VivoServicesFragment
     * expects them.
     */
    private static final String DIALOG_GENERAL_SERVICE = "vivo_dialog_";

    /**
     * Request code of the diet SMS; PermissionUtils has none for it.
     */
    private static final int REQUEST_CODE_VIVO_SMS_DIET = 33;

    /**
     * The services in the order of the cards of the Vivo services screen.
     */
    private static final VivoService[] SERVICES = {
        new VivoService(R.string.WM_VIVO_SERVICE_NUTRITION,
                R.string.vivo_service_nutrition_description, Constants.VIVO_NUTRITION,
                Constants.VIVO_NUTRICAO_SERVICE_NAME, Constants.SERVICE_VIVO_NUMBER_SMS_NUTRITION,
                Constants.SERVICE_VIVO_SMS_NUTRITION, Constants.VIVO_NOTIFICATION_NUTRITION,
                PermissionUtils.REQUEST_CODE_VIVO_SMS_NUTRITION),
        new VivoService(R.string.WM_VIVO_SERVICE_MOVE,
                R.string.vivo_service_move_description, Constants.VIVO_MOVE,
                Constants.VIVO_MOVE_SERVICE_NAME, Constants.SERVICE_VIVO_NUMBER_SMS_MOVE,
                Constants.SERVICE_VIVO_SMS_MOVE, Constants.VIVO_NOTIFICATION_MOVE,
                PermissionUtils.REQUEST_CODE_VIVO_SMS_MOVE),
        new VivoService(R.string.WM_VIVO_SERVICE_HEALTH_CALL,
                R.string.vivo_service_health_call_description, Constants.VIVO_HEALTH_CALL,
                Constants.VIVO_HEALTH_CALL_SERVICE_NAME,
                Constants.SERVICE_VIVO_NUMBER_SMS_HEALTH_CALL,
                Constants.SERVICE_VIVO_SMS_HEALTH_CALL, Constants.VIVO_NOTIFICATION_HEALTH_CALL,
                PermissionUtils.REQUEST_CODE_VIVO_SMS_HEALTH),
        new VivoService(R.string.WM_VIVO_DIET,
                R.string.vivo_service_diet_description, Constants.VIVO_DIET,
                Constants.VIVO_DIET_SERVICE_NAME, Constants.SERVICE_VIVO_NUMBER_SMS_DIET,
                Constants.SERVICE_VIVO_SMS_DIET, Constants.VIVO_NOTIFICATION_DIET,
                REQUEST_CODE_VIVO_SMS_DIET)
    };

    /**
     * Whether the dialog after a finished training is to be shown. The screens set it when they
     * open from a finished training and read it when they save their state; answering the dialog
     * clears it.
     */
    private static boolean sDialogVisibility = false;

    private ComponentVivoUtils() {
    }

    public static synchronized void setDialogVisibility(boolean visible) {
        sDialogVisibility = visible;
    }

    public static synchronized boolean isDialogVisibility() {
        return sDialogVisibility;
    }

    /**
     * Offers Vivo Movimento by SMS after a finished training. Shown only while the dialog
     * visibility is set, and only once at a time.
     *
     * @param activity the screen showing the dialog; it receives the permission result.
     */
    public static void showDialogVivoService(final Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (!isDialogVisibility()
                || !BasicDialogFragment.canAddDialog(fragmentManager, DIALOG_VIVO_SERVICE)) {
            return;
        }

        BasicDialogFragment dialog = new BasicDialogFragment();
        dialog.setCustomTitle(R.string.WM_VIVO_SERVICE_MOVE);
        dialog.setCustomMessage(R.string.vivo_dialog_move_after_training);
        dialog.setPositiveButton(R.string.WM_BUTTON_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setDialogVisibility(false);
                requestVivoSms(activity, PermissionUtils.REQUEST_CODE_VIVO_SMS_MOVE);
            }
        });
        dialog.setNegativeButton(R.string.WM_BUTTON_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setDialogVisibility(false);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setDialogVisibility(false);
            }
        });
        dialog.show(fragmentManager, DIALOG_VIVO_SERVICE);
    }

    /**
     * Shows the dialog of a card of the Vivo services screen: open the service site, or subscribe
     * to the service by SMS.
     *
     * @param activity the screen showing the dialog.
     * @param position the position of the card: nutrition, move, health call, diet.
     */
    public static void showDialogGeneralService(final Activity activity, int position) {
        if (position < 0 || position >= SERVICES.length) {
            return;
        }
        final VivoService service = SERVICES[position];

        BasicDialogFragment dialog = new BasicDialogFragment();
        dialog.setCustomTitle(service.mTitleId);
        dialog.setCustomMessage(service.mDescriptionId);
        dialog.setPositiveButton(R.string.vivo_button_sms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setDialogVisibility(false);
                requestVivoSms(activity, service.mRequestCode);
            }
        });
        dialog.setNeutralButton(R.string.vivo_button_access, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setDialogVisibility(false);
                openServiceSite(activity, service);
            }
        });
        dialog.setNegativeButton(R.string.WM_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setDialogVisibility(false);
            }
        });
        dialog.show(activity.getFragmentManager(), DIALOG_GENERAL_SERVICE + position);
    }

    /**
     * Sends the SMS that subscribes to the service of the request code and posts a notification
     * about it. The SMS permissions must be granted.
     *
     * @param requestCode the request code of the service, as used to ask the SMS permissions.
     * @param activity the screen that asked for it.
     */
    public static void sendVivoSms(int requestCode, Activity activity) {
        VivoService service = null;
        for (VivoService s : SERVICES) {
            if (s.mRequestCode == requestCode) {
                service = s;
            }
        }
        if (service == null) {
            return;
        }

        try {
            SmsManager.getDefault().sendTextMessage(service.mSmsNumber, null, service.mSmsText,
                    null, null);
        } catch (RuntimeException e) {
            // No telephony, or the permission was withdrawn meanwhile.
            Logger.LOGW("Vivo SMS not sent: " + e.getMessage());
            Toast.makeText(activity, R.string.vivo_sms_not_sent, Toast.LENGTH_SHORT).show();
            return;
        }

        UIUtils.sendGoogleAnalyticsEventData(Constants.CATEGORY_VIVO, Constants.VIVO_SMS_ACTION,
                service.mServiceName);
        NotificationHelper.notifyVivoSms(service.mNotificationId, service.mServiceName);
    }

    /**
     * Sends the SMS of the service when the SMS permissions are granted, otherwise asks for them;
     * the activity then gets the result under the request code.
     */
    private static void requestVivoSms(Activity activity, int requestCode) {
        if (PermissionUtils.getPermissionsRequired(requestCode).length == 0) {
            // Not known to PermissionUtils (diet): the same permissions, asked directly.
            String[] permissions = PermissionUtils.getVivoServicesPermissions();
            if (PermissionUtils.isPermissionsGranted(permissions)) {
                sendVivoSms(requestCode, activity);
            } else if (PermissionHelper.isApi23OrAbove()) {
                activity.requestPermissions(permissions, requestCode);
            }
        } else if (PermissionUtils.checkAndRequestRequiredPermissions(activity, requestCode)) {
            sendVivoSms(requestCode, activity);
        }
    }

    /**
     * Opens the site of the service inside the app.
     */
    private static void openServiceSite(Activity activity, VivoService service) {
        UIUtils.sendGoogleAnalyticsEventData(Constants.CATEGORY_VIVO,
                Constants.VIVO_ACCESS_ACTION, service.mServiceName);

        if (activity instanceof MainActivity) {
            Bundle args = new Bundle();
            args.putString(Constants.EXTRA_URL_SERVICE_VIVO, service.mUrl);
            args.putInt(Constants.EXTRA_ID_TITLE_SERVICE_VIVO, service.mTitleId);
            Fragment fragment = new VivoWebViewFragment();
            fragment.setArguments(args);
            ((MainActivity) activity).replaceFragment(activity.getFragmentManager(), fragment,
                    true);
        } else {
            Intent intent = new Intent(activity, VivoWebViewActivity.class);
            intent.putExtra(Constants.EXTRA_URL_SERVICE_VIVO, service.mUrl);
            intent.putExtra(Constants.EXTRA_ID_TITLE_SERVICE_VIVO, service.mTitleId);
            activity.startActivity(intent);
        }
    }

    /**
     * What the app knows of one Vivo service.
     */
    private static final class VivoService {
        final int mTitleId;
        final int mDescriptionId;
        final String mUrl;
        final String mServiceName;
        final String mSmsNumber;
        final String mSmsText;
        final int mNotificationId;
        final int mRequestCode;

        VivoService(int titleId, int descriptionId, String url, String serviceName,
                String smsNumber, String smsText, int notificationId, int requestCode) {
            mTitleId = titleId;
            mDescriptionId = descriptionId;
            mUrl = url;
            mServiceName = serviceName;
            mSmsNumber = smsNumber;
            mSmsText = smsText;
            mNotificationId = notificationId;
            mRequestCode = requestCode;
        }
    }
}
