/*
 * Shows a static earnings page. It renders the HTML read from the jinbi.html asset in a WebView
 * inside a scroll view and takes its title from the publicName extra. The WebView is set up for
 * single-column layout, JavaScript, DOM storage and zoom controls, and it takes no focus, clicks
 * or long clicks.
 */
package com.velreto.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreto.util.DataFormatUtil;
import com.velreto.view.base.NightModeActivity;

public class WalletEarnActivity extends NightModeActivity {

    private WebView webView;
    private ScrollView wallettab_earn_scrollview;
    private int maxwidth;
    private int maxhight;
    /**
     * Caches the asset text after the first read, so repeated calls to getHtmlModel read the asset
     * only once.
     */
    private String htmlmodel;
    private AlertDialog alert;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_earn_layout);

        this.wallettab_earn_scrollview = (ScrollView) findViewById(R.id.wallettab_earn_scrollview);
        this.webView = (WebView) findViewById(R.id.wallettab_earn_webview);
        // The cast needs the WebView's parent in wallet_earn_layout to be a LinearLayout.
        // Otherwise it throws ClassCastException.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) webView.getLayoutParams();
        param.bottomMargin = 0;
        webView.setLayoutParams(param);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);//设置内置的缩放控件
        webView.getSettings().setAllowFileAccess(true);//设置可以访问文件
        webView.getSettings().setJavaScriptEnabled(true);//设置允许运行js脚本
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);//设置插件状态
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setLongClickable(false);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;

        // Pixels are divided by density and truncated to get dip. For example, 1080 px at density
        // 3.0 gives 360.
        maxwidth = (int) (width / density);//屏幕的宽度，dip
        maxhight = (int) (height / density);//屏幕的高度，dip

        //标题栏
        TextView title = (TextView) findViewById(R.id.tvItemTitle);
        Intent intent = this.getIntent();
        String titleStr = intent.getStringExtra("publicName");
        title.setText(titleStr);
        // With a null base URL, relative links in the template resolve against no site. The text
        // is loaded as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, getHtmlModel(), "text/html", "utf-8", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private String getHtmlModel() {
        if (htmlmodel != null) {
            return htmlmodel;
        } else {
            // On a null result the cache stays null, so the next call reads the asset again.
            htmlmodel = DataFormatUtil.getInstance().getFromAssets(this, "jinbi.html");
            return htmlmodel;
        }

    }

    public void onclickBack(View v) {
        this.onBackPressed();
    }
}
