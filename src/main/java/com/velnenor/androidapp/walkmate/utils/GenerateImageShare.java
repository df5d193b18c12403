package com.velnenor.androidapp.walkmate.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookShareActivity;
import com.velnenor.androidapp.walkmate.facebook.FacebookUtils;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.share.ShareActivity;
import com.velnenor.androidapp.walkmate.view.share.ShareActivityShadow;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareFragmentShadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the images shared to other apps: the share background of the result with its texts
 * drawn on it. The image is saved as a PNG file in the app's external cache folder, published
 * from there, and removed once the sharing app returns.
 */
public final class GenerateImageShare {

    /**
     * Below this many free bytes no image is saved; FacebookShareActivity uses the same limit.
     */
    private static final long MINIMUM_SPACE_SIZE_CREATE_IMAGE = 200;

    /**
     * Width of the shared image in pixels; the height keeps the proportions of the background.
     */
    private static final int IMAGE_WIDTH = 720;

    private static final String IMAGE_FILE_PREFIX = "walkmate_share_";

    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";

    /**
     * Request code of the WhatsApp share. The share screens remove the image on any result.
     */
    private static final int REQUEST_CODE_SHARE_WHATSAPP = 1100;

    private static GenerateImageShare sInstance;

    private GenerateImageShare() {
    }

    public static synchronized GenerateImageShare getInstance() {
        if (sInstance == null) {
            sInstance = new GenerateImageShare();
        }
        return sInstance;
    }

    /**
     * @return the free bytes in the folder the images are saved in, 0 without external storage.
     */
    public static long getAvailableSpaceInBytes() {
        File directory = getImageDirectory();
        return directory == null ? 0 : directory.getUsableSpace();
    }

    /**
     * Draws the title (when there is one) and the message of a result on its background.
     *
     * @param context the context of the screen sharing.
     * @param background the share background of the result.
     * @param message the result text.
     * @param title a title above it, or empty.
     * @return a new image; the background is not changed.
     */
    public static Bitmap generateBitmapText(Context context, Bitmap background, String message,
            String title) {
        Bitmap bitmap = createImage(background);
        Canvas canvas = new Canvas(bitmap);
        int width = bitmap.getWidth();
        int margin = width / 12;
        int textWidth = width - 2 * margin;

        StaticLayout titleLayout = null;
        if (title != null && title.length() > 0) {
            titleLayout = makeLayout(title, width / 14f, true, textWidth);
        }
        StaticLayout messageLayout = makeLayout(message, width / 20f, false, textWidth);

        // Title and message are centred together, with a margin between them.
        int titleHeight = titleLayout == null ? 0 : titleLayout.getHeight() + margin / 2;
        float top = Math.max(margin, (bitmap.getHeight() - titleHeight
                - messageLayout.getHeight()) / 2f);
        if (titleLayout != null) {
            drawLayout(canvas, titleLayout, margin, top);
        }
        drawLayout(canvas, messageLayout, margin, top + titleHeight);
        return bitmap;
    }

    /**
     * Draws the result of a ghost (shadow) training on its background: the time difference on
     * top, the two runners under it, left and right, and the message below.
     *
     * @param context the context of the screen sharing.
     * @param background the share background of the result (won, draw, lost).
     * @param message the result text.
     * @param person1 the label of the runner on the left.
     * @param person2 the label of the runner on the right.
     * @param difference the time difference, or empty for a draw.
     * @return a new image; the background is not changed.
     */
    public static Bitmap generateBitmapTextShadow(Context context, Bitmap background,
            String message, String person1, String person2, String difference) {
        Bitmap bitmap = createImage(background);
        Canvas canvas = new Canvas(bitmap);
        int width = bitmap.getWidth();
        int margin = width / 12;
        float top = margin;

        if (difference != null && difference.length() > 0) {
            StaticLayout differenceLayout = makeLayout(difference, width / 9f, true,
                    width - 2 * margin);
            drawLayout(canvas, differenceLayout, margin, top);
            top += differenceLayout.getHeight() + margin / 2f;
        }

        // The two runners share the width, each in one half.
        int halfWidth = width / 2 - margin;
        StaticLayout person1Layout = makeLayout(person1, width / 20f, true, halfWidth);
        StaticLayout person2Layout = makeLayout(person2, width / 20f, true, halfWidth);
        drawLayout(canvas, person1Layout, margin, top);
        drawLayout(canvas, person2Layout, width / 2f, top);
        top += Math.max(person1Layout.getHeight(), person2Layout.getHeight()) + margin;

        StaticLayout messageLayout = makeLayout(message, width / 22f, false, width - 2 * margin);
        drawLayout(canvas, messageLayout, margin, Math.max(top,
                bitmap.getHeight() - margin - messageLayout.getHeight()));
        return bitmap;
    }

