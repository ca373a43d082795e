package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.service.CreditsService;
import com.velreto.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyCoinDetailsActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theLogShowsTheAwardsTheServerGave() throws Exception {
        for (String action : new String[] { "signin", "setavatar" }) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", action);
            params.put("uid", "1001");
            CreditsService.getInstance().sendCredits(params);
        }
        TestSupport.signIn("海边的风", "sea123");
        MyCoinDetailsActivity activity = Robolectric.setupActivity(MyCoinDetailsActivity.class);
        activity.findViewById(R.id.refresh).performClick();
        final ExpandableListView list = (ExpandableListView) activity
                .findViewById(R.id.mycoindetail_group);
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        TextView optname = (TextView) list.getExpandableListAdapter().getChildView(0, 0, false,
                null, list).findViewById(R.id.mycoindetails_listitem_optname);
        assertEquals("设置头像", optname.getText().toString());
        TextView gold = (TextView) list.getExpandableListAdapter().getChildView(0, 1, true,
                null, list).findViewById(R.id.mycoindetails_listitem_extcredits2);
        assertEquals("+5", gold.getText().toString());
    }
}
