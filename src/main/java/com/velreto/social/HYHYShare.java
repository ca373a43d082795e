/*
 * Declares the share call that every text target implements and builds the wrapper for each
 * service. The Tencent Weibo target is an anonymous HYHYShare that posts the text at once. WeChat
 * and Sina Weibo return their own classes, whose page and picture sharing do not fit this
 * single-text call.
 */
package com.velreto.social;

import android.content.Context;
import android.widget.Toast;

import com.tencent.weibo.TencentWeiboService;
import com.velreto.social.sinawb.HYHYSinaWeibo;
import com.velreto.social.weixin.HYHYWeixin;

/**
 * A share target that takes a text, and the factories of the app's share wrappers: WeChat, Sina
 * Weibo and Tencent Weibo.
 */
public abstract class HYHYShare {

    /** The result of a share or a sign-in: whether it went through, and the target's code. */
    public interface HYHYShareCallBack {
        void onComplete(boolean isok, int CODE);
    }

    /** Shares the text; the callback, when there is one, gets the result, else a toast shows it. */
    public abstract void share(Context context, String text, HYHYShareCallBack callBack);

    public static HYHYShare createShareTencentWBFactory() {
        return new HYHYShare() {
            @Override
            public void share(Context context, String text, HYHYShareCallBack callBack) {
                // The post runs on the calling thread, and its service code is handed to the
                // callback unchanged as CODE.
                int code = TencentWeiboService.add(text);
                if (callBack != null) {
                    callBack.onComplete(code == TencentWeiboService.OK, code);
                } else {
                    // Without a callback a toast reports the result, so this path must run on a
                    // thread with a looper.
                    Toast.makeText(context, code == TencentWeiboService.OK ? "分享成功" : "分享失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public static HYHYWeixin createShareWeiXinFactory(Context context) {
        return new HYHYWeixin(context);
    }

    public static HYHYSinaWeibo createShareSinaWBFactory(Context context) {
        return new HYHYSinaWeibo(context);
    }
}