    /**
     * Saves the image and publishes it on Facebook with the caption. FacebookUtils removes the
     * file when the upload ends and finishes the activity.
     */
    public static void saveAndPublishFacebook(Bitmap bitmap, FacebookShareActivity activity,
            String caption) {
        File file = saveImage(bitmap);
        FacebookUtils.publishStory(bitmap, activity, file, caption);
    }

    /**
     * Deletes a saved image. Null or a missing file is ignored.
     */
    public static void removeFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Logger.LOGW("Couldn't remove the shared image " + file.getName());
        }
    }

    /**
     * Shares a result image to WhatsApp; the fragment gets the result.
     *
     * @return the saved image, to remove when WhatsApp returns; null when nothing was shared.
     */
    public File publishGeneralShareByWhatsApp(Fragment fragment, Activity activity,
            ShareFragment.ShareType type, String message, String title) {
        return shareByWhatsApp(fragment, activity, generateBitmapText(activity,
                loadBackground(activity, UIUtils.getImageBackground(type)), message, title),
                message);
    }

    /**
     * Shares a result image to WhatsApp; the activity gets the result.
     *
     * @return the saved image, to remove when WhatsApp returns; null when nothing was shared.
     */
    public File publishGeneralShareByWhatsApp(Activity activity, ShareActivity.ShareType type,
            String message, String title) {
        // Both share type enums have the same constants.
        return publishGeneralShareByWhatsApp(null, activity,
                ShareFragment.ShareType.valueOf(type.name()), message, title);
    }

    /**
     * Shares a ghost training result image to WhatsApp; the fragment gets the result.
     *
     * @return the saved image, to remove when WhatsApp returns; null when nothing was shared.
     */
    public File publishShadowShareByWhatsApp(Fragment fragment, Activity activity,
            ShareFragmentShadow.ShareShadowType type, String message, String person1,
            String person2, String difference) {
        return shareByWhatsApp(fragment, activity, generateBitmapTextShadow(activity,
                loadBackground(activity, UIUtils.getImageBackgroundShadow(type)), message,
                person1, person2, difference), message);
    }

    /**
     * Shares a ghost training result image to WhatsApp; the activity gets the result.
     *
     * @return the saved image, to remove when WhatsApp returns; null when nothing was shared.
     */
    public File publishShadowShareByWhatsApp(Activity activity,
            ShareActivityShadow.ShareShadowType type, String message, String person1,
            String person2, String difference) {
        // Both shadow share type enums have the same constants.
        return publishShadowShareByWhatsApp(null, activity,
                ShareFragmentShadow.ShareShadowType.valueOf(type.name()), message, person1,
                person2, difference);
    }

    private static File shareByWhatsApp(Fragment fragment, Activity activity, Bitmap bitmap,
            String message) {
        if (getAvailableSpaceInBytes() < MINIMUM_SPACE_SIZE_CREATE_IMAGE) {
            Toast.makeText(activity, R.string.WM_TOAST_PUBLISH_SPACE_PROBLEM,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        File file = saveImage(bitmap);
        if (file == null) {
            Toast.makeText(activity, R.string.WM_TOAST_PUBLISH_SPACE_PROBLEM,
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE_NAME_WHATSAPP);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE_SHARE_WHATSAPP);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE_SHARE_WHATSAPP);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.WM_TOAST_APP_NOT_FOUND, Toast.LENGTH_SHORT).show();
            removeFile(file);
            return null;
        }
        return file;
    }

    /**
     * @return the folder the images are saved in, null without external storage.
     */
    private static File getImageDirectory() {
        return ApplicationData.getAppContext().getExternalCacheDir();
    }

    /**
     * Saves the image as a PNG file.
     *
     * @return the file, or null when it could not be written.
     */
    private static File saveImage(Bitmap bitmap) {
        File directory = getImageDirectory();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        File file = new File(directory, IMAGE_FILE_PREFIX + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Logger.LOGW("Couldn't save the shared image: " + e.getMessage());
            removeFile(file);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The image is written already.
                }
            }
        }
    }

    private static Bitmap loadBackground(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /**
     * @return a new image IMAGE_WIDTH wide with the background stretched over it.
     */
    private static Bitmap createImage(Bitmap background) {
        int height = IMAGE_WIDTH;
        if (background != null && background.getWidth() > 0) {
            height = IMAGE_WIDTH * background.getHeight() / background.getWidth();
        }
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, IMAGE_WIDTH, height),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            canvas.drawColor(Color.DKGRAY);
        }
        return bitmap;
    }

    /**
     * White text with a dark shadow, so it reads on any background, centred in the width.
     */
    private static StaticLayout makeLayout(String text, float textSize, boolean bold,
            int width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setShadowLayer(textSize / 8f, 0, textSize / 16f, Color.argb(160, 0, 0, 0));
        if (bold) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return new StaticLayout(text == null ? "" : text, paint, Math.max(width, 1),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    private static void drawLayout(Canvas canvas, StaticLayout layout, float left, float top) {
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
    }
}
