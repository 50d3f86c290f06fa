/*
 * Shows a web page whose URL and title come from intent extras. The WebView has JavaScript and DOM
 * storage enabled, plus a wide viewport with overview mode and zoom support. A missing or empty
 * URL shows a toast and leaves the page blank.
 */
package com.lantanor.llkd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class H5Activity extends AppCompatActivity {
    private String url;
    private String title;
    private WebView webView;
    private TextView tvTitle;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_h5);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        // Used with the wide viewport, this zooms out so that a page wider than the screen fits
        // its width.
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLoadsImagesAutomatically(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // 获取Intent中的数据

        Intent intent = getIntent();
        // Both launchers in AccountSecurityActivity put url and title in the extras, so the bundle
        // is non-null when opened from there.
        Bundle bundle = intent.getExtras();

        url = bundle.getString("url");
        title = bundle.getString("title");

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
            // The title is set only when a URL loads; otherwise the title view keeps its layout
            // text.
            tvTitle.setText(title);
        } else {
            // 处理网址为空时的逻辑
            Toast.makeText(this, "协议出错了", Toast.LENGTH_SHORT).show();
        }

    }
}
