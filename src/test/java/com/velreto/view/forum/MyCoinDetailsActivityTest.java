/*
 * Checks that the coin log screen lists the awards recorded in the server rule's store and that
 * refresh re-reads them. earn appends log entries before and after the screen opens, and the
 * list's row count and child views show what was loaded.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.view.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCoinDetailsActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** An award of 5 coins and 1 growth to 海边的风 in the server's credit log. */
    private void earn(String action) throws Exception {
        // Each call appends one entry. The store must already hold credits.log, otherwise
        // getJSONObject or getJSONArray throws JSONException.
        server.store.getJSONObject("credits").getJSONArray("log").put(new JSONObject()
                .put("uid", "1001").put("action", action).put("date", "2026-12-14")
                .put("extcredits2", 5).put("extcredits4", 1));
    }

    @Test
    public void theLogShowsTheAwardsTheServerGave() throws Exception {
        earn("signin");
        TestSupport.signIn("海边的风", "sea123");
        MyInfoActivity me = MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"));
        me.findViewById(R.id.linearLayout_mingxi).performClick();
        final Intent[] coins = new Intent[1];
        // The click starts the screen asynchronously, so the lambda polls for the intent and keeps
        // it in a one-element array, because a lambda cannot assign a local variable.
        TestSupport.waitFor(() -> (coins[0] = shadowOf(me.getApplication())
                .getNextStartedActivity()) != null);
        MyCoinDetailsActivity activity = Robolectric.buildActivity(MyCoinDetailsActivity.class,
                coins[0]).setup().get();
        final ExpandableListView list = (ExpandableListView) activity
                .findViewById(R.id.mycoindetail_group);
        // getCount counts the group header plus its expanded children: with one entry that is 1
        // header + 1 child = 2.
        assertEquals(2, list.getCount());
        earn("setavatar");
        activity.findViewById(R.id.refresh).performClick();
        // Both entries share one date, so the second adds a child rather than a group: 1 header +
        // 2 children = 3, with a single group.
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Child 0 is the entry added last, so the group lists its entries newest first.
        TextView optname = (TextView) list.getExpandableListAdapter().getChildView(0, 0, false,
                null, list).findViewById(R.id.mycoindetails_listitem_optname);
        assertEquals("设置头像", optname.getText().toString());
        TextView gold = (TextView) list.getExpandableListAdapter().getChildView(0, 1, true,
                null, list).findViewById(R.id.mycoindetails_listitem_extcredits2);
        // extcredits2 is shown with a plus sign, 5 becoming "+5".
        assertEquals("+5", gold.getText().toString());
    }
}
