package com.velreto.view.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.service.SendCreditsManager;
import com.velreto.view.R;
import com.velreto.view.WeiBoMessageSendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseShopShareActivityTest {
    private static final String URL = "http://share.news.portal.example/android_3.1.php?cid=1&aid=7";

    /** A shop screen that earns credits for its shares, as the car-activity screen does. */
    public static class ShareScreen extends BaseShopShareActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ImageView back = new ImageView(this);
            back.setId(R.id.back);
            setContentView(back);
        }

        @Override
        protected boolean isHiddenBackBtn() {
            return false;
        }

        private void earn(SendCreditsManager.SendCreditsTo to) {
            SendCreditsManager.getInstance().sendDefaultCredits(this, mDBService, to,
                    SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
        }

        @Override
        protected void completeWeixinSuccess(boolean isok, int code) {
            earn(SendCreditsManager.SendCreditsTo.SEND_WEIXIN);
        }

        @Override
        protected void completeWeixinFriendsSuccess(boolean isok, int code) {
            earn(SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL);
        }

        @Override
        protected void completeSinaWeiBoSuccess(boolean isok, int code) {
            earn(SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO);
        }
    }

    private StandInServer server;
    private ShareScreen screen;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        screen = Robolectric.buildActivity(ShareScreen.class).setup().get();
        screen.mDBService.addConfigItem("uid", "1001");
        screen.mDBService.addConfigItem("extcredits2", "120");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String creditToast() {
        Toast toast = ShadowToast.getLatestToast();
        TextView info = toast == null || toast.getView() == null ? null
                : (TextView) toast.getView().findViewById(R.id.TextViewInfo);
        return info == null ? null : info.getText().toString();
    }

    /** Opens the Weibo screen that the share started, signs in, sets the text and sends it. */
    private void sendWeibo(String text) throws Exception {
        WeiBoMessageSendActivity send = Robolectric.buildActivity(WeiBoMessageSendActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        send.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) send.findViewById(R.id.edit)).setText(text);
        send.findViewById(R.id.submit).performClick();
    }

    @Test
    public void eachShareEarnsTheServersCredits() throws Exception {
        screen.shareToWeixin(screen, "好车", URL, "车展", null);
        TestSupport.waitFor(() -> "分享到微信好友成功  金币增加   +2  成长增加   +1".equals(creditToast()));

        screen.shareToWeixinFriends(screen, "好车", URL, "车展", null);
        TestSupport.waitFor(() -> "分享到微信朋友圈成功  金币增加   +3  成长增加   +1".equals(creditToast()));
        assertEquals(URL, ((WXWebpageObject) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1)
                .message.mediaObject).webpageUrl);

        screen.shareToSinaWeiBo("车展开幕 " + URL, null);
        sendWeibo("车展开幕 " + URL);
        TestSupport.waitFor(() -> "分享到新浪微博成功  金币增加   +2".equals(creditToast()));
        assertEquals("127", screen.mDBService.getConfigItem("extcredits2"));
    }

    @Test
    public void aFailedShareShowsTheFailureText() throws Exception {
        screen.shareToWeixin(screen, "好车", "", "车展", null);
        TestSupport.waitFor(() -> "请升级至最新版本微信！".equals(ShadowToast.getTextOfLatestToast()));

        screen.shareToSinaWeiBo("车展", null);
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 141; i++) {
            tooLong.append('车');
        }
        sendWeibo(tooLong.toString());
        TestSupport.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
