package com.rennelix.gripper.ui.shared;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.ui.UIUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A toolbar with a back button over a WebView. Subclasses set the title and load a URL into
 * mWebView after super.onCreate.
 */
public class WebViewActivity extends AppCompatActivity {

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mWebView = findViewById(R.id.web_view);
        // With a WebViewClient, links open in this WebView instead of an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        UIUtils.addBackButton(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
