package com.velnenor.androidapp.walkmate.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareFragmentShadow;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Helper class with useful functions for UI
 */
public class UIUtils {

    /**
     * The default "disabled" alpha for UI elements.
     */
    public static final float DEFAULT_ALPHA_DISABLED = 0.4f;

    /**
     * The default "enabled" alpha for UI elements.
     */
    public static final float DEFAULT_ALPHA_ENABLED = 1.0f;

    /**
     * Calculates the pixel equivalent of the integer dp value passed in.
     *
     * @param context Context.
     * @param dp Integer dp value to be translated.
     * @return Pixel equivalent of dp.
     */
    public static float getSizeInPixels(Context context, int dp) {

        // Reads the metrics of the default display through the given context, so any context that
        // offers the window service works.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);

        // The added 0.5 lets a caller's int cast round to the nearest pixel. For example, 7 dp at
        // density 1.5 gives 10.5 + 0.5 = 11.0, which casts to 11.
        return dp * metrics.density + 0.5f;
    }

    public static boolean isMpdiDevice(Context context) {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);

        // DENSITY_DEFAULT is the 160 dpi baseline, so this is true only for mdpi screens.
        return metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Each row is measured with the list's current width as an upper bound and no height
        // limit, so every row reports its full natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows are separated by count - 1 dividers, and their height is added to the summed row
        // heights.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Hides the keyboard
     *
     * @param ctx
     * @param windowToken
     */
    public static void hideSoftKeyboard(Context ctx, IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard unconditionally. The token must belong to a window that
        // currently has input focus.
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * this method change the Color Filter (Mask Color) of the ImageViews passed
     *
     * @param colorID
     * @param views
     */
    public static void applyColorFilter(int colorID, ImageView... views) {
        // Null entries in the varargs are skipped, so callers may pass optional views.
        for (ImageView view : views) {
            if (view != null) {
                view.setColorFilter(colorID);
            }
        }
    }

    /**
     * this method changes the satellite icon checking the updatedAccuracyState and shows gpsOn / hides gpsOff
     *
     * @param updatedAccuracyState
     * @param satelliteIcon
     * @param gpsOnOffLayout
     */
    public static void updateSatelliteSignalIcon(float updatedAccuracyState, ImageView satelliteIcon, LinearLayout gpsOnOffLayout) {

        // Drawables come from the application context, not the icon's own context.
        Resources res = ApplicationData.getAppContext().getResources();
        if (updatedAccuracyState == 0) {
            Drawable drawable = res.getDrawable(R.drawable.ic_refuse);
            satelliteIcon.setImageDrawable(drawable);
        } else if (updatedAccuracyState <= 25.0f) {
            Drawable drawable = res.getDrawable(R.drawable.ic_accept);
            satelliteIcon.setImageDrawable(drawable);
        } else if (updatedAccuracyState <= 50.0f) {
            Drawable drawable = res.getDrawable(R.drawable.ic_accept);
            satelliteIcon.setImageDrawable(drawable);
        } else {
            Drawable drawable = res.getDrawable(R.drawable.ic_refuse);
            satelliteIcon.setImageDrawable(drawable);
        }

        // The layout is optional. When it is given, the gpsOn and gpsOff children must both exist
        // in it.
        if (gpsOnOffLayout != null) {
            gpsOnOffLayout.findViewById(R.id.gpsOn).setVisibility(View.VISIBLE);
            gpsOnOffLayout.findViewById(R.id.gpsOff).setVisibility(View.GONE);
        }
    }

    /**
     * Generates a section marker bitmap with the section number drawn on it
     *
     * @param num
     * @return the new Bitmap image
     */
    public static Bitmap generateSectionMarkerBitmap(int num, int icUserLap) {
        // The decoded resource is copied onto a new ARGB_8888 bitmap, because a Canvas can only
        // draw into a mutable bitmap.
        Resources resources = ApplicationData.getAppContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, icUserLap);
        Bitmap mutable = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutable);
        // The integer formatter uses the default locale, so digits and grouping follow the device
        // language.
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        Paint textPaint = new Paint();
        textPaint.setColor(resources.getColor(R.color.white));
        textPaint.setAntiAlias(true);
        // A text size of 10 scaled by density keeps the digits the same physical size on every
        // screen. For example, density 3.0 gives 30 px.
        textPaint.setTextSize(10f * resources.getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        int xCenter = (int) (bitmap.getWidth() * 0.5F);
        // The text baseline sits at 60% of the height, centred horizontally.
        int yCenter = (int) (bitmap.getHeight() * 0.6F);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.drawText(formatter.format(num), xCenter, yCenter, textPaint);
        // The decoded source is recycled once it has been drawn. Only the copy is returned, and
        // the caller owns it.
        bitmap.recycle();
        return mutable;
    }

