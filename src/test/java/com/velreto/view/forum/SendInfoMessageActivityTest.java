/*
 * Drives a private-message thread between users 1001 and 1002 through SendInfoMessageActivity. The
 * test opens the thread the way PmFragment does, loads an older page by dragging, rejects an empty
 * send and sends a reply. It then opens the same thread as the other user to see the reply arrive
 * and its new flag cleared. openThread fetches the messages through BBSService on the test thread
 * and hands them to the activity as an extra, so each opening reflects what the store holds at
 * that moment.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.BBSSendMessageContent;
import com.velreto.service.BBSService;
import com.velreto.view.R;
import com.velreto.view.fragment.PmFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendInfoMessageActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** The thread of uid with the other user, opened as PmFragment opens it. */
    private static SendInfoMessageActivity openThread(String uid, String other, String name) {
        // The same three keys go into both the request and the intent; fromuid and uid are both
        // the viewing user.
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromuid", uid);
        params.put("touid", other);
        params.put("uid", uid);
        BBSService service = BBSService.getInstance();
        List<BBSSendMessageContent> thread = service.getMessageContentList(
                service.getMessageContent(params));
        return Robolectric.buildActivity(SendInfoMessageActivity.class, new Intent()
                .putExtra("fromuid", uid).putExtra("touid", other).putExtra("uid", uid)
                .putExtra("username", name)
                .putExtra("bbsendMessageList", (Serializable) thread)).setup().get();
    }

    /**
     * Counts from the bottom of the thread: fromEnd 0 is the last child, the newest message, and
     * with 12 rows fromEnd 11 is child 0, the oldest.
     */
    private static TextView bubble(SendInfoMessageActivity activity, int fromEnd) {
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayout_pull);
        return (TextView) rows.getChildAt(rows.getChildCount() - 1 - fromEnd)
                .findViewById(R.id.textcontent);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aPrivateMessageReachesTheOtherUsersThreadAsNew() throws Exception {
        SendInfoMessageActivity activity = openThread("1001", "1002", "老城南");
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayout_pull);
        // The first page holds 10 messages.
        assertEquals(10, rows.getChildCount());
        assertEquals("马上到，等我五分钟。", bubble(activity, 0).getText().toString());
        // The first page doesn't fill this screen: a drag down at the top brings the older page.
        View scroll = activity.findViewById(R.id.scroll_content);
        // ACTION_DOWN at 100, then MOVE and UP at 300, make a drag of 200 in one direction.
        BBSListActivityTest.touch(scroll, MotionEvent.ACTION_DOWN, 100);
        BBSListActivityTest.touch(scroll, MotionEvent.ACTION_MOVE, 300);
        BBSListActivityTest.touch(scroll, MotionEvent.ACTION_UP, 300);
        // The older page adds 2 messages above the first 10.
        TestSupport.waitFor(() -> rows.getChildCount() == 12);
        assertEquals("周末去海边吗？", bubble(activity, 11).getText().toString());

        activity.findViewById(R.id.button_send).performClick();
        // The empty send stops at the toast; the count of 13 below shows no row was added for it.
        assertEquals("亲，还没有写内容哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editText_postcontent)).setText("不急，慢慢来");
        activity.findViewById(R.id.button_send).performClick();
        TestSupport.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // The 12 shown messages plus the one just sent.
        assertEquals(13, rows.getChildCount());
        assertTrue(PmFragment.needRefresh);

        // Before 1002 opens the thread, the first conversation in their list is flagged new.
        assertTrue(BBSService.getInstance().queryPmList(1002, 1).getList().get(0).isNew());
        SendInfoMessageActivity other = openThread("1002", "1001", "海边的风");
        assertEquals("不急，慢慢来", bubble(other, 0).getText().toString());
        assertEquals("马上到，等我五分钟。", bubble(other, 1).getText().toString());
        // Once the thread has been opened as 1002, the flag is cleared.
        assertFalse(BBSService.getInstance().queryPmList(1002, 1).getList().get(0).isNew());
    }
}
