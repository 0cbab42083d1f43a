/*
 * Shows the terms of use by reading an HTML asset as UTF-8 into a WebView, and records an
 * analytics event when the screen opens.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.FileTool;

import java.io.IOException;
import java.io.InputStream;

/**
 * View terms of use activity.
 */
public class TermsOfUseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_use);

        Analytics.sendEvent(R.string.category_win_register, R.string.action_conditions);

        showContent();
    }

    private void showContent() {
        try {
            InputStream is = getAssets().open("texts/terms_of_use.html");
            // The asset bytes are decoded as UTF-8 and given to the WebView with a null base URL,
            // so the page is shown only from this string.
            String html = new String(FileTool.getFileContent(is), "UTF-8");
            WebView webView = (WebView)findViewById(R.id.content);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } catch (IOException e) {
            // A read failure is only logged, and the WebView stays empty.
            Common.logE("cannot load assets/texts/terms_of_use.html", e);
        }
    }
}
