/*
 * Drives the thread screen under Robolectric. openFirstThread reaches it the way a user does: it
 * taps the first row of the forum list and builds the activity from the intent that tap started.
 * floors walks the rendered view tree to read the floor labels in screen order. The test uses
 * these helpers with jumpTo to check paging by scroll, the author-only filter, the page-jump
 * dialog with an out-of-range page, and adding a favourite, which first sends the user to sign in.
 * Other tests reuse openFirstThread, floors and jumpTo, so they share its assumption of ten floors
 * on page one.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.service.UserManager;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSContentActivityTest {
    /**
     * The rule supplies what the screens load and keeps a store that the test reads and edits,
     * such as posts and favourites.
     */
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** Opens the first thread of the forum's list as a user does. */
    static ActivityController<BBSContentActivity> openFirstThread() throws Exception {
        BBSListActivity forum = Robolectric.buildActivity(BBSListActivity.class).setup().get();
        final ListView list = (ListView) forum.findViewById(R.id.pullListView_forum_list);
        // More than two children guarantees a thread row at index 1, because index 0 is the pull
        // header.
        TestSupport.waitFor(() -> list.getChildCount() > 2);
        list.performItemClick(list.getChildAt(1), 1, 0);
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent. Polling is needed because the start
        // can come after the click returns, and each poll takes one started intent off the queue.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        final ActivityController<BBSContentActivity> thread = Robolectric.buildActivity(
                BBSContentActivity.class, started[0]).setup();
        // Runs main-looper work due in the next 100 ms, so the floors are laid out before the wait
        // below counts them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the floors it was given
        // Returns only once exactly ten floors show, one full page in this data, so callers can
        // rely on page 1 being complete.
        TestSupport.waitFor(() -> floors(thread.get()).size() == 10);
        return thread;
    }

    /** The floor labels shown, top to bottom. */
    static List<String> floors(BBSContentActivity thread) {
        List<String> floors = new ArrayList<String>();
        // Starts at the layout that holds the floors, so labels elsewhere on screen are not
        // counted.
        collect(thread.findViewById(R.id.linearLayout_pull), floors);
        return floors;
    }

    private static void collect(View view, List<String> floors) {
        // A floor label is taken without searching further. Other groups are walked depth first in
        // child order, which gives top-to-bottom order for stacked rows.
        if (view.getId() == R.id.tvItemLayer) {
            floors.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), floors);
            }
        }
    }

    /**
     * Opens the page-jump dialog, types the page and confirms. It does not wait, so callers poll
     * for the outcome, which may be a toast instead of new floors.
     */
    static void jumpTo(BBSContentActivity thread, String page) {
        thread.findViewById(R.id.bbs_content_jump).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.page)).setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pagesFiltersJumpsAndKeepsAFavourite() throws Exception {
        ActivityController<BBSContentActivity> controller = openFirstThread();
        final BBSContentActivity thread = controller.get();
        assertEquals("楼主", floors(thread).get(0));

        // the bottom of page 1 brings page 2: floors 11 and 12
        ((ScrollView) thread.findViewById(R.id.pullscroll)).scrollTo(0, 100000);
        // Twelve floors means page 2, with only two floors, was appended below page 1 rather than
        // swapped in.
        TestSupport.waitFor(() -> floors(thread).size() == 12);
        assertEquals("12楼", floors(thread).get(11));

        // With the author-only filter on, six of the twelve floors remain: the original post and
        // every odd floor.
        thread.findViewById(R.id.see_lz_checkbox).performClick();
        TestSupport.waitFor(() -> floors(thread).size() == 6);
        assertEquals("[楼主, 3楼, 5楼, 7楼, 9楼, 11楼]", floors(thread).toString());
        // Turning the filter off reloads from page 1, giving ten floors rather than the twelve
        // shown before.
        thread.findViewById(R.id.see_lz_checkbox).performClick();
        TestSupport.waitFor(() -> floors(thread).size() == 10);

        // Twelve floors at ten per page make two pages, so page 3 only raises a toast.
        jumpTo(thread, "3");
        TestSupport.waitFor(() -> "请填写正确的页数".equals(ShadowToast.getTextOfLatestToast()));
        jumpTo(thread, "2");
        TestSupport.waitFor(() -> "[11楼, 12楼]".equals(floors(thread).toString()));

        // While signed out, the favourite button opens sign-in instead of saving.
        thread.findViewById(R.id.bbs_content_favourite).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(thread).getNextStartedActivity().getComponent().getClassName());
        final boolean[] signedIn = new boolean[1];
        UserManager.sharedUserManager(thread).login("海边的风", "sea123",
                (ok, msg) -> signedIn[0] = ok);
        TestSupport.waitFor(() -> signedIn[0]);
        // Pause and resume give the screen its return from sign-in. The test waits for the latest
        // dialog to close, then checks that page 2 is still shown.
        controller.pause().resume();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[11楼, 12楼]", floors(thread).toString());
        thread.findViewById(R.id.bbs_content_favourite).performClick();
        TestSupport.waitFor(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The newest favourite in the store must name thread 1, the one opened here.
        JSONArray favourites = server.store.getJSONArray("favourites");
        assertEquals("1", favourites.getJSONObject(favourites.length() - 1).getString("tid"));

        // ten more posts of the author make two pages of 只看楼主; a jump keeps to the author
        for (int i = 0; i < 10; i++) {
            // Each post gets a distinct pid from 100 up, thread 1, the author's id and a later
            // dateline, so it sorts after the existing floors.
            server.store.getJSONArray("posts").put(new JSONObject().put("pid", "" + (100 + i))
                    .put("tid", "1").put("authorid", "1001").put("dateline", 1796100000L + i)
                    .put("message", "补充"));
        }
        // Six author floors plus ten new ones make 16 entries. Page 2 holds the last six, labelled
        // 17 to 22, because the labels count every post in the thread (22 in all).
        thread.findViewById(R.id.see_lz_checkbox).performClick();
        TestSupport.waitFor(() -> floors(thread).size() == 10);
        jumpTo(thread, "2");
        TestSupport.waitFor(() -> "[17楼, 18楼, 19楼, 20楼, 21楼, 22楼]"
                .equals(floors(thread).toString()));
    }
}
