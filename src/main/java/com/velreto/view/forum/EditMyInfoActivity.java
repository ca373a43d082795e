/*
 * Lets the user change their avatar and signature and sends both to the forum backend. onCreate
 * reads the UserInfoDto passed as extra "dto" and fills the views. Choosing an avatar starts the
 * camera or the gallery; onActivityResult then downsamples the image, writes it to filePath and
 * sets changeFlag, and it also receives the signature edited in EditUserSignActivity. submit
 * uploads on a background thread and posts the reply to EditHandler, which, when the avatar
 * changed, asks for credits on another thread whose result CredistsHandler shows as a toast.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.CreditsDto;
import com.velreto.dto.UserInfoDto;
import com.velreto.imageviewloader.BaseImageDownloader;
import com.velreto.service.BBSService;
import com.velreto.service.CreditsService;
import com.velreto.service.UserManager;
import com.velreto.util.ImageUtil;
import com.velreto.util.MACUtil;
import com.velreto.view.ModifyUserActivty;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class EditMyInfoActivity extends NightModeActivity {

	private Intent mIntent;
	private Handler mHandler;
	private Button btnSubmit;
	private TextView tvTitle;
	private LinearLayout llUploadAvatar;
	private LinearLayout llSign;
	private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvSign;
	private String sign;
	private File file;
	private static final int PHOTOHRAPH = 1; // 由摄像头拍摄
	private static final int LOCAL_IMAGE = 2;// 本地相册
	private static final int SET_SIGN = 3;// 修改签名
	/**
	 * First holds the image directory, then the full path of the captured or picked image; submit
	 * uploads this path when changeFlag is set.
	 */
	private String filePath;
	/**
	 * Set only after a new avatar image has been written to filePath; it decides whether submit
	 * sends a file and whether credits are requested.
	 */
	private boolean changeFlag = false;
	private UserInfoDto mUserInfo;

	/**
	 * Receives the CreditsDto from the credits request thread started by EditHandler.
	 */
	private Handler sendCreditsHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is built.
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		mHandler = new EditHandler();
		// The "dto" extra must be present; sign starts as the current signature, so submitting
		// without editing sends it unchanged.
		mUserInfo = (UserInfoDto) mIntent.getSerializableExtra("dto");
		sign = mUserInfo.getSign();
		sendCreditsHandler = new CredistsHandler();
		setContentView(R.layout.my_info_edit_activity);

		findView();
		// mkdir creates only the last folder, so this relies on the storage root existing.
		if (isExternalStorageWriteable()) {
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/zaitianjin/";
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} else {
			Toast.makeText(this, "内存卡已被移除，拍照和上传图片等功能暂不可用",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// A missing "normaluser" entry counts as a normal user, and the modify-user entry and its
		// mask are hidden; modifyuserinfo uses the inverse test.
		if (mDBService.getConfigItem("normaluser") == null
				|| mDBService.getConfigItem("normaluser").equals("true")) {
			findViewById(R.id.modifyuser).setVisibility(View.GONE);
			findViewById(R.id.masklayout).setVisibility(View.GONE);

		}
	}

	public void hiddenmask(View view) {
		findViewById(R.id.masklayout).setVisibility(View.GONE);
	}

	private void findView() {
		View title = findViewById(R.id.include_title);
		tvTitle = (TextView) title.findViewById(R.id.tvItemTitle);
		tvTitle.setText("编辑资料");
		btnSubmit = (Button) title.findViewById(R.id.submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		llUploadAvatar = (LinearLayout) findViewById(R.id.linearLayout_uploadAvatar);
		llUploadAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExternalStorageWriteable()) {
					filePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/zaitianjin/";
					file = new File(filePath);
					if (!file.exists()) {
						file.mkdir();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							EditMyInfoActivity.this);
					builder.setTitle("选择头像来源");
					builder.setSingleChoiceItems(new String[] { "相机", "相册" },
							0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 is the camera; any other choice opens the gallery.
									if (which == 0) {
										// 相机，拍摄后不需要从外部截取一部分。
										filePath = filePath
												.substring(
														0,
														filePath.lastIndexOf("/") + 1);
										// The camera gets a unique target such as
										// <dir>/<millis>TempImageIcon.jpg, which onActivityResult
										// reads back from filePath.
										filePath = filePath
												+ System.currentTimeMillis()
												+ "TempImageIcon.jpg";
										getPicFromCamera(filePath);
										dialog.dismiss();
									} else {
										// 相册，filePath只保留目录部分
										filePath = filePath
												.substring(
														0,
														filePath.lastIndexOf("/") + 1);
										// For the gallery, the file name is appended in
										// onActivityResult once an image is returned.
										Intent intent = new Intent();
										intent.setType("image/*");
										intent.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intent,
												LOCAL_IMAGE);
										dialog.dismiss();
									}
								}
							});
					builder.show();

				} else {
					Toast.makeText(EditMyInfoActivity.this, "内存卡已被移除，拍照和上传图片等功能暂不可用",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		llSign = (LinearLayout) findViewById(R.id.linearLayout_sign);
		llSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditMyInfoActivity.this,
						EditUserSignActivity.class);
				// A null sign becomes "" so the editor always receives a string extra.
				if (null == sign) {
					sign = "";
				}
				intent.putExtra("sign", sign);
				startActivityForResult(intent, SET_SIGN);
			}
		});

		tvName = (TextView) findViewById(R.id.textView_userName);
		tvSign = (TextView) findViewById(R.id.textView_sign);
		ivAvatar = (ImageView) findViewById(R.id.imageView_avatar);
		setBitmap(mUserInfo.getAvatar(), ivAvatar, this);
		tvName.setText(mUserInfo.getUserName());
		refreshUserSign();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// filePath is kept because the activity can be recreated while the camera runs, and
		// onActivityResult needs the path afterwards.
		outState.putString("filePath", filePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filePath = savedInstanceState.getString("filePath");
	}

	private void refreshUserSign() {
		String sign = mUserInfo.getSign();
		if (sign != null) {
			tvSign.setText(sign);
		} else {
			tvSign.setText("");
		}
	}

	public void modifyuserinfo(View view) {
		if (mDBService.getConfigItem("normaluser") != null
				&& !mDBService.getConfigItem("normaluser").equals("true")) {
			Intent it = new Intent(EditMyInfoActivity.this,
					ModifyUserActivty.class);
			startActivity(it);
			finish();
		}
	}

	/**
	 * Calls removePic for the url before downloading it, then rounds the delivered bitmap's
	 * corners by 8 px before showing it.
	 */
	public void setBitmap(final String url, final ImageView image,
			Context context) {
		// 网上地址
		imageDownloadLocation.removePic(url);

		imageDownloadLocation.download(url, image,
				new BaseImageDownloader.OnSetBitmapListener() {
					public void onSetBitmap(ImageView imageView, Bitmap bitmap) {
						Log.i("下载图片", url);
						int roundPixels = 8;// 图片圆角的弧度(单位:像素(px))
						Bitmap currentPic = ImageUtil.toRoundCorner(bitmap,
								roundPixels);
						imageView.setImageBitmap(currentPic);
					}
				});
	}

	/**
	 * 检查外部存储卡是否存在
	 * */
	private boolean isExternalStorageWriteable() {
		boolean mExternalStorageWriteable;
		// 已挂载载，就是存在
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; a read-only or missing card returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// 可以读取、写入，就是可用
			mExternalStorageWriteable = true;
		} else {
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	/**
	 * 从相机获取头像图片逻辑
	 */
	public void getPicFromCamera(String filePath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// With EXTRA_OUTPUT the camera writes the image to filePath instead of returning it in the
		// result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				filePath)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	/**
	 * 将bitmap输出到指定路径
	 */

	private void saveMyBitmap(String filePath, Bitmap bitmap) {
		// Creates the file if needed and overwrites it with the bitmap encoded as PNG.
		File f = new File(filePath);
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
		bitmap.compress(Bitmap.CompressFormat.PNG,
				100,
				fOut);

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
	 * 缩放图片占用资源,防OOM
	 */
	private Bitmap zoomBitmap(String path, int displayWidth, int disPlayHeight) {
		// The first decode reads only the image size; the second decodes pixels with the chosen
		// sample size.
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op); // 由于option的inJustDecodeBonus
												// = true,这一句返回为null
			int wRatio = (int) Math.ceil(op.outWidth / (displayWidth)); // 计算宽度比例
			int hRatio = (int) Math.ceil(op.outHeight / (disPlayHeight)); // 计算高度比例

			// Sampling happens only when both ratios exceed 1; a 1000x200 image with a 200x135
			// target has hRatio 1 and is decoded at full size.
			if (wRatio > 1 && hRatio > 1) {
				if (wRatio > hRatio) {
					op.inSampleSize = wRatio;
				} else {
					op.inSampleSize = hRatio;
				}
			}
			op.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, op);
		} catch (Exception e) {
			e.getStackTrace();
		}
		return null;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == PHOTOHRAPH) {// 拍照返回
				// Relies on filePath still holding the camera target that was set before the
				// launch or restored from saved state.
				file = new File(filePath);

				if (file.exists()) {
					Bitmap newBitmap = zoomBitmap(filePath, 200,
							135);
					// If decoding fails, changeFlag stays as it was and the avatar is not
					// replaced.
					if (newBitmap != null) {
						saveMyBitmap(filePath, newBitmap);
						ivAvatar.setImageBitmap(newBitmap);
						changeFlag = true;
					}
				}
			} else if (requestCode == LOCAL_IMAGE) {// 相册返回
				Bitmap bitmap = null;
				String filePathString = "";
				// With no data intent, nothing changes.
				if (data != null) {
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);
					if (cursor != null) {
						// If several rows come back, the value of column 1 from the last row is
						// kept.
						while (cursor.moveToNext()) {
							filePathString = cursor.getString(1);
						}
					} else {
						filePathString = uri.toString().substring(7);
					}
					// 中文乱码的话，按照这种方式:
					filePathString = URLDecoder
							.decode(filePathString, "utf-8");

					// Here filePath holds only the directory, because the dialog trimmed it, so a
					// fresh file name is appended.
					filePath = filePath + System.currentTimeMillis()
							+ "TempImageIcon.jpg";
					// Gallery images are sampled against a 250x250 target, and the result
					// overwrites the new file.
					bitmap = zoomBitmap(filePathString, 250, 250);
					saveMyBitmap(filePath, bitmap);
					ivAvatar.setImageBitmap(bitmap);
					changeFlag = true;
				}
			} else if (requestCode == SET_SIGN && data != null) {
				sign = data.getStringExtra("sign");
				tvSign.setText(sign);
			}
		} catch (Exception e) {
			e.printStackTrace();
			changeFlag = false;
		}
	}

	private void submit() {
		// The progress dialog shown here is dismissed by EditHandler once the reply arrives.
		mProgressDialog.show();
		new Thread() {
			public void run() {
				String result;
				if (changeFlag) {
					result = BBSService.updateUserInfo(mUserInfo.getUid(),
							new File(filePath), sign);
				} else {
					result = BBSService.updateUserInfo(mUserInfo.getUid(),
							null, sign);
				}
				// mHandler was created on the main thread, so the reply is handled there with what
				// 0 and the raw result string.
				mHandler.obtainMessage(0, result).sendToTarget();
			};
		}.start();
	}

	@SuppressLint("HandlerLeak")
	class EditHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			// Only the exact reply {"code":1} counts as success; anything else, including null,
			// shows the failure toast.
			if (result != null && result.equals("{\"code\":1}")) {
				Toast.makeText(EditMyInfoActivity.this, "修改成功",
						Toast.LENGTH_SHORT).show();
				// The saved signature is also stored in the local config under "sign".
				mDBService.addConfigItem("sign", sign);

				if(changeFlag){
					// The credits request runs off the main thread, and only when a uid is known;
					// without one, no message is sent.
					new Thread(){
						public void run() {
							super.run();
							if(UserManager.sharedUserManager(getApplicationContext()).getUid() != null){
								Map<String, String> dataMap = new HashMap<String, String>();
								dataMap.put("action", "setavatar");
								dataMap.put("uid", UserManager.sharedUserManager(getApplicationContext()).getUid());
								dataMap.put("mac", MACUtil.getLocalMacAddress(getApplicationContext()));
								CreditsDto dto = CreditsService.getInstance().sendCredits(dataMap);
								Message msg = new Message();
								msg.obj = dto;
								sendCreditsHandler.sendMessage(msg);
							}
						};
					}.start();
					// Deletes the cached file for the old avatar url, so the next display
					// downloads the new image.
					File cachedAvatar = imageDownloadLocation.getFileLocationCache().getFromFileCache(mUserInfo.getAvatar());
					if(cachedAvatar != null && cachedAvatar.exists()){
						cachedAvatar.delete();
					}
				}
				finish();
			} else {
				Toast.makeText(EditMyInfoActivity.this, "修改失败",
						Toast.LENGTH_SHORT).show();
				System.out.println("resut: " + result);
			}
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 积分
	 */
	class CredistsHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CreditsDto dto = (CreditsDto) msg.obj;
			// A toast appears only when errorid is 1 and updatecredit is true; for example,
			// rulename "X", extcredits2 "5" and extcredits4 "0" give "X成功  金币增加   +5". Both credit
			// fields must parse as integers.
			if(dto.getErrorid() == 1 && dto.isUpdatecredit()){
				String infoDesc = dto.getRulename() + "成功";
				if(Integer.parseInt(dto.getExtcredits2()) != 0){
					infoDesc += ("  金币增加   +" + dto.getExtcredits2());
				}
				if(Integer.parseInt(dto.getExtcredits4()) != 0){
					infoDesc += ("  成长增加   +" + dto.getExtcredits4());
				}
				View toastRoot = getLayoutInflater().inflate(R.layout.credit_toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.TextViewInfo);
				tv.setText(infoDesc);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		        toast.show();
			}
		}
		
	}
}
