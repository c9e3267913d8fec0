/*
 * Shows the Facebook mobile site in a WebView that uses the cookies saved in SettingsHelper, and
 * turns taps on video links into a download request to the host activity. onCreateView wires the
 * WebView client, copies the stored cookies into the CookieManager and then loads the start page.
 * shouldOverrideUrlLoading diverts each URL with the video-redirect prefix to showDownloadDialog,
 * which builds an FbVideo from the link's query. The host, cast to OnFragmentInteractionListener
 * in onAttach, also routes Back here between onResume and onPause.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.helper.OnBackPressedListener;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbVideo;

/**
 * The mobile site in a WebView, with the saved Facebook cookies. A link that plays a video opens
 * the download dialog for it instead of loading.
 */
public class ExplorerModeFragment extends Fragment implements OnBackPressedListener {

    private WebView mWebView;
    private ProgressBar mProgress;
    private OnFragmentInteractionListener mListener;

    public ExplorerModeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explorer, container, false);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is taken over and true is returned, so the WebView never loads
                // a URL by itself: ordinary links are loaded explicitly and video links are not
                // loaded at all.
                if (url.startsWith(AppConstants.FB_REDIRECT_VIDEO_PREFIX)) {
                    showDownloadDialog(Uri.parse(url));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }
        });

        // The saved cookies are "name=value; name=value", set one by one for the site.
        String cookies = SettingsHelper.getInstance().getFbCookies();
        // Null means no cookies were saved; the page then loads without a session.
        if (cookies != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Each part is trimmed because splitting "a=1; b=2" on ';' leaves " b=2" with a
            // leading space.
            for (String cookie : cookies.split(";")) {
                cookieManager.setCookie(AppConstants.FB_EXPLORER_URL, cookie.trim());
            }
        }
        // Loaded only after the cookies are set, so the first request already carries them.
        mWebView.loadUrl(AppConstants.FB_EXPLORER_URL);
        return rootView;
    }

    /**
     * The video's source is the link's src parameter; its id is the id parameter or, without one,
     * the source's file name less its extension.
     */
    private void showDownloadDialog(Uri link) {
        FbVideo video = new FbVideo();
        video.source = link.getQueryParameter("src");
        video.id = link.getQueryParameter("id");
        // Example: with no id parameter, a source ending in /clip_42.mp4 gives id clip_42; a name
        // with no dot, or with its only dot at index 0 such as ".mp4", is kept whole.
        if (video.id == null && video.source != null) {
            String name = Uri.parse(video.source).getLastPathSegment();
            if (name != null) {
                int dot = name.lastIndexOf('.');
                video.id = dot > 0 ? name.substring(0, dot) : name;
            }
        }
        // A link missing either value, or one tapped while detached, is dropped without any
        // message.
        if (mListener != null && video.source != null && video.id != null) {
            mListener.showDownloadDialog(video);
        }
    }

    /**
     * Back goes one page back in the WebView when it can; otherwise the screen is left.
     */
    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that WebView callbacks arriving after detach reach no activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.updateToolbar(R.string.app_name, R.color.toolbar_semi_transparent);
            mListener.showBottomBanner();
            // Added on every resume and removed on every pause, so Back reaches this WebView only
            // while the fragment is in front.
            mListener.addOnBackListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.removeOnBackListener(this);
        }
    }
}
