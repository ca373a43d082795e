/*
 * Checks WebBrowserActivity across five behaviours. It loads a URL or raw HTML from its extras,
 * and keeps same-site links in its WebView while sending other sites to an outside browser. Its
 * back and forward buttons walk the history, with a toast at the start. A checklogin link needs a
 * sign-in before the page's script runs, and the javatojs bridge opens an order. The tests call
 * the WebViewClient directly and read the WebView shadow's history and last-load records to see
 * what the activity did.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velreto.TestSupport;
import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.view.shop.ShopMyOrderDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    private static WebBrowserActivity open(Intent intent) {
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }

    @Test
    public void loadsAndShowsPagesGoesBackAndForward() {
        String url = "http://app.citynews.example/service/index.html";
        WebBrowserActivity browser = open(new Intent().putExtra("URL", url)
                .putExtra("publicName", "便民服务"));
        ShadowWebView web = shadowOf(browser.webView);
        assertEquals(url, web.getLastLoadedUrl());

        // the page's links load in the browser; back and forward walk the pages
        web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, url + "?page=2");
        assertEquals(url + "?page=2", web.getLastLoadedUrl());
        // a link to another site opens in the phone's browser, away from this page's bridges
        web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, "http://other.example/");
        // The last loaded URL is unchanged, so the other site was not loaded here. The started
        // outside activity carries it as its data.
        assertEquals(url + "?page=2", web.getLastLoadedUrl());
        assertEquals("http://other.example/",
                shadowOf(browser).getNextStartedActivity().getDataString());
        // The shadow's history is filled by hand with two entries so that the back and forward
        // buttons have somewhere to go.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(url + "?page=2");
        browser.findViewById(R.id.browserback).performClick();
        assertEquals(url, browser.webView.getUrl());
        browser.findViewById(R.id.browserback).performClick();
        // From the first entry, a second back has nowhere to go, so it only shows a toast.
        assertEquals("亲，无法继续后退了", ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.browserforward).performClick();
        assertEquals(url + "?page=2", browser.webView.getUrl());

        // With URL_TYPE loadData, REQUEST_DATA is shown as HTML instead of being loaded as a URL.
        web = shadowOf(open(new Intent().putExtra("URL_TYPE", "loadData")
                .putExtra("REQUEST_DATA", "<p>订单支付</p>")).webView);
        assertEquals("<p>订单支付</p>", web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aCheckloginPageAsksToSignInAndGoesOnAfterIt() throws Exception {
        WebBrowserActivity browser = open(new Intent().putExtra("URL",
                "http://app.citynews.example/act/index.html"));
        ShadowWebView web = shadowOf(browser.webView);
        String page = "http://app.citynews.example/act/vote.html?checklogin=true&jsmethod=vote";
        web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, page);

        // The checklogin link is not loaded. A signed-out user is sent to LoginActivity for a
        // result with request code 200.
        ShadowActivity.IntentForResult login = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(200, login.requestCode);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login.intent)
                .setup().get();
        ((EditText) screen.findViewById(R.id.editText_userName)).setText("海边的风");
        ((EditText) screen.findViewById(R.id.editText_pwd)).setText("sea123");
        screen.findViewById(R.id.submitbutton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        // Handing back the login screen's own result intent for request 200 makes the browser call
        // the function named by jsmethod, here vote.
        shadowOf(browser).receiveResult(login.intent, Activity.RESULT_OK,
                shadowOf(screen).getResultIntent());
        assertEquals("javascript:vote()", web.getLastLoadedUrl());

        // signed in, the page opens with the user
        web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, page);
        // Once the user is signed in, the same link loads with uid and an encoded username
        // appended.
        assertEquals(page + "&uid=1001&username=%BA%A3%B1%DF%B5%C4%B7%E7",
                web.getLastLoadedUrl());
    }

    @Test
    public void thePayPagesOrderLinkOpensTheOrder() throws Exception {
        TestSupport.signIn("海边的风", "sea123");
        final WebBrowserActivity browser = open(new Intent().putExtra("publicName", "订单支付")
                .putExtra("URL_TYPE", "loadData").putExtra("REQUEST_DATA",
                        "<a href=\"javascript:javatojs.showOrder('5001')\">查看订单</a>"));
        // the page's script calls the bridge, which runs on a thread of its own
        Thread bridge = new Thread(() -> ((WebBrowserActivity) shadowOf(browser.webView)
                .getJavascriptInterface("javatojs")).showOrder("5001"));
        // join waits for the bridge call to return. The browser finishes as it opens the order, so
        // isFinishing is then polled for any work the call posted.
        bridge.start();
        bridge.join();
        TestSupport.waitFor(browser::isFinishing);
        Intent detail = shadowOf(browser).getNextStartedActivity();
        assertEquals(ShopMyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives a whole MyOrderInfoDto for order 5001, not only its id.
        assertEquals("201406020001",
                ((MyOrderInfoDto) detail.getSerializableExtra("data")).getOrder_sn());
    }
}
