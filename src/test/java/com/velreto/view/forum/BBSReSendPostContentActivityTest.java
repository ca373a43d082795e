/*
 * Tests replying from the thread screen, to the thread itself and to one floor, and checks the
 * reply editor's picture grid. longPress holds a view down for one second of looper time and
 * reports what the activity started. reply fills an editor built from a given intent and submits
 * it. views collects every view with a given id under a root. The test signs in, opens the thread
 * through BBSContentActivityTest, and finally reopens page 2, where the two replies appear as
 * floors 13 and 14.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.BBSContent;
import com.velreto.service.UserManager;
import com.velreto.view.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSReSendPostContentActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /**
     * A matching view is added without searching its children. Other groups are walked depth
     * first, which keeps screen order.
     */
    private static void views(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Holds the view down for a second, then lets go; what the activity started then, or null. */
    static Intent longPress(Activity activity, View view) {
        // Drains intents recorded earlier, so the return value reflects only this press.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what it started before
        }
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Advancing the main looper a full second lets the long-press timeout fire before the
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The release reuses the press's down time, so both events form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs whatever the release posted, such as a click, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Writes the reply in the screen the thread started and sends it. */
    private static BBSReSendPostContentActivity reply(Intent intent, String text)
            throws Exception {
        BBSReSendPostContentActivity editor = Robolectric.buildActivity(
                BBSReSendPostContentActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editText_postcontent)).setText(text);
        editor.findViewById(R.id.submit).performClick();
        // The editor finishing is the sign that the send went through.
        TestSupport.waitFor(editor::isFinishing);
        return editor;
    }

    @Test
    public void repliesToTheThreadAndToAFloor() throws Exception {
        final boolean[] signedIn = new boolean[1];
        UserManager.sharedUserManager(RuntimeEnvironment.getApplication())
                .login("海边的风", "sea123", (ok, msg) -> signedIn[0] = ok);
        TestSupport.waitFor(() -> signedIn[0]);
        ActivityController<BBSContentActivity> controller = BBSContentActivityTest.openFirstThread();
        final BBSContentActivity thread = controller.get();

        // The reply button starts the editor for a result. The same intent is used twice: first
        // for a picture check that is then closed, then for the real reply.
        thread.findViewById(R.id.bbs_content_reply).performClick();
        Intent compose = shadowOf(thread).getNextStartedActivityForResult().intent;
        // a long press on a picture asks to delete it and opens no preview; on the add cell, shown
        // in the picture's old view after the delete, it offers the sources once
        BBSReSendPostContentActivity pictures = Robolectric.buildActivity(
                BBSReSendPostContentActivity.class, compose).setup().get();
        GridView grid = (GridView) pictures.findViewById(R.id.addpic);
        // At first the grid holds one cell, the add cell.
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        // Tapping the add cell and then takePicture supplies a photo, and filter passes it through
        // the filter screen back to the editor.
        grid.getChildAt(0).findViewById(R.id.item).performClick();
        TestSupport.takePicture(pictures);
        BBSSendPostContentActivityTest.filter(pictures);
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        // Null means the long press on the picture opened no preview. The dialog it raised is
        // confirmed, which deletes the picture.
        assertNull(longPress(pictures, grid.getChildAt(0).findViewById(R.id.item)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        // Counting shown dialogs before and after proves that a long press on the add cell opens
        // exactly one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        longPress(pictures, grid.getChildAt(0).findViewById(R.id.item));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        pictures.finish();

        BBSReSendPostContentActivity editor = reply(compose, "我也想去看一次日出");
        assertEquals("回复所在帖子:周末去养马岛看日出，攻略在这里",
                ((TextView) editor.findViewById(R.id.itemName)).getText().toString());

        List<View> replyButtons = new ArrayList<View>();
        views(thread.findViewById(R.id.linearLayout_pull), R.id.resubject, replyButtons);
        // Buttons are collected top to bottom, so index 1 is the second floor's reply button.
        replyButtons.get(1).performClick();
        editor = reply(shadowOf(thread).getNextStartedActivityForResult().intent,
                "第二张照片拍得真好");
        assertEquals("回复2楼:", ((TextView) editor.findViewById(R.id.floorinfo)).getText());

        // Pause and resume bring the thread back to the front after both editors finished.
        controller.pause().resume();
        BBSContentActivityTest.jumpTo(thread, "2");
        TestSupport.waitFor(() -> "[11楼, 12楼, 13楼, 14楼]".equals(
                BBSContentActivityTest.floors(thread).toString()));
        // Index 3 of page 2 is floor 14, the floor reply. Its quoted part begins with the quoted
        // floor's author and text.
        BBSContent floorReply = (BBSContent) thread.forumList.get(3);
        assertEquals("海边的风", floorReply.getAuthor());
        assertTrue(floorReply.getRepMessage().startsWith("老城南: 太美了"));
    }
}
