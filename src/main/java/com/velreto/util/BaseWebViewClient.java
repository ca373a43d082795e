/*
 * Intercepts tel: and zsyt: links in a WebView and hands each to an activity, the dialer for tel:
 * and a view intent for zsyt:, instead of loading it in the page. Every other address returns
 * false, so the WebView loads it.
 */
package com.velreto.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web view client: phone numbers and the app's own links (zsyt://) tapped in a page
 * go to the dialer and the app. Subclasses handle the other addresses when this returns false.
 */
public class BaseWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String action = url.startsWith("tel:") ? Intent.ACTION_DIAL
                : url.startsWith("zsyt:") ? Intent.ACTION_VIEW : null;
        if (action == null) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // nothing on this device handles the link
        }
        // True even when no activity was found, so the WebView never tries to load these schemes
        // itself.
        return true;
    }
}
