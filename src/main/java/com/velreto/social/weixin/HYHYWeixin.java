/*
 * Wraps the WeChat SDK's IWXAPI, registered with the app id and with this object as its event
 * handler. sendAPage builds a web page message with a title, a description and an optional
 * thumbnail, and sends it to the chosen scene. onResp later passes WeChat's answer to the callback
 * saved for it. Only one callback is held, so a second share before the first answer replaces the
 * first callback.
 */
package com.velreto.social.weixin;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velreto.dto.CommonParam;
import com.velreto.social.HYHYShare;

/**
 * Shares a web page to a WeChat chat or to WeChat Moments. WeChat's answer reaches the callback
 * on the main thread: code 0 when it was sent, else the SDK's error code made positive.
 */
public class HYHYWeixin implements IWXAPIEventHandler {
    private final IWXAPI api;
    private HYHYShare.HYHYShareCallBack pending;

    public HYHYWeixin(Context context) {
        api = WXAPIFactory.createWXAPI(context, CommonParam.weixinAPP_ID, false);
        api.registerApp(CommonParam.weixinAPP_ID);
        api.setEventHandler(this);
    }

    /** Shares the page to a chat; false when WeChat can't take the request. */
    public boolean sendAPageToFriend(String title, String text, String url, Bitmap thumb,
            HYHYShare.HYHYShareCallBack callBack) {
        return sendAPage(title, text, url, thumb, SendMessageToWX.Req.WXSceneSession, callBack);
    }

    /** Shares the page to Moments; false when WeChat can't take the request. */
    public boolean sendAPageToFriends(String title, String text, String url, Bitmap thumb,
            HYHYShare.HYHYShareCallBack callBack) {
        return sendAPage(title, text, url, thumb, SendMessageToWX.Req.WXSceneTimeline, callBack);
    }

    private boolean sendAPage(String title, String text, String url, Bitmap thumb, int scene,
            HYHYShare.HYHYShareCallBack callBack) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = page;
        message.title = title;
        message.description = text;
        if (thumb != null) {
            message.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond clock keeps the transactions of successive shares apart.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        // Saved before sendReq, so an answer that comes back at once still finds it; if sendReq
        // returns false the callback stays saved until the next answer or share.
        pending = callBack;
        return api.sendReq(req);
    }

    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp resp) {
        HYHYShare.HYHYShareCallBack callBack = pending;
        // Cleared before the call, so each answer reaches a callback at most once.
        pending = null;
        if (callBack != null) {
            // Negating turns the SDK's negative error codes into positive ones and leaves ERR_OK
            // at 0.
            callBack.onComplete(resp.errCode == BaseResp.ErrCode.ERR_OK, -resp.errCode);
        }
    }
}
