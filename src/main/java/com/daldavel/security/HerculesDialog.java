package com.daldavel.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class HerculesDialog extends Dialog {
    public static Activity mActivity = null;
    private static HerculesDialog mDialog = null;
    private MyWebView mWebView = null;
    private static String mUserID;
    private static String mUserPW;
    private static String mSession;
    private static String mURL;

    @JavascriptInterface
    public static void setUserInfo(String id, String pw, String sess) {
        mUserID = id != null ? id : "";
        mUserPW = pw != null ? pw : "";
        mSession = sess != null ? sess : "";
    }

    /**
     * A rank below 1 clears both the saved user id and the session. Rank 1 clears only the
     * session, and 2 or more keeps both. mActivity must be set first.
     */
    public static void start(int rank) {
        if (rank < 1) {
            saveProp("user-id", "");
        }
        if (rank < 2) {
            saveProp("session", "");
        }
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // mDialog is assigned before show(), so onCreate can register it as the JavaScript
                // interface.
                mDialog = new HerculesDialog();
                mDialog.show();
            }
        });
    }

    private static void close() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }

    private HerculesDialog() {
        // Reads the static mActivity, so start() must not run before it is set.
        super(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        // Back and outside touches cannot dismiss the dialog; only close() does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        mWebView = new MyWebView(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        mWebView.setLayoutParams(params);
        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(mDialog, "AndroidWebKit");
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setBackgroundColor(0xFF282823);
        // The body is the user id and session joined by a newline, both from the preferences file
        // Hercules uses. A missing key is sent as "".
        final String postData = loadProp("user-id") + "\n" + loadProp("session");
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every failure shows a toast, blanks the page and re-posts the same body after 4
                // seconds. Retries have no limit.
                message("The connection to the server failed!\nPlease try again later.");
                mWebView.loadUrl("about:blank");
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mWebView.postUrl(mURL+Hercules.mVersion, postData.getBytes());
                    }
                }, 4000);
            }
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Forwards only the page's own errors, the ones the older callback gets, so both API
                // levels follow the same retry path.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                            request.getUrl().toString());
                }
            }
        });
        mWebView.postUrl(mURL+Hercules.mVersion, postData.getBytes());
    }

    private static void saveProp(String name, String value) {
        SharedPreferences pref = mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
        pref.edit().putString(name, value).apply();
    }

    private static String loadProp(String name) {
        SharedPreferences pref = mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
        String str = pref.getString(name, "");
        return str != null ? str : "";
    }

    private static void message(String msg) {
        final String message = msg;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static class MyWebView extends WebView {
        private boolean clicked = false;
        public MyWebView(Context context) {
            super(context);
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean ret = super.onTouchEvent(event);
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                clicked = true;
            } else if (action == MotionEvent.ACTION_UP) {
                if (clicked) {
                    clicked = false;
                    performClick();
                }
            }
            return ret;
        }
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
