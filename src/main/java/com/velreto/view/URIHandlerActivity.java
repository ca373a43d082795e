/*
 * Acts on a zsyt link with a fixed host, chooses the action by path, and finishes in onCreate
 * without showing any UI of its own. The /forward path hands the URI to ChannelForward for a
 * background redirect. The /dial path opens the dialer with the tel parameter. The /user path
 * refreshes the user's info off the main thread and opens UserInfoActivity. Any other URI, or no
 * URI, does nothing.
 */
package com.velreto.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.velreto.service.BBSService;
import com.velreto.service.ChannelForward;
import com.velreto.service.DataAnalysis;
import com.velreto.util.HttpQuery;
import com.velreto.view.base.BaseActivity;
import com.velreto.view.forum.UserInfoActivity;

/**
 * Dummy activity for handling URIs from other apps or activities.
 */
public class URIHandlerActivity extends BaseActivity {
    private ChannelForward channelForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before dispatch because the /forward branch needs it.
        channelForward = new ChannelForward(this);
        handleHYHYIntent();
        // Runs right after dispatch. Activities that were started and background work still go on
        // after this one closes.
        finish();
    }

    private void handleHYHYIntent() {
        Uri uri = this.getIntent().getData();
        // Scheme, host and path must all match exactly. TextUtils.equals counts null as equal only
        // to null, so a URI without one of these parts matches no branch.
        if (uri != null && TextUtils.equals(uri.getScheme(), "zsyt")
                && TextUtils.equals(uri.getHost(), "app.citynews.example") && TextUtils.equals(uri.getPath(), "/forward")) {
            try {
                // The callbacks only defer to the base class, and onError is empty, so a failed
                // redirect shows nothing. Any exception thrown while the redirect starts is caught
                // and dropped.
                channelForward.redirectByForwardItemInBackground(new ChannelForward.ForwardUriAdapter(uri), new ChannelForward.RedirectCallBack() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }
                });
            } catch (Exception e) {

            }
        } else if (uri != null && TextUtils.equals(uri.getScheme(), "zsyt")
                && TextUtils.equals(uri.getHost(), "app.citynews.example") && TextUtils.equals(uri.getPath(), "/dial")) {
            String phone = uri.getQueryParameter("tel");
            // ACTION_DIAL only fills the number into the dialer, and the user still places the
            // call. For example, tel=123 becomes tel:123.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + phone));
            this.startActivity(dialIntent);
            DataAnalysis.onEvent(this, "dialWithNumber", phone);
        } else if (uri != null && TextUtils.equals(uri.getScheme(), "zsyt")
                && TextUtils.equals(uri.getHost(), "app.citynews.example") && TextUtils.equals(uri.getPath(), "/user")) {
            String uid = uri.getQueryParameter("uid");
            // The avatar address is derived from uid here and captured as final for the background
            // task, which passes it as the realavatar extra.
            final String uhead = HttpQuery.getUserHead(uid);
            if (uid != null) {
                // The refresh runs in doInBackground so it stays off the main thread. The profile
                // then opens from that worker thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... param) {
                        // A uid that is not a number opens nothing. The profile opens only when
                        // the refresh returns non-empty data.
                        String userinfo;
                        try {
                            userinfo = BBSService.getInstance().refreshUserInfo(Integer.parseInt(uid));
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        if (!TextUtils.isEmpty(userinfo)) {
                            Intent intent = new Intent(URIHandlerActivity.this, UserInfoActivity.class);
                            intent.putExtra("userdata", userinfo);
                            intent.putExtra("realavatar", uhead);
                            URIHandlerActivity.this.startActivity(intent);
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }
}
