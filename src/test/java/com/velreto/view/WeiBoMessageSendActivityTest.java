/*
 * Checks picture handling on the weibo post screen. A picture picked from the gallery shows in the
 * preview and is posted with the default text. A file that is not an image is ignored, and a post
 * with neither text nor picture is refused. open starts the screen through sendPostSinaWeibo from
 * a blank caller activity, with a callback that records success in sent. pick walks the
 * add-picture dialog to the gallery request and answers it with a URI.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.sina.weibo.SinaWeiboService;
import com.velreto.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WeiBoMessageSendActivityTest {
    /**
     * Set by the callback passed in open. It is a one-element array so that the lambda can write
     * to it.
     */
    private final boolean[] sent = new boolean[1];
    /**
     * The file lives in the app's cache directory, and each test writes its own content there
     * before picking it.
     */
    private final File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(),
            "beach.png");

    private WeiBoMessageSendActivity open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WeiBoMessageSendActivity.sendPostSinaWeibo(caller, "", null, (isok, code) -> sent[0] = isok);
        return Robolectric.buildActivity(WeiBoMessageSendActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private void writePicture() throws Exception {
        FileOutputStream out = new FileOutputStream(picture);
        // A 600 by 400 PNG gives the picked image a known size, and the second test checks its
        // width of 600.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Picks "本地图片" and answers the picker with the URI. */
    private static void pick(WeiBoMessageSendActivity send, Uri uri) {
        send.findViewById(R.id.add_picture).performClick();
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 is the local-picture choice, which starts an ACTION_GET_CONTENT request for a
        // result.
        shadowOf(choose).clickOnItem(0);
        Intent gallery = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void postsAPictureChosenFromTheGallery() throws Exception {
        WeiBoMessageSendActivity send = open();
        writePicture();
        pick(send, Uri.fromFile(picture));
        assertEquals(View.VISIBLE, send.findViewById(R.id.image).getVisibility());

        send.findViewById(R.id.submit).performClick();
        // The first submit only goes through authorization, shown by its toast; the second submit
        // is the one that posts.
        TestSupport.waitFor(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));
        send.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> sent[0]);
        SinaWeiboService.Post post = SinaWeiboService.posts.get(SinaWeiboService.posts.size() - 1);
        assertEquals("分享图片", post.text);
        // With the text left empty, the post carries the default text and the picture's bytes.
        assertTrue(post.picture.length > 0);
    }

    @Test
    public void aFileThatIsNoPictureIsNotTakenAndTheGalleryGivesTheFile() throws Exception {
        WeiBoMessageSendActivity send = open();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone: no picture, no bitmap
        Files.write(picture.toPath(), "no picture".getBytes());
        pick(send, Uri.fromFile(picture));
        assertEquals(View.GONE, send.findViewById(R.id.image).getVisibility());
        send.findViewById(R.id.submit).performClick();
        // Without a picture or any text, submit is refused with a toast before anything is posted.
        assertEquals("请输入想说的内容~", ShadowToast.getTextOfLatestToast());

        writePicture();
        // TestSupport.Gallery.pick supplies the URI form a gallery returns for the file, and the
        // preview width of 600 shows that the screen read the picture through it.
        pick(send, TestSupport.Gallery.pick(picture));
        ImageView image = (ImageView) send.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
