/*
 * Signs the user in through UserManager once both fields are filled, or sends them to
 * RegisterActivity and treats a stored uid on return as a sign-in. Both paths end in signedIn. It
 * returns RESULT_OK with the caller's own extras, starts CometService, may forward to the post
 * editor, and then closes the screen.
 */
package com.velreto.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velreto.comet.CometService;
import com.velreto.service.UserManager;
import com.velreto.view.base.NightModeActivity;

/**
 * Sign-in: user name and password, checked by the server, or a new account through
 * RegisterActivity. A caller that started it for a result gets RESULT_OK with its own extras
 * (type, jsmethod, ...) handed back; the type "newSubject" goes on to write the new thread.
 */
public class LoginActivity extends NightModeActivity {
    /**
     * Request code that lets onActivityResult recognise the registration screen's return.
     */
    private static final int REQ_REGISTER = 1;
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userName = (EditText) findViewById(R.id.editText_userName);
        password = (EditText) findViewById(R.id.editText_pwd);
        findViewById(R.id.submitbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.registerbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The caller's "type" is passed on to the registration screen unchanged.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class)
                        .putExtra("type", getIntent().getStringExtra("type")), REQ_REGISTER);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration signs the new user in.
        if (requestCode == REQ_REGISTER
                && UserManager.sharedUserManager(this).getUid() != null) {
            // Any result code counts here; only whether a uid is now stored decides.
            signedIn();
        }
    }

    private void login() {
        // The name is trimmed, but the password is taken exactly as typed, so spaces in it count.
        String name = userName.getText().toString().trim();
        String pwd = password.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.login_empty_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, R.string.login_empty_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays up until the callback, which dismisses it first on both outcomes.
        mProgressDialog.show();
        UserManager.sharedUserManager(this).login(name, pwd,
                new UserManager.UserManagerCallBack() {
                    public void onComplete(boolean isSuccess, String errMsg) {
                        mProgressDialog.dismiss();
                        if (!isSuccess) {
                            // On failure the screen stays open with the fields intact and shows
                            // the server's message.
                            Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        signedIn();
                    }
                });
    }

    private void signedIn() {
        Intent data = new Intent();
        if (getIntent().getExtras() != null) {
            // Copying every original extra hands the caller back what it sent, such as jsmethod.
            data.putExtras(getIntent().getExtras());
        }
        // The result is set before finish, so the caller receives RESULT_OK even when this screen
        // also starts another one.
        setResult(RESULT_OK, data);
        CometService.startService(this);
        // BBSListActivity asks to sign in before a new thread; its fid and fname go on to it.
        if ("newSubject".equals(getIntent().getStringExtra("type"))) {
            // new Intent(data) copies all those extras, fid and fname included, into the intent
            // for the post editor.
            startActivity(new Intent(data).setClassName(this,
                    "com.velreto.view.forum.BBSSendPostContentActivity"));
        }
        finish();
    }
}
