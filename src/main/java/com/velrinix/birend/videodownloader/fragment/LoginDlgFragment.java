package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;

/**
 * Login to the mobile site, for the requests that FbHelper makes with its cookies. Once a page
 * finishes with a logged-in session the cookies are saved and the waiting request goes on; a
 * cancel ends it with the need-to-log-in error.
 */
public class LoginDlgFragment extends DialogFragment {

    /**
     * The mobile site's cookie that only a logged-in session has.
     */
    private static final String SESSION_COOKIE = "c_user=";

    private OnFragmentInteractionListener mListener;

    public LoginDlgFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_login_dlg, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookies = CookieManager.getInstance().getCookie(AppConstants.FB_EXPLORER_URL);
                if (cookies != null && cookies.contains(SESSION_COOKIE) && mListener != null) {
                    mListener.getFbHelper().saveCookie(cookies);
                    dismiss();
                    mListener.getFbHelper().notifyLastFbListener(true);
                }
            }
        });
        webView.loadUrl(AppConstants.FB_EXPLORER_URL);
        return webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.getFbHelper().notifyLastFbListener(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
