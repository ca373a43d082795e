package com.velreto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.TestSupport;
import com.velreto.dto.CreditsDto;
import com.velreto.server.StandInServer;
import com.velreto.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreditsServiceTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, String> action(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        params.put("uid", "1001");
        params.put("mac", "");
        return params;
    }

    @Test
    public void theFirstSignInOfTheDayEarnsAndTheSecondDoesNot() {
        CreditsService credits = CreditsService.getInstance();
        assertEquals(1, credits.sendSignin());
        CreditsDto first = credits.sendCredits(action("signin"));
        assertEquals(1, first.getErrorid());
        assertTrue(first.isUpdatecredit());
        assertEquals("每日签到", first.getRulename());
        assertEquals("5", first.getExtcredits2());
        assertEquals("1", first.getExtcredits4());
        CreditsDto second = credits.sendCredits(action("signin"));
        assertEquals(1, second.getErrorid());
        assertFalse(second.isUpdatecredit());
    }

    @Test
    public void anArticlesDoubleShareEarnsTwiceTheRuleOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DBService db = DBService.getSharedDBService(app);
        db.addConfigItem("uid", "1001");
        SendCreditsManager.getInstance().sendCreditsWithType(app, db,
                new SendCreditsManager.SendTypeDoubleDto(SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
                        "88", "车展开幕", "weixin88"));
        TestSupport.waitFor(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && "分享到微信好友成功  金币增加   +4  成长增加   +2".equals(
                    ((TextView) toast.getView().findViewById(R.id.TextViewInfo)).getText().toString());
        });
        Map<String, String> again = action("shareweixin");
        again.put("articleid", "88");
        assertFalse(CreditsService.getInstance().sendCredits(again).isUpdatecredit());
        assertTrue(CreditsService.getInstance().sendCredits(action("shareweixin")).isUpdatecredit());
    }
}
