/*
 * Lets a user choose a new name and password. It checks locally that the name is present and that
 * the password is present and typed twice identically, and only then calls UserManager.modifyUser.
 * A progress dialog covers the request. Success closes the screen; failure shows the server's
 * message and keeps the form.
 */
package com.velreto.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.service.UserManager;
import com.velreto.view.base.NightModeActivity;

/**
 * A user registered by device (config "normaluser" not "true") chooses a real user name and
 * password.
 */
public class ModifyUserActivty extends NightModeActivity {
    private EditText userName;
    private EditText password;
    private EditText confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_user);
        ((TextView) findViewById(R.id.tvItemTitle)).setText(R.string.modify_user_title);
        userName = (EditText) findViewById(R.id.editText_userName);
        password = (EditText) findViewById(R.id.editText_pwd);
        confirm = (EditText) findViewById(R.id.editText_confirmPwd);
        findViewById(R.id.submitbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String name = userName.getText().toString().trim();
        String pwd = password.getText().toString();
        // The checks run in order and stop at the first problem, so only one message shows per
        // tap.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.login_empty_name, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, R.string.login_empty_password, Toast.LENGTH_SHORT).show();
        } else if (!pwd.equals(confirm.getText().toString())) {
            Toast.makeText(this, R.string.modify_user_mismatch, Toast.LENGTH_SHORT).show();
        } else {
            mProgressDialog.show();
            UserManager.sharedUserManager(this).modifyUser(name, pwd,
                    new UserManager.UserManagerCallBack() {
                        public void onComplete(boolean isSuccess, String errMsg) {
                            mProgressDialog.dismiss();
                            if (isSuccess) {
                                Toast.makeText(ModifyUserActivty.this, R.string.modify_user_done,
                                        Toast.LENGTH_SHORT).show();
                                // Only a successful change closes the screen; on failure the
                                // fields stay as typed so the user can retry.
                                finish();
                            } else {
                                Toast.makeText(ModifyUserActivty.this, errMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
