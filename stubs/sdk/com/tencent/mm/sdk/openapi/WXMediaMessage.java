// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a message with its title,
// description, thumbnail and content.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class WXMediaMessage {

    /** The content of a message; checkArgs says whether WeChat can send it. */
    public interface IMediaObject {
        boolean checkArgs();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes PNG at full quality; the WeChat SDK writes JPEG at quality 85 and logs a failure
        // instead of throwing it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }
}
