/*
 * Tests the new-thread editor. It checks the validation toasts, a picture from local storage and
 * one from the camera (each through the filter screen), a face, posting, and a draft whose face
 * returns as an image. Helpers write a small PNG, open the source dialog from the grid's last
 * cell, run the filter screen and feed its result back, read a file whole, and pick the third
 * face. The first test checks the server rule's store and downloads each attachment, then expects
 * the new thread at the top of the list.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.velreto.TestSupport;
import com.velreto.dto.BBSSectionDataDto;
import com.velreto.service.UserManager;
import com.velreto.util.NetUtil;
import com.velreto.view.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BBSSendPostContentActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /**
     * Creates parent folders first, so a camera output path in a missing folder also works. It
     * writes a 60 by 40 solid-colour PNG at quality 100.
     */
    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 40));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Taps the grid's add cell and picks "相机" (0) or "本地" (1). */
    private static ShadowActivity.IntentForResult pickSource(Activity editor, int which) {
        GridView grid = (GridView) editor.findViewById(R.id.addpic);
        // The last adapter position is the add cell. A freshly built view is clicked, so the cell
        // need not be on screen.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid)
                .findViewById(R.id.item).performClick();
        // Item 0 is the camera and 1 the local gallery. The result is the intent the editor then
        // started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    /** The filter step: black and white, then OK; its result goes back to the editor. */
    static String filter(Activity editor) {
        // Takes the filter request the editor just started, so the editor must already have
        // started it.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        ArtFilterActivity art = Robolectric.buildActivity(ArtFilterActivity.class, started.intent)
                .setup().get();
        art.findViewById(R.id.art_filter_gray).performClick();
        art.findViewById(R.id.art_filter_ok).performClick();
        // The filter screen must report success before its result is handed to the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(art).getResultCode());
        // The result comes with no data intent, so the editor has to rely on what it put in the
        // request.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Returns the request's filepath extra, the file later compared byte for byte with what
        // the server serves.
        return started.intent.getStringExtra("filepath");
    }

    private static byte[] readAll(File file) throws Exception {
        // The array is sized from the file's length, and readFully throws if the file ends sooner.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(data);
        in.close();
        return data;
    }

    /** Opens the face picker and picks the third face, {:smiley_3:}. */
    static void pickFace(Activity editor) {
        editor.findViewById(R.id.addface_btn).performClick();
        GridView faces = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.face_gridview);
        // Position 2 is the third face; a fresh view is built for the click.
        View face = faces.getAdapter().getView(2, null, faces);
        faces.performItemClick(face, 2, 0);
    }

    @Test
    public void postsAThreadWithTwoPicturesAndAFaceThatComesFirstInTheList() throws Exception {
        final boolean[] signedIn = new boolean[1];
        // Signing in before the list opens makes the post button start the editor instead of
        // sign-in.
        UserManager.sharedUserManager(org.robolectric.RuntimeEnvironment.getApplication())
                .login("海边的风", "sea123", (ok, msg) -> signedIn[0] = ok);
        TestSupport.waitFor(() -> signedIn[0]);
        ActivityController<BBSListActivity> forumController =
                Robolectric.buildActivity(BBSListActivity.class).setup();
        BBSListActivity forum = forumController.get();
        final ListView list = (ListView) forum.findViewById(R.id.pullListView_forum_list);
        TestSupport.waitFor(() -> list.getCount() == 12);
        forum.findViewById(R.id.bbs_sendpost).performClick();
        Intent compose = shadowOf(forum).getNextStartedActivityForResult().intent;
        // The list stays paused while the editor is in front and is resumed at the end, after
        // which it must show the new thread first.
        forumController.pause();
        final BBSSendPostContentActivity editor = Robolectric.buildActivity(
                BBSSendPostContentActivity.class, compose).setup().get();

        // The title is checked before the content, so an empty form reports the missing title.
        editor.findViewById(R.id.submit).performClick();
        assertEquals("亲，要写个标题哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.editText_postTitle)).setText("金沙滩的日落时间");
        editor.findViewById(R.id.submit).performClick();
        assertEquals("亲，还没有写帖子内容哦~", ShadowToast.getTextOfLatestToast());

        File picked = new File(editor.getCacheDir(), "picked.png");
        writePicture(picked);
        // The gallery answer carries the picked file's URI as its data.
        ShadowActivity.IntentForResult gallery = pickSource(editor, 1);
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // Slot 0 holds the filtered gallery picture; slot 1 is filled after the camera round.
        String[] pictures = { filter(editor), null };
        ShadowActivity.IntentForResult camera = pickSource(editor, 0);
        // Simulates the camera: a picture is written at the EXTRA_OUTPUT path the editor asked
        // for, then success is returned with no data.
        writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath()));
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
        pictures[1] = filter(editor);
        GridView grid = (GridView) editor.findViewById(R.id.addpic);
        // Three cells: two pictures and the add cell.
        TestSupport.waitFor(() -> grid.getChildCount() == 3);
        // a long press on a picture asks to delete it and opens no preview
        assertNull(BBSReSendPostContentActivityTest.longPress(editor,
                grid.getChildAt(0).findViewById(R.id.item)));
        // The negative button keeps the picture, so both pictures are posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();

        ((EditText) editor.findViewById(R.id.editText_postcontent)).setText("冬天五点左右，记得早点去");
        pickFace(editor);
        editor.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(editor::isFinishing);

        JSONArray posts = server.store.getJSONArray("posts");
        JSONObject post = posts.getJSONObject(posts.length() - 1);
        assertTrue(post.getString("message").contains("{:smiley_3:}"));
        // the two pictures, as the editor compressed them, are served with the post
        JSONArray attachments = server.store.getJSONArray("attachments");
        // Seven attachments with the new ones at 5 and 6 means the store held five before, and the
        // pictures come in pick order.
        assertEquals(7, attachments.length());
        for (int i = 0; i < 2; i++) {
            String aid = attachments.getJSONObject(5 + i).getString("aid");
            assertArrayEquals(readAll(new File(pictures[i])), NetUtil.getBytes(
                    "http://bbs.forum.example/data/attachment/forum/" + aid + ".png"));
        }

        // After resume the new thread must be at position 1, just below the header.
        forumController.resume();
        TestSupport.waitFor(() -> "金沙滩的日落时间".equals(((BBSSectionDataDto) list.getAdapter()
                .getView(1, null, list).getTag()).getSubject()));
    }

    @Test
    public void aDraftWithAFaceComesBack() throws Exception {
        // Both editors are built from this one intent, so the second opens for the same forum.
        Intent compose = new Intent().putExtra("fid", "42").putExtra("fname", "烟台论坛");
        BBSSendPostContentActivity editor = Robolectric.buildActivity(
                BBSSendPostContentActivity.class, compose).setup().get();
        ((EditText) editor.findViewById(R.id.editText_postTitle)).setText("草稿的标题");
        EditText content = (EditText) editor.findViewById(R.id.editText_postcontent);
        content.setText("还没写完");
        // Putting the cursor at the end makes the face land after the text.
        content.setSelection(content.length());
        pickFace(editor);
        String draft = content.getText().toString();
        assertEquals("还没写完{:smiley_3:}", draft);
        // Finishing with unsent content leaves a draft behind.
        editor.finish();

        editor = Robolectric.buildActivity(BBSSendPostContentActivity.class, compose).setup().get();
        // On opening, the editor offers the draft in a dialog; the positive button takes it.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !offer.isShowing());
        assertEquals("草稿的标题", ((EditText) editor.findViewById(R.id.editText_postTitle))
                .getText().toString());
        Spanned restored = ((EditText) editor.findViewById(R.id.editText_postcontent)).getText();
        assertEquals(draft, restored.toString());
        // Restoring turns the face code back into one image span covering exactly the code: it
        // starts at 4, after the four characters of text, and ends at the draft's end.
        ImageSpan[] faces = restored.getSpans(0, restored.length(), ImageSpan.class);
        assertEquals(1, faces.length);
        assertEquals(4, restored.getSpanStart(faces[0]));
        assertEquals(draft.length(), restored.getSpanEnd(faces[0]));
    }
}
