package com.velreto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.customerstencil.CustomerPicTitleListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelForwardTest {
    private StandInServer server;
    private Activity host;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aForwardItemOpensItsArticleOrItsChannelAndAnUnknownChannelFails() throws Exception {
        // no channel is known yet: the list comes from the server
        Intent intent = forward("sectionid=2&id=1026");
        assertEquals(ContentGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1026", intent.getStringExtra("id"));
        assertEquals("社会万象", intent.getStringExtra("publicName"));

        intent = forward("sectionid=6");
        assertEquals(CustomerPicTitleListActivity.class.getName(),
                intent.getComponent().getClassName());

        assertNull(forward("sectionid=999"));
        assertEquals("error", outcome);
    }

    /** Redirects by the app link's forward item; the screen started, or null on an error. */
    private Intent forward(String query) throws Exception {
        outcome = null;
        new ChannelForward(host).redirectByForwardItemInBackground(
                new ChannelForward.ForwardUriAdapter(
                        Uri.parse("zsyt://app.citynews.example/forward?" + query)),
                new ChannelForward.RedirectCallBack() {
                    @Override
                    public void onError() {
                        outcome = "error";
                    }

                    @Override
                    public void onComplete() {
                        outcome = "complete";
                    }
                });
        TestSupport.waitFor(() -> outcome != null);
        return shadowOf(host).getNextStartedActivity();
    }
}
