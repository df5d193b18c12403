/*
 * Shows a web page inside the app, with its URL and title resource id taken from the launching
 * intent's extras. While a page loads, an animated progress image is shown. A load error shows an
 * error view, and tapping that view reloads the page. Once the load reports full progress, the web
 * view itself is shown. The isError flag is shared by the WebViewClient callbacks and the error
 * view's click listener. The three visibility helpers check mWeb for null because it is cleared on
 * detach.
 */
package com.velnenor.androidapp.walkmate.view.vivoservices;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

/**
 * Class for displaying a Vivo web service inside the application
 */
public class VivoWebViewActivity extends AppCompatActivity {

    /**
     * Compared with WebView.getProgress(), which reports 0 to 100, so only a fully loaded page
     * switches from the progress view to the web view.
     */
    private static final int FULL_PROGRESS = 100;

    private WebView mWeb;
    private String mVivoUrl;
    private int mIdTitle;
    private Training mShadowTraining;
    private Training mTraining;
    /**
     * Set by onReceivedError and cleared only when the error view is tapped. While it is true,
     * neither the progress view nor the full-progress checks replace the error view.
     */
    private boolean isError = false;
    private ImageView mProgressBarVivo;
    private LinearLayout mCointainerProgress;
    private RelativeLayout mViewError;
    private Toolbar mToolbarContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_vivo_web_view);
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        // Right-to-left languages use a separate toolbar from the layout, and it replaces the
        // default one found above.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        // The launching intent must carry these extras, because getExtras returns null when there
        // are none.
        Bundle args = getIntent().getExtras();
        mVivoUrl = args.getString("url_service_vivo");
        mIdTitle = args.getInt("id_title_service_vivo");
        mShadowTraining = args.getParcelable("training_ghost");
        mTraining = args.getParcelable("training");
        UIUtils.setUpActionBar(mToolbarContainer, this, mIdTitle);
        initialize();
    }

    private void initialize() {
        if (!isFinishing()) {
            mCointainerProgress = (LinearLayout) findViewById(R.id.container_progress);
            mProgressBarVivo = (ImageView) findViewById(R.id.progress_img_vivo);
            // Must be an animation drawable, since the visibility helpers cast getBackground() to
            // AnimationDrawable to start and stop it.
            mProgressBarVivo.setBackgroundResource(R.drawable.site_vivo_service_animation);
            mViewError = (RelativeLayout) findViewById(R.id.error_message);

            mWeb = (WebView) findViewById(R.id.main_webview);
            mWeb.getSettings().setJavaScriptEnabled(true);
            mWeb.getSettings().setAppCacheEnabled(false);
            mWeb.getSettings().setSupportZoom(false);
            mWeb.setVerticalScrollBarEnabled(false);
            mWeb.setHorizontalScrollBarEnabled(false);
            mWeb.getSettings().setUseWideViewPort(false);


            /** Disables DOM storage for WebView */
            mWeb.getSettings().setDomStorageEnabled(false);

            /** Loads a certain url on WebView */
            mWeb.loadUrl(mVivoUrl);
            // This client drives every switch between the progress, error and web views.
            mWeb.setWebViewClient(new mWebClient());
            /** Keeps the WebView from taking focus on touch */
            mWeb.setFocusableInTouchMode(false);

            /** Set onclick listener for reloading webView */
            mViewError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWeb != null) {
                        // Clearing the flag first lets onPageStarted show the progress view again
                        // for the reload.
                        isError = false;
                        mWeb.reload();
                    }
                }
            });
        }
    }

    /**
     * Clear the loaded elements of the webview to avoid memory leaks
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After mWeb is nulled, any later client callback skips its view updates through the
        // helpers' null checks.
        if (mWeb != null) {
            mWeb.clearCache(true);
        }
        mWeb = null;
        mProgressBarVivo = null;
        mCointainerProgress = null;
        mViewError = null;
        mShadowTraining = null;
        mTraining = null;

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys that onCreate reads from the intent extras.
        outState.putString("url_service_vivo", mVivoUrl);
        outState.putInt("id_title_service_vivo", mIdTitle);
        outState.putParcelable("training_ghost", mShadowTraining);
        outState.putParcelable("training", mTraining);
    }


    /**
     * Hides the web and error views and starts the animation. It is skipped after an error so the
     * error view stays visible.
     */
    private void visibleProgress() {
        if (mWeb != null && !isError) {
            mWeb.setVisibility(View.GONE);
            mViewError.setVisibility(View.GONE);
            ((AnimationDrawable) mProgressBarVivo.getBackground()).start();
            mCointainerProgress.setVisibility(View.VISIBLE);
        }
    }

    private void visibleWebView() {
        if (mWeb != null) {
            ((AnimationDrawable) mProgressBarVivo.getBackground()).stop();
            mCointainerProgress.setVisibility(View.GONE);
            mViewError.setVisibility(View.GONE);
            mWeb.setVisibility(View.VISIBLE);

        }
    }

    private void visibleError() {
        if (mWeb != null) {
            mWeb.setVisibility(View.GONE);
            ((AnimationDrawable) mProgressBarVivo.getBackground()).stop();
            mCointainerProgress.setVisibility(View.GONE);
            mViewError.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Client for wrapping and controlling default behaviour of WebView
     */
    public class mWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            visibleProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every link followed is loaded in this same WebView, and returning true marks the
            // navigation as handled here. Hiding the view keeps the old page out of sight until
            // the new load's callbacks choose a view.
            view.loadUrl(url);
            view.setVisibility(View.GONE);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isError = true;
            visibleError();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            /** If Build.vsersion is under 4.4 **/
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    && mWeb != null
                    && view.getProgress() == FULL_PROGRESS
                    && !VivoWebViewActivity.this.isError) {
                isError = false;
                visibleWebView();

            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Runs for each resource the page loads. The first call that sees progress at 100 with
            // no error shows the page, and any later call repeats the same visibility settings.
            if (mWeb != null && mWeb.getProgress() == FULL_PROGRESS && !isError) {
                isError = false;
                visibleWebView();
            }
        }

    }
}
