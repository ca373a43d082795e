/*
 * Gives share screens three routes: a WeChat chat, WeChat Moments and Sina Weibo. Each route hands
 * a callback to the sharing library. A successful callback goes straight to the subclass's
 * abstract hook. A failed callback posts its code to one of three main-thread handlers, and each
 * handler maps the code to a fixed toast text. The WeChat routes also treat a false return from
 * the send call as a separate failure. hyhyWeixin is created in onCreate, so it is null until
 * onCreate has run and no share may start before then.
 */
package com.velreto.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velreto.social.HYHYShare;
import com.velreto.social.weixin.HYHYWeixin;
import com.velreto.view.R;
import com.velreto.view.WeiBoMessageSendActivity;

/**
 * Base of the screens that share an item to WeChat (a chat or Moments) or Sina Weibo; the
 * subclasses get the success callbacks, failures become toasts here.
 */
public abstract class BaseShareActivity extends NightModeActivity {
    /**
     * Null until onCreate runs.
     */
    protected HYHYWeixin hyhyWeixin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any share call, because both WeChat share methods dereference
        // hyhyWeixin. Subclasses therefore call super.onCreate first.
        hyhyWeixin = HYHYShare.createShareWeiXinFactory(this);
    }

    /**
     * These three are called only on success. Failures become toasts through the handlers below.
     */
    protected abstract void completeWeixinSuccess(boolean isok, int code);

    /**
     * Like the two hooks beside it, this hook receives isok only as true, because every shown
     * caller checks isok first. code is whatever the callback reported.
     */
    protected abstract void completeWeixinFriendsSuccess(boolean isok, int code);

    protected abstract void completeSinaWeiBoSuccess(boolean isok, int code);

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. A failure reported from any thread is therefore toasted on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    protected final Handler sinaweiboHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errorInfo;
            // msg.what is the callback's CODE. Codes 11, 12, 14, 16 and 17 and any unlisted code,
            // for example 13, all get the default text. Only 10 and 15 get texts of their own.
            switch (msg.what) {
                case 10:
                    errorInfo = "发送成功";
                    break;
                case 11:
                    errorInfo = "发送失败";
                    break;
                case 12:
                    errorInfo = "发送失败";
                    break;
                case 14:
                    errorInfo = "发送失败";
                    break;
                case 15:
                    errorInfo = "取消操作";
                    break;
                case 16:
                    errorInfo = "发送失败";
                    break;
                case 17:
                    errorInfo = "发送失败";
                    break;
                default:
                    errorInfo = "发送失败";
                    break;
            }
            Toast.makeText(getApplicationContext(), errorInfo,
                    Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressLint("HandlerLeak")
    protected final Handler weixinInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errorInfo;
            // Codes 1 and 2 share one text, and codes 3 and 4 share another. Any other code, such
            // as 5 or -1, falls to a default that differs from the Weibo handler's default.
            switch (msg.what) {
                case 0:
                    errorInfo = "发送成功";
                    break;
                case 1:
                    errorInfo = "发送失败";
                    break;
                case 2:
                    errorInfo = "发送失败";
                    break;
                case 3:
                    errorInfo = "请升级至最新版本微信";
                    break;
                case 4:
                    errorInfo = "请升级至最新版本微信";
                    break;
                default:
                    errorInfo = "未知错误";
                    break;
            }
            Toast.makeText(getApplicationContext(), errorInfo,
                    Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressLint("HandlerLeak")
    protected final Handler noWeixinInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errorInfo;
            // msg.what is ignored, so every message shows this same text. The shown callers always
            // send 0.
            errorInfo = "请升级至最新版本微信！";
            Toast.makeText(getApplicationContext(), errorInfo,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sends a page made of title, text, url and thumbnail to a WeChat chat. context is used only
     * to reach the fallback icon's resources.
     */
    protected void shareToWeixin(Context context, String text, String url,
                                 String title, Bitmap bitmap) {
        // A null bitmap is replaced by R.drawable.weixinicon. If decoding throws, bitmap stays
        // null and is passed on as null.
        if (bitmap == null) {
            final Resources resources = context.getResources();
            try {
                bitmap = BitmapFactory
                        .decodeResource(resources, R.drawable.weixinicon);
            } catch (Exception e) {
            }
        }
        // There are two failure paths. A false result means the request was not sent. isok false
        // in the callback carries a code that weixinInfoHandler turns into text.
        final boolean result = hyhyWeixin.sendAPageToFriend(title, text, url,
                bitmap, new HYHYShare.HYHYShareCallBack() {

                    // Success reaches the subclass on whatever thread calls onComplete. Failure
                    // goes through the handler, so its toast is always shown on the main thread.
                    @Override
                    public void onComplete(boolean isok, int CODE) {
                        if (isok) {
                            completeWeixinSuccess(isok, CODE);
                        } else {
                            // sendEmptyMessage puts CODE into msg.what. For example, CODE 3
                            // becomes the upgrade text in weixinInfoHandler.
                            weixinInfoHandler.sendEmptyMessage(CODE);
                        }
                    }

                });
        // A false return shows the fixed text of noWeixinInfoHandler, whatever the reason was.
        if (!result) {
            noWeixinInfoHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends the same kind of page to WeChat Moments. It has the same null-bitmap fallback as
     * shareToWeixin.
     */
    protected void shareToWeixinFriends(Context context, String text,
                                        String url, String title, Bitmap bitmap) {
        if (bitmap == null) {
            final Resources resources = context.getResources();
            try {
                bitmap = BitmapFactory
                        .decodeResource(resources, R.drawable.weixinicon);
            } catch (Exception e) {
            }
        }
        // Same flow as shareToWeixin, but through sendAPageToFriends and
        // completeWeixinFriendsSuccess.
        final boolean result = hyhyWeixin.sendAPageToFriends(title, text,
                url, bitmap, new HYHYShare.HYHYShareCallBack() {

                    @Override
                    public void onComplete(boolean isok, int CODE) {
                        if (isok) {
                            completeWeixinFriendsSuccess(isok, CODE);
                        } else {
                            weixinInfoHandler.sendEmptyMessage(CODE);
                        }
                    }

                });
        if (!result) {
            noWeixinInfoHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Unlike the WeChat routes, this route takes no context and applies no fallback image. The
     * text and picture bytes are passed on exactly as given.
     */
    protected void shareToSinaWeiBo(String weibosendText, byte[] picByte) {
        // Nothing is returned here; every outcome arrives through the callback, and failure codes
        // go to sinaweiboHandler.
        WeiBoMessageSendActivity.sendPostSinaWeibo(BaseShareActivity.this,
                weibosendText, picByte, new HYHYShare.HYHYShareCallBack() {

                    @Override
                    public void onComplete(boolean isok, int CODE) {
                        if (isok) {
                            completeSinaWeiBoSuccess(isok, CODE);
                        } else {
                            // CODE becomes msg.what for sinaweiboHandler's mapping.
                            sinaweiboHandler.sendEmptyMessage(CODE);
                        }
                    }

                });
    }
}
