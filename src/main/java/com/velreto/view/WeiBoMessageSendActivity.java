/*
 * Shows a screen for writing a Sina Weibo post with an optional picture and sends it through
 * HYHYSinaWeibo. sendPostSinaWeibo parks the caller's callback in a static field and starts the
 * activity with text and picture bytes as extras; initData moves that callback into the instance
 * and writes any incoming picture to a timestamped file under the external storage directory. The
 * chooser dialog leads to the camera or the gallery, and onActivityResult scales the chosen image,
 * saves it at filePath and sets haspic. On send, the text is posted with the file if filePath
 * names an existing file, or without it; with no access token, an SSO login starts instead.
 */
package com.velreto.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.social.HYHYShare;
import com.velreto.social.HYHYShare.HYHYShareCallBack;
import com.velreto.social.sinawb.HYHYSinaWeibo;
import com.velreto.util.FileUtil;
import com.velreto.util.StringUtil;
import com.velreto.view.base.NightModeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WeiBoMessageSendActivity extends NightModeActivity {

	private Button btnSend;
	private ImageView btnBack;
	private EditText editText;

	/**
	 * Holds the storage directory first, then that directory plus a timestamped file name;
	 * onCameraClick and onPicClick cut it back to the part up to the last '/' before a new name is
	 * appended. It stays "" when storage is not writable.
	 */
	private String filePath = ""; // set临时文件地址
	/**
	 * Set true only after a picture decodes and is saved; the send button uses it to allow a post
	 * with no typed text.
	 */
	private boolean haspic = false;// 是否有图片

	private final static int PHOTOHRAPH = 1;// 拍照
	private final static int LOCAL_IMAGE = 2;

	private HYHYSinaWeibo sinaWeibo;

	private HYHYShareCallBack hyhy_callback;

	/**
	 * Carries the callback from the static launcher to the new instance; initData takes it and
	 * clears this field, so a later launch does not reuse it.
	 */
	private static HYHYShareCallBack static_hyhy_callback;

	private TextView wordCount;
	private TextView title;
	private ImageView imageViewFaceIcon;

	/**
	 * Receives the message 0 that initData sends when external storage is not writable, and shows
	 * a toast saying photo features are unavailable.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler showInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(WeiBoMessageSendActivity.this.getApplicationContext(),"内存卡已被移除，拍照和上传图片等功能暂不可用", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sina_weibo_share_update);
		sinaWeibo = HYHYShare.createShareSinaWBFactory(this);
		initData();
	}

	private void initData() {

		hyhy_callback = static_hyhy_callback;
		static_hyhy_callback = null;

		btnSend = (Button) findViewById(R.id.submit);
		btnSend.setVisibility(View.VISIBLE);

		btnBack = (ImageView) findViewById(R.id.back);
		btnBack.setVisibility(View.VISIBLE);

		editText = (EditText) findViewById(R.id.edit);
		wordCount = (TextView) findViewById(R.id.wordCount);
		title = (TextView) findViewById(R.id.tvItemTitle);

		imageViewFaceIcon = (ImageView) findViewById(R.id.image);

		title.setText("发表新微博");

		// The counter shows 140 minus half of chineseLength, using integer division: a result of
		// 21 gives 140 - 10 = 130.
		int num = StringUtil.chineseLength(editText.getText().toString());
		wordCount.setText(140 - num / 2 + "");

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				int num = StringUtil.chineseLength(editText.getText()
						.toString());
				wordCount.setText(String.valueOf(140 - num / 2));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Key events recompute the counter from the length of the html2Text output, without
		// halving, so the value shown depends on which listener ran last.
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String content = editText.getText().toString();
				content = StringUtil.html2Text(content);
				int num = content.length();
				wordCount.setText(140 - num + "");
				return false;
			}
		});

		String content = getIntent().getStringExtra("_HYHY_SINAWEIBO_CONTENT");// 内容
		byte[] pic = getIntent().getByteArrayExtra("_HYHY_SINAWEIBO_PIC");// 图片

		if (FileUtil.isExternalStorageWriteable()) {
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/zaitianjin/";
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			showInfoHandler.sendEmptyMessage(0);
		}

		// filePath gets its file name even if decoding fails; no file is then written, and send
		// posts text only.
		if (pic != null && FileUtil.isExternalStorageWriteable()) {
			Bitmap newBitmap = BitmapFactory.decodeByteArray(pic, 0,
					pic.length);
			filePath = filePath + System.currentTimeMillis()
					+ "TempImageIcon.jpg";
			if (newBitmap != null) {// 如果图片不为空
				haspic = true;
				saveMyBitmap(filePath, newBitmap);
				imageViewFaceIcon.setVisibility(View.VISIBLE);// 显示图片
				imageViewFaceIcon.setImageBitmap(newBitmap);// 装扮图片
			}
		}

		// Setting the text fires the TextWatcher, so the counter reflects the prefilled content.
		editText.setText(content);

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A counter reading of exactly 140 is treated as empty input.
				if (Integer.parseInt(wordCount.getText().toString()) == 140
						&& !haspic) {
					Toast.makeText(WeiBoMessageSendActivity.this, "请输入想说的内容~",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (Integer.parseInt(wordCount.getText().toString()) == 140
						&& haspic) {
					// A post with a picture but no text gets this default text.
					editText.setText("分享图片");
				}
				if (sinaWeibo.getAccessToken() != null) {
					if (mProgressDialog != null && !mProgressDialog.isShowing())
						mProgressDialog.show();
					// isFile tells a saved picture apart from a filePath that is still just the
					// directory.
					File file = new File(filePath);
					if (file.isFile())
						sinaWeibo.postWeibo(editText.getText().toString(),
								filePath, hyhy_callback);
					else
						sinaWeibo.postWeibo(editText.getText().toString(),
								null, hyhy_callback);
					// The activity closes right after postWeibo is called; the outcome goes only
					// to hyhy_callback.
					finish();
				} else {
					// The login callback only shows a toast, so the post is not sent from here;
					// the user must tap send again.
					sinaWeibo.ssoLogin(new HYHYShareCallBack() {
						public void onComplete(boolean isok, int CODE) {
							Toast.makeText(
									WeiBoMessageSendActivity.this,
									isok ? "授权成功" : "授权失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		});

	}

	// 开启发送微博界面
	public static final void sendPostSinaWeibo(Context mContext,
			String content, byte[] pic, HYHYShareCallBack callback) {
		static_hyhy_callback = callback;
		Intent intent = new Intent(mContext, WeiBoMessageSendActivity.class);
		intent.putExtra("_HYHY_SINAWEIBO_CONTENT", content);
		intent.putExtra("_HYHY_SINAWEIBO_PIC", pic);
		mContext.startActivity(intent);
	}

	// ---------------------------------------------Dialog显示部分

	@Override
	protected void onResume() {
		super.onResume();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	// ---------------------------------------------分享到新浪微博 部分

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		sinaWeibo.onActivityResult(requestCode, resultCode, data);
		// The camera has written to the filePath set in onCameraClick; the file is scaled and then
		// overwritten with the smaller bitmap.
		if (PHOTOHRAPH == requestCode) {
			File file = new File(filePath);
			if (file.exists()) {
				Bitmap newBitmap = zoomBitmap(filePath,
						250,
						250);// 缩放
				if (newBitmap != null) {// 如果图片不为空
					haspic = true;
					saveMyBitmap(filePath, newBitmap);
					imageViewFaceIcon.setVisibility(View.VISIBLE);// 显示图片
					imageViewFaceIcon.setImageBitmap(newBitmap);// 装扮图片
				}
			}
		} else if (requestCode == LOCAL_IMAGE) {
			String sourceFilePath = "";

			if (data != null) {
				Uri uri = data.getData();
				if (uri.toString().indexOf("FileProvider") != -1) {

					sourceFilePath = uri.toString().substring(
							uri.toString().indexOf("FileProvider")
									+ "FileProvider".length(),
							uri.toString().length());
				} else if (uri.toString().indexOf("file://") != -1) {

					sourceFilePath = uri.toString()
							.replaceAll("file://", "");
				} else {
					Cursor cursor = null;
					try {
						ContentResolver cr = getContentResolver();
						cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						// If the query returns several rows, the last row's file path wins. A
						// failed query leaves sourceFilePath "".
						while (cursor.moveToNext()) {
							sourceFilePath = cursor.getString(0);
						}
					} catch (Exception e) {
					} finally {
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}
				// Appending is valid because onPicClick has already cut filePath back to the
				// directory.
				filePath = filePath + System.currentTimeMillis()
						+ "TempImageIcon.jpg";
				// 缩放并处理
				Bitmap bitmap = zoomBitmap(sourceFilePath,
						250,
						250);

				if (bitmap != null) {// 如果图片不为空
					haspic = true;
					saveMyBitmap(filePath, bitmap);// 保存图片
					imageViewFaceIcon.setVisibility(View.VISIBLE);// 显示上传图标
					imageViewFaceIcon.setImageBitmap(bitmap);// 装扮图片
				}
			}
		}

	}

	public void onCameraClick() {
		// Drops the previous file name so each photo gets a fresh timestamped name in the same
		// directory.
		filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		filePath = filePath + System.currentTimeMillis() + "TempImageIcon.jpg";
		getPicFromCamera(filePath);
	}

	public void onPicClick() {
		filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		Intent intent = new Intent();
		// 开启Pictures画面Type设定为image
		intent.setType("image/*");
		// 使用Intent.ACTION_GET_CONTENT这个Action
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// 取得相片后返回本画面
		startActivityForResult(intent, LOCAL_IMAGE);
	}

	/**
	 * 
	 * 选择
	 * 
	 */
	public void onshareclick(View target) {
		final String[] choices = new String[] { "本地图片", "相机" };
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					dialog.cancel();
					onPicClick();
					break;
				case 1:
					dialog.cancel();
					onCameraClick();
					break;
				}
			}
		};
		new AlertDialog.Builder(WeiBoMessageSendActivity.this).setTitle("请选择")
				.setItems(choices, onselect).create().show();
	}

	public void getPicFromCamera(String filePath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full image to filePath, which
		// onActivityResult later reads back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	/**
	 * 保存图片
	 * 
	 * @param filePath
	 */
	private void saveMyBitmap(String filePath, Bitmap bitmap) {
		// The bitmap is written as PNG to whatever name the caller built; errors are printed and
		// the method returns without reporting them.
		File f = new File(filePath);
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 文件无法打开时没有可关闭的流
		if (fOut == null) {
			return;
		}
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
	 * 缩放图片
	 */
	private Bitmap zoomBitmap(String path, int displayWidth, int disPlayHeight) {
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op); // 仅仅解码边缘区域
			// The division is integer division, done before Math.ceil: a 1000x600 image gives
			// wRatio 4 and hRatio 2, so inSampleSize becomes 4.
			int wRatio = (int) Math.ceil(op.outWidth / displayWidth); // 获取宽度上的缩放比例
			int hRatio = (int) Math.ceil(op.outHeight / disPlayHeight); // 高度上的缩放比例
			// Sampling applies only when both ratios exceed 1; a 600x200 image gives hRatio 0 and
			// is decoded at full size.
			if (wRatio > 1 && hRatio > 1) {
				if (wRatio > hRatio) {
					op.inSampleSize = wRatio;
				} else {
					op.inSampleSize = hRatio;
				}
			}
			op.inJustDecodeBounds = false; // 真正的解码bitmap
			// Returns null when the file cannot be decoded, for example when path is "" after a
			// failed gallery lookup.
			return BitmapFactory.decodeFile(path, op);// 以缩放后的bitmap返回
		} catch (Exception e) {
			e.getStackTrace();
		}
		return null;
	}

}
