// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): WeChat asking the app for content.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {

    public static class Req extends BaseReq {
        /** The request that WeChat put into the app's intent extras. */
        public Req(Bundle bundle) {
            transaction = bundle == null ? null : bundle.getString("transaction");
        }
    }
}
