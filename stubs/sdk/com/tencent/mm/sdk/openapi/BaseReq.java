// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry
// serves: a request that the app hands to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
