/*
 * Shows one page in a full-screen WebView with JavaScript enabled, loading the string passed in
 * the EXTRA_FILE intent extra as a URL; Back steps through the page history before leaving the
 * activity.
 */
package ac.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

     public class HtmlViewer extends Activity
     {
         public static final String EXTRA_FILE = "HtmlViewer.FILE";

         private WebView mBrowser;

         @SuppressLint("SetJavaScriptEnabled")
        @Override
         protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);

             mBrowser = new WebView(this);
             mBrowser.getSettings().setJavaScriptEnabled(true);

             // The extra goes to loadUrl unchanged, so callers have to supply a full URL rather
             // than a bare file path.
             final String filepath = getIntent().getStringExtra(EXTRA_FILE);
             mBrowser.loadUrl(filepath);

             setContentView(mBrowser);
         }

         @Override
         public boolean onKeyDown(int keyCode, KeyEvent event) {
             // Back is consumed only while there is page history; otherwise the default handling
             // closes the activity.
             if ((keyCode == KeyEvent.KEYCODE_BACK) && mBrowser.canGoBack()) {
                 mBrowser.goBack();
                 return true;
             }

             return super.onKeyDown(keyCode, event);
         }
    }