    public static Bitmap generateSectionMarkerBitmapSelected(int num) {
        // Same drawing as generateSectionMarkerBitmap, but always on the ic_shadow_local image.
        Resources resources = ApplicationData.getAppContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_shadow_local);
        Bitmap mutable = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutable);
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        Paint textPaint = new Paint();
        textPaint.setColor(resources.getColor(R.color.white));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(10f * resources.getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        int xCenter = (int) (bitmap.getWidth() * 0.5F);
        int yCenter = (int) (bitmap.getHeight() * 0.6F);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.drawText(formatter.format(num), xCenter, yCenter, textPaint);
        bitmap.recycle();
        return mutable;
    }

    /**
     * dismiss a Dialog Fragment if can be fount in the manager
     *
     * @param dialogTag
     * @param fm
     * @return true if the dialog is dismissed, false otherwise
     */
    public static boolean dismissIfAdded(String dialogTag, FragmentManager fm) {
        // Returns false when the manager is null, the tag is unknown, the fragment is not a
        // DialogFragment, or it is not added.
        boolean dialogDismissed = false;
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(dialogTag);
            if (fragment != null && fragment instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) fragment;
                if (dialog.isAdded()) {
                    // The state-loss variant avoids an IllegalStateException when this runs after
                    // the host has saved its state.
                    dialog.dismissAllowingStateLoss();
                    return true;
                }
            }
        }
        return dialogDismissed;
    }

    /**
     * build a Toast with the msg it's passed
     *
     * @param msg
     * @param toast
     * @param cancelPrevious
     * @param duration
     * @return
     */
    public static Toast showToast(Object msg, Toast toast, boolean cancelPrevious, int duration) {
        // Cancelling only affects the toast the caller passed in. Callers must keep the returned
        // toast so they can cancel it on the next call.
        if (cancelPrevious && toast != null) {
            toast.cancel();
        }
        Context app = ApplicationData.getAppContext();
        // The application context keeps the toast independent of any activity. String.valueOf
        // turns a null msg into the text "null".
        toast = Toast.makeText(app, String.valueOf(msg), duration);
        toast.show();
        return toast;
    }

    /**
     * uses the Html class to format the passed String
     *
     * @param baseString
     * @return
     */
    @SuppressWarnings({"deprecation"})
    public static final Spanned toHtml(String baseString) {
        // line breaks become HTML breaks
        return Html.fromHtml("" + baseString.replaceAll("\n", "<br />"));
    }

    /**
     * uses reflection to cancel the unwanted fragment lifecycle managesments
     *
     * @param fragment
     */
    public static void removeFragmentChild(Fragment fragment) {
        // Clears the private child manager field by reflection. Catching Throwable makes the call
        // a no-op when the field is missing or cannot be accessed.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(fragment, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * uses reflection to cancel the unwanted fragment lifecycle managesments
     *
     * @param fragment
     */
    public static void removeFragmentChild(android.support.v4.app.Fragment fragment) {
        try {
            // Same as the platform overload, but for the support library Fragment class.
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(fragment, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A compatible method to replace {@link View#setBackgroundDrawable(Drawable)} in API 16
     * and above. {@link View#setBackgroundDrawable(Drawable)} has been changed to
     * {@link View#setBackground(Drawable)} in API 16.
     * This method uses the appropriate method depending on the SDK version.
     *
     * @param v        - view in which the background image has to be applied
     * @param drawable - drawable to be applied.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View v, int drawable) {
        // verify the version of the platform
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Asign the proper drawable by resource ID.
            v.setBackgroundDrawable(ApplicationData.getAppContext().getResources().getDrawable(drawable));
        } else {
            // The resource drawable is loaded from the application context, not from the view's
            // own context.
            v.setBackground(ApplicationData.getAppContext().getResources().getDrawable(drawable));
        }
    }

    /**
     * Overloaded method {@link UIUtils#setBackgroundDrawable(View, int)} - now it supports not only drawable resources
     * but also drawables
     *
     * @param v        - view in which the background image has to be applied
     * @param drawable - drawable to be applied.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View v, Drawable drawable) {
        // verify the version of the platform
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    /**
     * Apply a filter color to the background of the view passed-
     *
     * @param viewHolder  Holder where the background filter will be applied.
     * @param activityColor Path color to filter the activity.
     */
    public static void applyColorToBackground(View viewHolder, int activityColor) {
        // The view must already have a background, otherwise getBackground returns null and
        // setColorFilter throws.
        Drawable drawable = viewHolder.getBackground().mutate();
        // SRC_ATOP tints only the drawable's non-transparent pixels, so its shape and alpha are
        // kept.
        drawable.setColorFilter(activityColor, PorterDuff.Mode.SRC_ATOP);
        setBackgroundDrawable(viewHolder, drawable);
    }

    /**
     * send to Google Analytics the name of the view passed-
     *
     * @param view screen
     */
    public static void sendGoogleAnalyticsScreenData(String view) {
        // The shared tracker keeps the screen name, so later hits from it are also tagged with
        // this screen.
        Tracker analytics = ApplicationData.getAppGoogleAnalyticsTracker();
        //send data to analytics
        analytics.setScreenName(view);
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends Analytics Event
     *
     * @param category Category of the event
     * @param action   Action
     * @param label    Label
     */
    public static void sendGoogleAnalyticsEventData(String category, String action, String label) {
        final Tracker analytics = ApplicationData.getAppGoogleAnalyticsTracker();
        analytics.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Sends Analytics Event
     *
     * @param category Category of the event
     * @param action   Action
     * @param label    Label
     * @param value    Value
     */
    public static void sendGoogleAnalyticsEventData(String category, String action, String label, long value) {
        final Tracker analytics = ApplicationData.getAppGoogleAnalyticsTracker();
        analytics.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Converts dp to pixels
     *
     * @param dp distance expressed in appliance independence pixels.
     * @return pixels
     */
    public static float dpToPx(float dp) {
        // Uses the system resources, not the application ones. For example, 8 dp at density 2.0
        // gives 16 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Converts pixels to density independence pixels
     *
     * @param px distance expressed in pixels
     * @return data density independence pixels
     */
    public static float pxToDp(float px) {
        Resources resources = ApplicationData.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the density scale. For example, 90 px at 480 dpi gives 90 / 3 = 30
        // dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Returns the month name for the given locale
     *
     * @param monthPosition Zero-based month position
     * @return month name, or an empty string if the position is out of range
     */
    public static String getMonthShortName(int monthPosition, Locale locale) {
        String monthName = "";

        // Positions are zero-based, so 0 is the first month. Out-of-range values return the empty
        // default.
        if (monthPosition >= 0 && monthPosition < 12) {
            try {

                DateFormatSymbols symbols = new DateFormatSymbols(locale);
                // getMonths returns full month names for the locale, not abbreviations.
                String[] monthNames = symbols.getMonths();
                monthName = monthNames[monthPosition];
            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }

            }

        }

        return monthName;
    }

    /**
     * Returns int value for months based on String month name and device language
     *
     * @param month         month name in string
     * @param locale        language Locale
     * @return month index in integer, or -1 if not found
     */
    public static int getIntMonthShortName(String month, Locale locale) {

        int monthPosition = -1;
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        String[] monthNames = symbols.getMonths();
        int countPosition = 0;

        // Matching ignores case and the first match wins. A name not found in the locale's list
        // returns -1.
        for (String monthName : monthNames) {
            if (monthName.equalsIgnoreCase(month)) {
                monthPosition = countPosition;
                break;
            }
            countPosition++;
        }

        return monthPosition;
    }

    /**
     * Converts hindi text to decimal text
     *
     * @param hindiNum String containing number representation in hindi text
     * @return String containing number representation in decimal based text
     */
    public static String getArabicToDecimal(String hindiNum) {
        char[] chars = new char[hindiNum.length()];
        for (int i = 0; i < hindiNum.length(); ++i) {
            char ch = hindiNum.charAt(i);
            if (ch >= '\u0660' && ch <= '\u0669') {
                ch -= '\u0660';
                ch += '0';
            } else if (ch >= '\u06f0' && ch <= '\u06f9') {
                ch -= '\u06f0';
                ch += '0';
            }
            chars[i] = ch;
        }
        return new String(chars);
    }

    public static Integer getNumberHinduArabic(String number) {
        NumberFormat format = NumberFormat.getInstance();
        Number value = null;
        try {
            // Parsing follows the default locale's grouping. For example, "1,234" in an English
            // locale yields 1234.
            value = format.parse(number);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * Get background tint
     */
    public static Drawable getBackgroundTint(Resources resources, int bkgDrawable, int colorId) {
        Drawable drawable = resources.getDrawable(bkgDrawable).mutate();
        // The colour id is resolved to a colour before the filter is built. SRC_ATOP keeps the
        // drawable's transparency.
        drawable.setColorFilter(new PorterDuffColorFilter(resources.getColor(colorId), PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }

    /**
     * Set title on toolbar on RTL languages
     *
     * @param activity Activity in which the toolbar title will be assigned
     * @param titleID  text to be set as toolbar title.
     */
    public static void setToolbarTitle(Activity activity, int titleID) {
        if (activity != null) {
            try {
                String titleToolbar = activity.getResources().getString(titleID);
                ActionBar actionBar = null;
                // A title is set only on an AppCompatActivity that has a support action bar. Any
                // other activity is left untouched.
                if (activity instanceof AppCompatActivity) {
                    actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                }
                if (actionBar != null) {
                    if (MarketHelper.isRightToLeftLanguage()) {
                        // In RTL languages the title goes into the toolbar_title view instead, and
                        // the action bar title is blanked so it does not show twice. The layout
                        // must contain that view.
                        TextView textView = (TextView) activity.findViewById(R.id.toolbar_title);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(titleToolbar);
                        actionBar.setTitle("");
                    } else {
                        actionBar.setTitle(titleToolbar);
                    }
                }
            } catch (Resources.NotFoundException e) {
                Logger.LOGD("Title not found!");
            }
        }
    }

    /**
     * Set title on toolbar on RTL languages
     *
     * @param activity Activity in which the toolbar title will be assigned
     * @param titleID  text to be set as toolbar title.
     */
    public static void setToolbarTitleFacebook(Activity activity, int titleID) {
        if (activity != null) {
            try {
                String titleToolbar = activity.getResources().getString(titleID);
                ActionBar actionBar = null;
                if (activity instanceof AppCompatActivity) {
                    actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                }
                if (actionBar != null) {
                    if (MarketHelper.isRightToLeftLanguage()) {
                        TextView textView = (TextView) activity.findViewById(R.id.toolbar_title);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(titleToolbar);
                        actionBar.setTitle("");
                    } else {
                        actionBar.setTitle(titleToolbar);
                    }
                }
            } catch (Resources.NotFoundException e) {
                Logger.LOGD("Title not found!");
            }
        }
    }

    /**
     * Sets the toolbar as the activity's action bar, with a back button that acts as the back key
     * and the given title.
     *
     * @param toolbar  the toolbar of the activity layout
     * @param activity the activity that owns the toolbar
     * @param titleID  text to be set as toolbar title.
     */
    public static void setUpActionBar(Toolbar toolbar, final AppCompatActivity activity, int titleID) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setElevation(0);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        setToolbarTitle(activity, titleID);
    }

    /**
     * Set Orientation on action mode (toolbar)
     */
    public static void setActionModeOrientation(Activity activity) {
        if (activity != null) {
            if (MarketHelper.isRightToLeftLanguage()) {
                ViewGroup contextView = (ViewGroup) activity.findViewById(R.id.action_mode_bar);
                if (contextView != null) {
                    // Flipping the bar with scaleX -1 mirrors its layout for RTL.
                    contextView.setScaleX(-1f);
                    TextView actionModeTitle = (TextView) contextView.findViewById(R.id.action_bar_title);
                    if (actionModeTitle != null) {
                        // The title is flipped a second time, so its text reads normally inside
                        // the mirrored bar.
                        actionModeTitle.setScaleX(-1f);
                    }
                }
            }
        }
    }

    public static void setMarginToolbar(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(R.id.content);
        if (content != null) {
            // The content frame's parent must be a RelativeLayout, otherwise this cast fails.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    content.getLayoutParams();
            // Only the top margin is set, and it comes from the shadow-help dimension.
            params.setMargins(0, (int) activity.getResources().getDimension(R.dimen.margin_top_after_shadow_help_execution), 0, 0);
            content.setLayoutParams(params);
        }
    }

    public static void removeMarginToolbar(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(R.id.content);
        if (content != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    content.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            content.setLayoutParams(params);
            content.requestLayout();
        }
    }

    public static int getImageBackground(ShareFragment.ShareType type) {
        switch (type) {
            // Step-count share types, and any type not listed, use the step counter image.
            case TYPE_COUNT_STEP_SHARE:
            case TYPE_COUNT_STEP_HISTORY_SHARE:
                return R.drawable.img_share_step_counter;
            case TYPE_DRINK_WATER_SHARE:
                return R.drawable.img_share_drink_water;
            case TYPE_TRAINING_INDOOR_SHARE:
                return R.drawable.img_share_trainings_indoor;
            case TYPE_TRAINING_HISTORY_SHARE:
            case TYPE_TRAINING_OUTDOOR_SHARE:
                return R.drawable.img_share_trainings_outdoor;
            default:
                return R.drawable.img_share_step_counter;
        }
    }

    public static int getImageBackgroundShadow(ShareFragmentShadow.ShareShadowType type) {
        // Every type other than draw and lost, including the win type, maps to the win image. A
        // null type throws.
        switch (type) {
            case TYPE_DRAW_SHADOW_SHARE:
                return R.drawable.img_share_shadow_draw;
            case TYPE_LOST_SHADOW_SHARE:
                return R.drawable.img_share_shadow_lost;
            default:
                return R.drawable.img_share_shadow_win;
        }
    }

}
