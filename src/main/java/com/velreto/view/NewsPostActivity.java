/*
 * Collects a title and text and checks both. It adds the author fields only when a uid came with
 * the intent, then posts to DataService.sendNewsPost on a background task. A failed answer shows
 * an error toast and keeps the form. A successful one shows a thank-you toast, sets RESULT_OK and
 * closes the screen.
 */
package com.velreto.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.service.DataService;
import com.velreto.view.base.NightModeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Submitting news (投稿): a title and a text, sent to the channel "typeid" as the user given by
 * "uid" and "uname", or anonymously without them. RESULT_OK once the server took it.
 */
public class NewsPostActivity extends NightModeActivity {
    private EditText title;
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before any content is set, so it comes before super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_post);
        ((TextView) findViewById(R.id.tvItemTitle)).setText("投稿");
        title = (EditText) findViewById(R.id.news_post_title);
        content = (EditText) findViewById(R.id.news_post_content);
        // An empty or missing uname shows the anonymous label instead of an author name.
        String uname = getIntent().getStringExtra("uname");
        ((TextView) findViewById(R.id.news_post_author))
                .setText(TextUtils.isEmpty(uname) ? "匿名投稿" : "投稿人：" + uname);
    }

    /** The submit button. */
    public void onSubmitClick(View view) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("typeid", getIntent().getStringExtra("typeid"));
        params.put("title", title.getText().toString().trim());
        params.put("content", content.getText().toString().trim());
        // Both fields are checked after trimming, so text made only of spaces counts as empty.
        if (params.get("title").length() == 0) {
            Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show();
            return;
        }
        if (params.get("content").length() == 0) {
            Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = getIntent().getStringExtra("uid");
        // The author fields go in as a pair and only with a non-empty uid; otherwise the post
        // carries neither.
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
            params.put("uname", getIntent().getStringExtra("uname"));
        }
        mProgressDialog.show();
        new AsyncTask<Map<String, String>, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Map<String, String>... maps) {
                // The network call runs off the main thread; the map built above arrives as the
                // task's single argument.
                return DataService.sendNewsPost(maps[0]);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The dialog is dismissed before either outcome, so it never outlives the request.
                mProgressDialog.dismiss();
                if (!ok) {
                    Toast.makeText(NewsPostActivity.this, "投稿失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(NewsPostActivity.this, "投稿成功，感谢您的支持！",
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        }.execute(params);
    }
}
