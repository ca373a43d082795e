/*
 * Checks how URIHandlerActivity turns app links into screens: the link's path selects a forward
 * into the news gallery, a phone dial intent or a user profile. follow opens the handler, asserts
 * that it finishes at once, and polls the application for the activity it started. A default
 * uncaught-exception handler is installed around the runs, so a crash on any thread, such as one
 * from a non-numeric uid, fails the last check instead of going unseen.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velreto.TestSupport;
import com.velreto.util.HttpQuery;
import com.velreto.view.forum.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URIHandlerActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Test
    public void theForwardDialAndUserLinksDoWhatTheySay() throws Exception {
        // This one intent is reused: later cases replace its data with setData and keep
        // ACTION_VIEW as the action.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("zsyt://app.citynews.example/forward?sectionid=2&id=1026"));
        // the app's links come to the handler
        assertEquals(URIHandlerActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // a link to a user whose uid is not a number opens nothing and breaks nothing
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // A copy of the link is passed, so the shared intent keeps its forward data for the first
        // follow below.
        Robolectric.buildActivity(URIHandlerActivity.class, new Intent(link)
                .setData(Uri.parse("zsyt://app.citynews.example/user?uid=lao"))).setup();

        Intent reader = follow(link);
        assertEquals(ContentGalleryActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1026", reader.getStringExtra("id"));

        Intent dial = follow(link.setData(Uri.parse("zsyt://app.citynews.example/dial?tel=05356666666")));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05356666666", dial.getDataString());

        Intent profile = follow(link.setData(Uri.parse("zsyt://app.citynews.example/user?uid=1002")));
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("老城南",
                new JSONObject(profile.getStringExtra("userdata")).getString("username"));
        // The avatar extra must equal the URL that HttpQuery.getUserHead builds for uid 1002, so
        // this check follows any change to that helper.
        assertEquals(HttpQuery.getUserHead("1002"), profile.getStringExtra("realavatar"));
        // The handler is cleared before the assertion so that later tests do not write into this
        // test's array.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    /** Opens the link in the handler, which closes at once; the screen it leads to. */
    private static Intent follow(Intent link) throws Exception {
        Activity handler = Robolectric.buildActivity(URIHandlerActivity.class, link).setup().get();
        assertTrue(handler.isFinishing());
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return started[0];
    }
}
