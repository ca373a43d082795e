// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands a request to WeChat; false when WeChat can't take it. */
    boolean sendReq(BaseReq req);

    /**
     * Stand-in only: where the real WeChat answers through the app's WXEntryActivity, the
     * stand-in hands its answer to this handler.
     */
    void setEventHandler(IWXAPIEventHandler handler);
}
