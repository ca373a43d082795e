// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi) and, behind it, the WeChat app,
// which can't be had here. Sharing is not rebuilt: the stand-in checks a request as the SDK does,
// keeps what it was asked to send in `sent`, and answers on the main thread, as a user who sends
// it would, to the handler that the app set.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    /** Every request WeChat took, oldest first. */
    public static final List<SendMessageToWX.Req> sent =
            Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

    /**
     * This stub ignores context, checkSignature and appId, so sendReq fails until registerApp is
     * called; the real SDK uses the context to reach WeChat and, with checkSignature true,
     * verifies WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    private static class StandInApi implements IWXAPI {
        private String appId;
        private IWXAPIEventHandler handler;

        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null && appId.length() > 0;
        }

        public boolean sendReq(BaseReq req) {
            if (appId == null || !(req instanceof SendMessageToWX.Req)) {
                return false;
            }
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            if (send.message == null || send.message.mediaObject == null
                    || !send.message.mediaObject.checkArgs()) {
                return false;
            }
            sent.add(send);
            final SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.transaction = send.transaction;
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            final IWXAPIEventHandler to = handler;
            if (to != null) {
                new Handler(Looper.getMainLooper()).post(() -> to.onResp(resp));
            }
            return true;
        }

        public void setEventHandler(IWXAPIEventHandler handler) {
            this.handler = handler;
        }
    }
}
