/*
 * Shows one web page in a WebView, with a progress bar in place of the page until loading reports
 * full progress. The URL and the toolbar title resource come from the fragment arguments read in
 * onCreate, so the fragment must be created with both keys set. The hosting activity must be a
 * MainActivity, because the lifecycle methods cast to it to switch the drawer and toolbar icons to
 * an arrow and back. Back navigation returns a new VivoServicesFragment.
 */
package com.velnenor.androidapp.walkmate.view.vivoservices;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

/**
 * This fragment loads web information about vivo services with progress.
 */

public class VivoWebViewFragment extends Fragment implements OnBackPressedListener {

    private WebView mWeb;
    private String mVivoUrl;
    private ProgressBar mProgressBar;
    private int mIdTitle;

    private static final int FULL_PROGRESS = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must not be null here; these two keys are also the ones written in
        // onSaveInstanceState.
        mVivoUrl = bundle.getString("url_service_vivo");
        mIdTitle = bundle.getInt("id_title_service_vivo");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent; the fragment's container attaches the returned view.
        View root = inflater.inflate(R.layout.layout_vivo_web_view, null);
        initialize(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) getActivity()).setDrawerLockModeChangeIcon();
        UIUtils.setToolbarTitle(getActivity(), mIdTitle);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
    }

    private void initialize(View root) {

        // Views are set up only while the fragment is added; otherwise the web view and progress
        // bar fields stay null.
        if (isAdded()) {
            mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
            mWeb = (WebView) root.findViewById(R.id.main_webview);
            mWeb.setWebViewClient(new mWebClient());
            mWeb.getSettings().setJavaScriptEnabled(true);
            mWeb.loadUrl(mVivoUrl);
            mWeb.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {

                    // Only a progress of 100 shows the page. Any lower value, such as 60, hides
                    // the WebView and shows the bar.
                    if (progress == FULL_PROGRESS) {
                        mProgressBar.setVisibility(View.GONE);
                        mWeb.setVisibility(View.VISIBLE);
                    } else {
                        mWeb.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Keeps navigation inside this WebView: each requested URL is loaded here, and returning true
     * tells the WebView that the load was already handled.
     */
    public class mWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onResume() {
        // The arrow icon is set again on every resume.
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Once the view is gone, the drawer icon is set back to normal.
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();
    }

    @Override
    public Fragment onBackPressed() {
        return new VivoServicesFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URL and the title are saved under the same keys that the arguments use.
        outState.putString("url_service_vivo", mVivoUrl);
        outState.putInt("id_title_service_vivo", mIdTitle);
    }

    @Override
    public void onDetach() {

        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
