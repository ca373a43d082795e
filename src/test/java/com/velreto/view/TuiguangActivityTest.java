package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.SinaWeiboService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.weibo.TencentWeiboService;
import com.velreto.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TuiguangActivityTest {
    private static final String APP_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.velreto.view";

    private TuiguangActivity open() {
        return Robolectric.buildActivity(TuiguangActivity.class,
                new Intent().putExtra("publicName", "邀请好友").putExtra("uid", "1001")).setup().get();
    }

    @Test
    public void invitesAWeChatChatMomentsAndTencentWeibo() throws Exception {
        TuiguangActivity activity = open();
        assertEquals("1001", ((TextView) activity.findViewById(R.id.tuiguang_id)).getText().toString());

        activity.findViewById(R.id.invite_wechat).performClick();
        TestSupport.waitFor(() -> "发表微信成功".equals(ShadowToast.getTextOfLatestToast()));
        SendMessageToWX.Req chat = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertTrue(chat.message.description.contains("邀请ID号：1001"));

        activity.findViewById(R.id.invite_wechat_friends).performClick();
        TestSupport.waitFor(() -> "发表微信朋友圈成功".equals(ShadowToast.getTextOfLatestToast()));
        SendMessageToWX.Req moments = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(APP_URL, ((WXWebpageObject) moments.message.mediaObject).webpageUrl);

        activity.findViewById(R.id.invite_qq_weibo).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(TencentWeiboService.posts.get(TencentWeiboService.posts.size() - 1)
                .contains("邀请ID号：1001"));
    }

    @Test
    public void theSinaWeiboInviteSignsInFirstThenPostsTheText() throws Exception {
        TuiguangActivity activity = open();
        activity.findViewById(R.id.invite_sina_weibo).performClick();
        WeiBoMessageSendActivity send = Robolectric.buildActivity(WeiBoMessageSendActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        String text = ((EditText) send.findViewById(R.id.edit)).getText().toString();
        assertTrue(text.contains("邀请ID号：1001"));

        send.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());

        send.findViewById(R.id.submit).performClick();
        assertTrue(send.isFinishing());
        TestSupport.waitFor(() -> "发表微博成功".equals(ShadowToast.getTextOfLatestToast()));
        SinaWeiboService.Post post = SinaWeiboService.posts.get(SinaWeiboService.posts.size() - 1);
        assertEquals(text, post.text);
        assertNull(post.picture);
    }
}
