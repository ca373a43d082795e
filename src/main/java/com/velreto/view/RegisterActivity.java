/*
 * Runs the account registration screen: it checks the name and password fields, registers through
 * UserManager, and lets the user add an avatar from the camera or the gallery. The UserManager
 * callback turns the outcome into messages for uihandler. On success, uihandler starts a credits
 * request on an AsyncTask, uploads the avatar on a worker thread and then leaves the screen. The
 * field faceIconFilePath is shared across these steps. It holds the storage directory, and after a
 * successful pick it holds the scaled avatar file, which onActivityResult writes and
 * uploadFaceIcon reads. mProgressDialog is inherited; it is shown on submit and dismissed on
 * failure or after the upload result.
 */
package com.velreto.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.CreditsDto;
import com.velreto.service.CreditsService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.UserManager;
import com.velreto.util.HttpQuery;
import com.velreto.util.MACUtil;
import com.velreto.util.NetUtil;
import com.velreto.view.base.NightModeActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends NightModeActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the camera result
     * from the gallery result by them.
     */
    private static final int PHOTOHRAPH = 1;// 拍照
    private static final int LOCAL_IMAGE = 2;// 本地图库

    private EditText editTextuserName;
    private EditText editTextPwd;
    private EditText editTextConfimPwd;
    private EditText editTextInvite;
    private ImageView imageView_FaceIcon;
    private TextView textView_faceNotify;

    private ImageView userName;
    private ImageView pwd;
    private ImageView confimPwd;
    private ImageView invite;

    private Button submit;

    private View title;
    private TextView titleName;
    private ImageView titleIcon;
    private boolean bind;

    /**
     * Starts empty. onCreate and the avatar click set it to the storage directory with a trailing
     * slash, and an avatar pick appends a timestamped file name.
     */
    private String faceIconFilePath = "";

    /**
     * Maps numeric result codes in msg.what to toast text. Codes -1, 0 and 102 share one text, and
     * any code not listed gets the generic unknown-error text.
     */
    private Handler bindResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text;
            switch (msg.what) {
            case -1:
                text = "登录失败，请尝试手动登陆";
                break;
            case 0:
                text = "登录失败，请尝试手动登陆";
                break;
            case 1:
                text = "登陆成功";
                break;
            case 101:
                text = "用户名包含敏感字符";
                break;
            case 102:
                text = "登录失败，请尝试手动登陆";
                break;
            case 103:
                text = "用户名已存在";
                break;
            case 104:
                text = "Email 地址无效";
                break;
            case 105:
                text = "抱歉，Email 包含不可使用的邮箱域名";
                break;
            case 106:
                text = "该 Email 地址已被注册";
                break;
            case 107:
                text = "抱歉，您输入的用户名小于 3 个字符，请输入一个较长的用户名";
                break;

            case 108:
                text = "抱歉，您的用户名超过 15 个字符，请输入一个较短的用户名";
                break;

            case 109:
                text = "抱歉，密码空或包含非法字符";
                break;

            case 110:
                text = "抱歉，用户ID已被占用";
                break;

            case 201:
                text = "登录失败";
                break;

            case 301:
                text = "重复签到";
                break;

            case 900:
                text = "未定义操作";
                break;

            default:
                text = "未知错误";
                break;
            }

            Toast.makeText(RegisterActivity.this, text, 1000)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        textView_faceNotify = (TextView) findViewById(R.id.textView_faceNotfiy);
        editTextuserName = (EditText) findViewById(R.id.editText_userName);
        editTextPwd = (EditText) findViewById(R.id.editText_pwd);
        editTextConfimPwd = (EditText) findViewById(R.id.editText_confirmPwd);
        editTextInvite = (EditText) findViewById(R.id.editText_invite);

        userName = (ImageView) findViewById(R.id.userName_faceIcon);
        pwd = (ImageView) findViewById(R.id.pwd_faceIcon);
        confimPwd = (ImageView) findViewById(R.id.confirmPwd_faceIcon);
        invite = (ImageView) findViewById(R.id.invite_faceIcon);

        title = findViewById(R.id.include_title);
        titleName = (TextView) title.findViewById(R.id.tvItemTitle);
        titleName.setText("注册账号");

        // titleIcon
        titleIcon = (ImageView) title.findViewById(R.id.imageView_icon);
        titleIcon.setVisibility(android.view.View.GONE);

        imageView_FaceIcon = (ImageView) findViewById(R.id.imageView_faceIcon);

        submit = (Button) findViewById(R.id.submitbutton);

        getIntent().getStringExtra("bind");
        addListener();

        // File.mkdir creates only the last level, so this relies on the external storage root
        // existing. When storage is not mounted, the path stays empty.
        if (this.isExternalStorageWriteable()) {
            faceIconFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/zaitianjin/";
            File fileDir = new File(faceIconFilePath);

            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
        }
        
        DataAnalysis.onEvent(this, "33register");
    }

    /**
     * Installs the listeners. Each input swaps its icon between a highlighted and a default
     * drawable as it gains or loses focus, the submit button validates and registers, and the
     * avatar image opens a source chooser.
     */
    public void addListener() {
        editTextuserName
                .setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            userName.setImageResource(R.drawable.reg_user);
                        } else {
                            userName.setImageResource(R.drawable.reg_user_default);
                        }
                    }
                });

        editTextPwd.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwd.setImageResource(R.drawable.reg_pass);
                } else {
                    pwd.setImageResource(R.drawable.reg_pass_default);
                }
            }
        });

        editTextConfimPwd
                .setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            confimPwd.setImageResource(R.drawable.reg_pass);
                        } else {
                            confimPwd
                                    .setImageResource(R.drawable.reg_pass_default);
                        }
                    }
                });

        editTextInvite.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    invite.setImageResource(R.drawable.reg_invitecode);
                } else {
                    invite.setImageResource(R.drawable.reg_invitecode_default);
                }
            }
        });

        // 注册
        submit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is reported. Emptiness is tested
                // on trimmed text, but length counts untrimmed text and accepts 2 through 15
                // characters.
                if (editTextuserName.getText().toString().trim().equals("")) {

                    Toast.makeText(getApplicationContext(), "用户名不能为空",
                            Toast.LENGTH_SHORT).show();
                    editTextuserName.setFocusable(true);
                } else if (editTextPwd.getText().toString().trim().equals("")
                        || editTextConfimPwd.getText().toString().trim().equals("")) {

                    Toast.makeText(getApplicationContext(), "密码不能为空",
                            Toast.LENGTH_SHORT).show();
                    editTextuserName.setFocusable(true);
                } else if (editTextuserName.getText().toString().length() < 2
                        || editTextuserName.getText().toString().length() > 15) {

                   
                    Toast.makeText(getApplicationContext(), "用户名长度为2--15位",
                            Toast.LENGTH_SHORT).show();
                    editTextuserName.setFocusable(true);
                } else if (!editTextPwd
                        .getText()
                        .toString()
                        .equals(editTextConfimPwd.getText().toString())) {
                  
                    Toast.makeText(getApplicationContext(), "请核对密码，2次密码不相同",
                            Toast.LENGTH_SHORT).show();

                    editTextPwd.setFocusable(true);
                } else {
                    // The dialog is shown only if it is not already visible. It is closed in the
                    // failure callback, in uihandler for what 1 and 2, or in showMsg after an
                    // avatar upload.
                    if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    UserManager.UserManagerCallBack userManagerCallBack = new UserManager.UserManagerCallBack() {
                    	 
                        @Override
                        public void onComplete(boolean isSucess, String errMsg) {
                            // Success is not handled here directly; message 3 moves it onto
                            // uihandler, which does the credits request, the upload and the
                            // navigation.
                            if (isSucess) {                           
                                uihandler.obtainMessage(3).sendToTarget();
                            } else {
                                String msg = errMsg;
                                // A null or empty server message is replaced by a fixed failure
                                // text, so uihandler always has a string to show for message 2.
                                if (TextUtils.isEmpty(errMsg)) {
                                    msg = "注册失败";
                                }
                                uihandler.obtainMessage(2, msg).sendToTarget();

                                if (mProgressDialog != null
                                        && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }
                    };
                    // The invite code is not trimmed, so a field holding only spaces counts as a
                    // code and selects the overload that takes three fields.
                    String invCode = editTextInvite.getText().toString();
                    if (TextUtils.isEmpty(invCode)) {
                        UserManager
                                .sharedUserManager(getApplicationContext())
                                .userRegister(
                                        editTextuserName.getText().toString(),
                                        editTextPwd.getText().toString(),
                                        userManagerCallBack);
                    } else {
                        UserManager
                                .sharedUserManager(getApplicationContext())
                                .userRegister(
                                        editTextuserName.getText().toString(),
                                        editTextPwd.getText().toString(),
                                        invCode,
                                        userManagerCallBack);
                    }

                }
            }
        });

        imageView_FaceIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Without mounted storage there is nowhere to write the scaled picture, so the
                // chooser is not shown at all.
                if (!isExternalStorageWriteable()) {
                    Toast.makeText(RegisterActivity.this,
                            "内存卡已经移除，暂时无法使用头像上传功能",
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    faceIconFilePath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/zaitianjin/";
                    File fileDir = new File(faceIconFilePath);
                    if (!fileDir.exists()) {
                        fileDir.mkdir();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        RegisterActivity.this);
                builder.setTitle("选择头像来源");

                // Item 0 is the camera and item 1 is the gallery. The camera is preselected but
                // still has to be tapped to fire.
                builder.setSingleChoiceItems(
                        new String[] { "相机", "相册" }, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1) {
                                    // Cuts the path back to its directory, so a file name left by
                                    // an earlier pick is dropped. For example,
                                    // ".../zaitianjin/123TempFaceIcon.jpg" becomes
                                    // ".../zaitianjin/". The gallery result appends a fresh name
                                    // later in onActivityResult.
                                    faceIconFilePath = faceIconFilePath.substring(
                                            0, faceIconFilePath.lastIndexOf("/") + 1);
                                    Intent intent = new Intent();
                                    intent.setType("image/*");// 选择图片
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, LOCAL_IMAGE);
                                    dialog.dismiss();
                                } else {
                                    dialog.dismiss();
                                    faceIconFilePath = faceIconFilePath.substring(
                                            0, faceIconFilePath.lastIndexOf("/") + 1);
                                    // The camera path gets its full file name now, because the
                                    // camera app writes straight to this file and onActivityResult
                                    // reads the same path.
                                    faceIconFilePath = faceIconFilePath
                                            + System.currentTimeMillis()
                                            + "TempFaceIcon.jpg";
                                    getPicFromCamera(faceIconFilePath);
                                }
                            }
                        });

                builder.show();
            }
        });

    }

    /**
     * Shows the result of the registration credits request. When the server reports errorid 1 with
     * updatecredit set, a custom toast names the rule and adds only the non-zero coin and growth
     * amounts. For example, "5" and "0" yield the rule name plus a single "+5" part. Both amounts
     * must be numeric strings, because Integer.parseInt throws otherwise. Any other result falls
     * back to a plain success toast.
     */
    Handler sendCreditsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CreditsDto data = (CreditsDto) msg.obj;
            if (data.getErrorid() == 1 && data.isUpdatecredit()) {
                String infoDesc = data.getRulename() + "成功";

                if (Integer.parseInt(data.getExtcredits2()) != 0) {
                    infoDesc += "  金币增加   +" + data.getExtcredits2();
                }
                if (Integer.parseInt(data.getExtcredits4()) != 0) {
                    infoDesc += "  成长增加   +" + data.getExtcredits4();
                }

                LayoutInflater inflater = getLayoutInflater();

                View v = inflater.inflate(R.layout.credit_toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(v);
                TextView tv = (TextView) v.findViewById(R.id.TextViewInfo);
                tv.setText(infoDesc);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();

            } else {
                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT)
                        .show();

            }
        }

    };

    /**
     * Runs registration results on the main thread. The register callback posts only what 2, a
     * failure carrying text in obj, and what 3, a success. The branches for what 1 and for any
     * other value also lead away from the screen.
     */
    private final Handler uihandler = new Handler() {

        private static final int STATE = 1;

        @Override
        public void handleMessage(Message msg) {

            Log.i("uiHandler", "" + msg.what);
            if (msg.what == 1) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                Toast.makeText(RegisterActivity.this.getApplicationContext(),
                        "注册成功", Toast.LENGTH_SHORT).show();
                
                DataAnalysis.onEvent(RegisterActivity.this, "33registersucess");

                // Coming from the user center, this goes back to the main tabs with tab "4"
                // selected before the temporary avatar file is removed.
                if (getIntent().getStringExtra("type") != null
                        && getIntent().getStringExtra("type").equals(
                                "UserCenterActivity")) {
                    Intent intentBack = new Intent(RegisterActivity.this,
                            MainTabActivity.class);
                    intentBack.putExtra("selectTab", "4");
                    startActivity(intentBack);

                    finish();
                }
                // When no avatar was picked, faceIconFilePath is still the directory, and
                // File.delete removes it only if it is empty.
                File faceFile = new File(faceIconFilePath);
                if (faceFile.exists()) {
                    faceFile.delete();
                }
                finish();
            } else if (msg.what == 2) {
            	DataAnalysis.onEvent(RegisterActivity.this, "33registerfaild");
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(RegisterActivity.this, (String) msg.obj,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
            	DataAnalysis.onEvent(RegisterActivity.this, "33registersucess"); 
                // Both calls return at once, because their work runs on other threads. The upload
                // thread keeps running after finish(), and it reports through showMsg.
                sendCredits();
                uploadFaceIcon();

                // Callers marked as the wallet list or the user center return to MainTabActivity
                // with tab "4" selected. Every other caller simply finishes.
                if (getIntent().getStringExtra("type") != null
                        && getIntent().getStringExtra("type").equals(
                                "WalletListActivity")) {
                    Intent intentWallet = new Intent(RegisterActivity.this,
                            MainTabActivity.class);
                    intentWallet.putExtra("selectTab", "4");
                    startActivity(intentWallet);
                    finish();
                } else if (getIntent().getStringExtra("type") != null
                        && getIntent().getStringExtra("type").equals(
                                "UserCenterActivity")) {
                    Intent intentBack = new Intent(RegisterActivity.this,
                            MainTabActivity.class);
                    intentBack.putExtra("selectTab", "4");
                    startActivity(intentBack);
                    finish();
                } else {
                    finish();
                }
            } else {
            	DataAnalysis.onEvent(RegisterActivity.this, "33registersucess"); 
                Intent intentBack = new Intent(RegisterActivity.this,
                        MainTabActivity.class);
                intentBack.putExtra("selectTab", "4");

                startActivity(intentBack);
                finish();
            }

        }
    };

    /**
     * Works only when UserManager already has a uid, so it relies on registration having signed
     * the user in. Otherwise nothing is sent and no toast appears. The map carries the action, the
     * uid and the device MAC. The result goes to sendCreditsHandler with what left at 0.
     */
    public void sendCredits() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (UserManager.sharedUserManager(getApplicationContext())
                        .getUid() != null) {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("action", "register");
                    data.put("uid", UserManager.sharedUserManager(getApplicationContext())
                            .getUid());
                    data.put("mac",
                            MACUtil.getLocalMacAddress(getApplicationContext()));
                    CreditsDto cd = CreditsService.getInstance().sendCredits(
                            data);
                    Message msg = new Message();
                    msg.obj = cd;
                    sendCreditsHandler.sendMessage(msg);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        };
        asyncTask.execute((Void) null);
    }

    /**
     * Uploads the avatar picked for the new account, when there is one, and tells how it went.
     */
    private void uploadFaceIcon() {
        // isFile fails when no avatar was chosen, because the path is then only the directory, and
        // the upload is skipped.
        final File face = new File(faceIconFilePath);
        if (!face.isFile()) {
            return;
        }
        // The uid is read on the main thread when the URL is built, and the worker thread only
        // sends the file and reports the text through showMsg.
        final String url = NetUtil.resolve(HttpQuery.USER_URL + "?action=uploadavatar&uid="
                + UserManager.sharedUserManager(getApplicationContext()).getUid());
        new Thread() {
            public void run() {
                showMsg(uploadFile(url, face.getPath()));
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera branch does not check resultCode. It relies on the file existing at the path
        // given to the camera, so a cancelled capture leaves nothing to load.
        if (requestCode == PHOTOHRAPH) {
            File picture = new File(faceIconFilePath);
            if (picture.exists()) {

                Bitmap bitmap = null;
                // The full-size photo is decoded at reduced size and written back as PNG to the
                // same path, replacing the original file.
                bitmap = zoomBitmap(faceIconFilePath, 50, 50);

                if (bitmap != null) {
                    saveMyBitmap(faceIconFilePath, bitmap);
                    imageView_FaceIcon.setVisibility(android.view.View.VISIBLE);
                    imageView_FaceIcon.setImageBitmap(bitmap);
                    textView_faceNotify
                            .setVisibility(android.view.View.GONE);

                }
            }
        } else if (requestCode == LOCAL_IMAGE) {
            // The source path is the file path (DATA column) of the last row the cursor returns.
            String srcPath = "";
            if (data != null) {
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri,
                        new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                // Only the last row's value is kept. If the cursor has no rows, srcPath stays
                // empty and zoomBitmap returns null, so nothing is saved or shown.
                while (cursor.moveToNext()) {
                    srcPath = cursor.getString(0);
                }

                // Appends to the directory that the chooser restored, which gives a new
                // timestamped file for each gallery pick. The original gallery image is never
                // changed.
                faceIconFilePath = faceIconFilePath
                        + System.currentTimeMillis() + "TempImageIcon.jpg";

                Bitmap bitmap = null;

                bitmap = zoomBitmap(srcPath, 250, 250);

                if (bitmap != null) {
                    saveMyBitmap(faceIconFilePath, bitmap);

                    imageView_FaceIcon.setVisibility(android.view.View.VISIBLE);
                    imageView_FaceIcon.setImageBitmap(bitmap);
                    textView_faceNotify.setVisibility(android.view.View.GONE);
                }
            }
        }

    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. I/O errors are printed and the
     * method goes on instead of throwing; a file that cannot be opened is left as it is.
     */
    private void saveMyBitmap(String path, Bitmap bitmap) {
        File f = new File(path);
        try {
            f.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fOut == null) {
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes an image at reduced size. The first pass reads only the dimensions; the second
     * decodes with inSampleSize. Subsampling applies only when both integer ratios exceed 1. For
     * example, 4000x3000 against 250x250 gives ratios 16 and 12 and uses 16, while 600x200 gives 2
     * and 0 and decodes at full size. The result is null on any exception or when the file cannot
     * be decoded.
     */
    private Bitmap zoomBitmap(String srcPath, int width, int height) {
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, op);

            int wRatio = (int) Math.ceil(op.outWidth / width);
            int hRatio = (int) Math.ceil(op.outHeight / height);
            if (wRatio > 1 && hRatio > 1) {
                if (wRatio > hRatio) {
                    op.inSampleSize = wRatio;
                } else {
                    op.inSampleSize = hRatio;
                }
            }

            op.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(srcPath, op);
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image to this file instead of returning a
     * thumbnail. The caller passes the same path it stores in the field.
     */
    public void getPicFromCamera(String faceIconFilePath) {

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(faceIconFilePath)));// 指定图片存储位置
        startActivityForResult(intent, PHOTOHRAPH);
    }

    /**
     * MEDIA_MOUNTED is the only state that allows writing; a read-only mount gives false.
     */
    private boolean isExternalStorageWriteable() {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            // Something else
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }

    public void onReloaddata(android.view.View target) {

    }

    /**
     * Sends one file as a multipart/form-data POST and turns the first response line into a
     * message. It does network I/O and must not run on the main thread.
     */
    private String uploadFile(String hostURL, String srcPath) {
        String result;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary must match the value in the Content-Type header below, and the closing line
        // adds two hyphens after it.
        String boundary = "******";
        try {
            URL url = new URL(hostURL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            // Chunked streaming sends the body without a Content-Length, so the file size need not
            // be known in advance.
            httpURLConnection.setChunkedStreamingMode(128 * 1024);// 128K
            // 允许输入输出流
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            // 使用POST方法
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);

            httpURLConnection.setConnectTimeout(10000);

            DataOutputStream dos = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The form field is named Filedata. The filename is the last path segment, for example
            // "123TempImageIcon.jpg". The part has no Content-Type header, and the empty line
            // after it starts the raw bytes.
            dos.writeBytes("Content-Disposition: form-data; "
                    + "name=\"Filedata\"; filename=\""
                    + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\""
                    + lineEnd);
            dos.writeBytes(lineEnd);

            FileInputStream fis = new FileInputStream(srcPath);
            byte[] buffer = new byte[8192]; // 8k
            int count = 0;
            // 读取文件
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();

            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String ret = br.readLine();
            // A response of "1" means success and "-2" means failure. Any other first line gets
            // the format or size message. Any exception, including an empty response, gives the
            // plain failure text.
            if (ret.equals("1")) {
                result = "头像上传成功！";
            } else if (ret.equals("-2")) {
                result = "头像上传失败！";
            } else {
                result = "头像格式太小或者格式不正确！";
            }
            Log.i("s", result);
            is.close();

        } catch (Exception e) {
            result = "头像上传失败";
        }
        return result;
    }

    /**
     * Toasts and the dialog must be touched on the UI thread, so the result from the upload thread
     * is posted with runOnUiThread. This is also where the dialog from submit is dismissed after a
     * successful registration with an avatar.
     */
    private void showMsg(final String txt) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                Toast.makeText(RegisterActivity.this, txt, Toast.LENGTH_SHORT)
                        .show();

            }
        });
    }


}
