/*
 * Shows the privacy page from R.string.url_privacity in a frameless dialog holding a WebView with
 * JavaScript enabled, and keeps every followed link inside that WebView. The loading indicator is
 * hidden once a page finishes loading. The hardware back key steps back through the page history
 * first, and either back control in the header dismisses the dialog.
 */
package com.android.slidingmenu.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.ViewUtils;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

public class PrivacyFragment extends DialogFragment implements View.OnClickListener{
    public View rootView;
    public MainActivity activity;
    public LinearLayout backContainer;
    public ImageView backImage;
    public AVLoadingIndicatorView loadingIndicator;
    WebView webView;

    public PrivacyFragment() {

    }

    public PrivacyFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing container with false takes layout params from it without attaching the view
        // to it.
        rootView = inflater.inflate(R.layout.layout_privacity, container,false);
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }

        backContainer = (LinearLayout)rootView.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView)rootView.findViewById(R.id.imgBack);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressBarWebview);

        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Nothing here shows the indicator again, so later navigations load without it.
                ViewUtils.hide(loadingIndicator);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true after loadUrl keeps navigation inside this WebView instead of
                // handing the URL to another app.
                webView.loadUrl(url);
                return true;
            }

        });

        // Logica para atras
        webView.setOnKeyListener(keyListener);

        webView.loadUrl(activity.getResources().getString(R.string.url_privacity));

        backContainer.setOnClickListener(this);
        backImage.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called here and not
        // in onCreateView.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
    }

    /**
     * Both back controls trigger the same dismiss() call.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.containerOptionsBackChat:
                dismiss();
                break;

            case R.id.imgBack:
                dismiss();
                break;

        }

    }

    /**
     * onKey reads webView only when a key arrives, after onCreateView has assigned it. Matching
     * ACTION_DOWN alone stops one press from going back twice, and returning false when there is
     * no history lets the dialog handle back and close.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreen("fragment privacity");
    }
}
