/*
 * Runs the screen for writing a reply to a forum thread. The thread, forum and floor ids come from
 * the launching intent. The user types text, inserts emoticon images and attaches up to nine
 * pictures from the camera or gallery. Each picture passes through ArtFilterActivity before it is
 * added to imagelist. Submitting checks the length and then calls reSubject on a background task:
 * it recompresses each attachment in place, posts everything through BBSService and, on success,
 * awards credits. Unsent text is saved by finish and offered back by restorePost on the next open.
 */
package com.velreto.view.forum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSFileData;
import com.velreto.dto.FaceDto;
import com.velreto.service.BBSService;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.util.FileUtil;
import com.velreto.util.ImageUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.StringUtil;
import com.velreto.util.VoiceUtil;
import com.velreto.util.XmlUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.InnerScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BBSReSendPostContentActivity extends NightModeActivity {
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult: PHOTOHRAPH after
	 * the camera, LOCAL_IMAGE after the gallery picker, FINAL_IMAGE after the filter screen.
	 */
	private static final int LOCAL_IMAGE = 98674;
	private static final int FINAL_IMAGE = 98574;
	private static final int PHOTOHRAPH = 15885;
	/** 所在的fid **/
	private String fid;
	/** 所在的tid **/
	private String tid;
	/**
	 * Shown in the header label and passed on to the login screen.
	 */
	private String fname;
	/** 要回复所在的楼ID **/
	private String replyPid;
	/** 要回复的用户ID **/
	private String reuserid;
	/** 回复的内容 **/
	private String reContent;

	/**
	 * Emoticon picker dialog, built anew on each showFacePopupWindow call.
	 */
	private Dialog mFacePopupWindow;
	/** 内容的输入框 **/
	private EditText editTextContent;
	/** 标题的输入框 **/
	private TextView editTextPostsTitle;
	/** 右上角的Button按钮 **/
	private Button btnSubmit;
	private LayoutInflater inflater;
	private GridView addpicGridView;
	/**
	 * One fifth of the screen width in pixels; it is the side of each thumbnail cell and the
	 * height of one grid row.
	 */
	private int itemWidth;
	public static boolean isflush = false;

	/**
	 * Starts as the cache directory with a trailing slash. Each picture pick trims it back to that
	 * directory and appends a fresh file name, so while a result is pending it holds the path the
	 * image will live at. It is kept in the instance state so a camera result still finds the file
	 * after the activity is recreated.
	 */
	private String filePath;
	private ImageView currentView;
	/** 存上传的图片路径 **/
	private ArrayList<BBSFileData> imagelist = new ArrayList<BBSFileData>();
	private Matrix faceImgMatrix;
	/**
	 * Outcome of the last submit. onPostExecute reads it to decide between closing and a retry
	 * toast, and finish reads it to decide between saving and clearing the draft.
	 */
	private boolean finshState = false;
	private InnerScrollView scrollView;
	private GridAdapter gridAdapter;
	private GridView face_gridview;
	private FaceAdapter faceAdapter;
	private TextView floorinfo;
	/**
	 * Floor being replied to, or -1 when the intent carried no "layer" extra; -1 hides the floor
	 * label and leaves the reply-floor fields out of the request.
	 */
	private int floornum = -1;
	private TextView itemNameTextView;
	/**
	 * Twice the content text size in pixels; bitmapToBig scales emoticon bitmaps to this size.
	 */
	private float editTextLineHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbsresendpost);
		fid = getIntent().getStringExtra("fid");
		tid = getIntent().getStringExtra("tid");
		fname = getIntent().getStringExtra("fname");
		reuserid = getIntent().getStringExtra("reuserid");
		replyPid = getIntent().getStringExtra("repid");
		// "layer" is the floor number as text; only null and "" are skipped, so any other
		// non-numeric value makes Integer.parseInt throw.
		String floor = getIntent().getStringExtra("layer");
		if (floor != null && !floor.equals("")) {
			floornum = Integer.parseInt(floor);
		}
		// init must run first, because restoreInstanceState writes into editTextContent and
		// loadPicData needs gridAdapter and itemWidth.
		init();
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
			// Resizes the grid to the restored number of attachments.
			loadPicData();
		}
		// Runs even after a state restore; if a draft is stored it asks whether to load it.
		restorePost();
	}

	public void init() {
		scrollView = (InnerScrollView) findViewById(R.id.bbs_innerscrollview);
		((TextView) findViewById(R.id.tvItemTitle)).setText("回帖");
		itemNameTextView = (TextView) findViewById(R.id.itemName);
		itemNameTextView.setText("回复所在帖子:" + fname);
		inflater = this.getLayoutInflater();
		// 新建一个GridView图片显示
		addpicGridView = (GridView) findViewById(R.id.addpic);
		Display display = getWindowManager().getDefaultDisplay();
		// Example: a 1080 px wide screen gives 216 px cells.
		itemWidth = display.getWidth() / 5;
		// The grid is five cells wide minus 24dp and one cell high, with four columns; loadPicData
		// later changes the height as rows are added.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				itemWidth * 5 - DensityUtils.dip2px(this, 24), itemWidth);
		addpicGridView.setLayoutParams(params);
		addpicGridView.setNumColumns(4);
		gridAdapter = new GridAdapter(this);
		addpicGridView.setAdapter(gridAdapter);
		// 设置标题
		editTextPostsTitle = (TextView) findViewById(R.id.editText_postTitle);
		// 设置内容
		editTextContent = (EditText) findViewById(R.id.editText_postcontent);

		editTextLineHeight = editTextContent.getTextSize() * 2;
		// 右上角发帖按钮
		btnSubmit = (Button) findViewById(R.id.submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_submit_bk));
		btnSubmit.setOnClickListener(submitClick);
		floorinfo = (TextView) findViewById(R.id.floorinfo);
		// Floor 1 shows the original-poster label; other floors show their number; -1 hides the
		// label.
		if (floornum != -1) {
			floorinfo.setText(getFloor(floornum));
		} else {
			floorinfo.setVisibility(View.GONE);
		}
		inflater = LayoutInflater.from(this);

		// Uses the velreto_cache folder on external storage when it is mounted, otherwise the
		// app's internal cache. Both values end in '/', which the later substring up to
		// lastIndexOf("/") + 1 needs to keep the whole directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 判断sd卡存在有权限
			filePath = Environment.getExternalStorageDirectory()
					+ "/velreto_cache/";
		} else { // 没有sd卡的保存路径
			filePath = getApplicationContext().getCacheDir().getPath() + "/";
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Scrolls back to the top every time the window gains or loses focus, such as when a
		// dialog opens or closes.
		scrollView.scrollTo(0, 0);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Missing or empty values leave the current field unchanged.
		String filePath = savedInstanceState.getString("filePath");
		if (!TextUtils.isEmpty(filePath)) {
			this.filePath = filePath;
		}
		// 数据
		String content = savedInstanceState.getString("reContent");
		if (!TextUtils.isEmpty(content)) {
			editTextContent.setText(content);
		}
		// 图片
		ArrayList<BBSFileData> tempList = (ArrayList<BBSFileData>) savedInstanceState
				.getSerializable("data");
		if (tempList != null) {
			imagelist = tempList;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applies the same bundle that onCreate already applied; this path does not call
		// loadPicData.
		restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as a plain string, so emoticon ImageSpans are dropped and the restored text shows
		// the raw symbols.
		String content = editTextContent.getText().toString();
		outState.putString("reContent", content);
		outState.putString("filePath", filePath);
		outState.putSerializable("data", imagelist);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, and filePath keeps the unused temp name until
		// the next pick replaces it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The camera wrote to filePath, which was passed as EXTRA_OUTPUT; the file is checked
			// because some cameras may not write it.
			case PHOTOHRAPH:
				File picture = new File(filePath);
				if (picture.exists()) {
					filterPic(filePath);
				}
				break;
			// The filter screen was handed filePath, so the current filePath is taken as the
			// finished image and the grid is redrawn.
			case FINAL_IMAGE:
				imagelist.add(new BBSFileData(filePath));
				loadPicData();
				break;
			// The gallery result is resolved to a real path and copied under a new unique name in
			// the cache directory. The later in-place recompression in reSubject therefore
			// rewrites only this copy. If the copy fails, the trace is printed and no filter is
			// started.
			case LOCAL_IMAGE:
				if (data != null) {
					Uri uri = data.getData();
					String photoPicPath = ImageUtil.getFilePathFromUri(this,
							uri);
					filePath = filePath.substring(0, filePath.lastIndexOf("/")
							+ 1);
					filePath = filePath + System.currentTimeMillis()
							+ "TempImageIcon"
							+ PrettyDateFormat.getDate2All(new Date()) + ".jpg";
					try {
						FileUtil.copyFile(photoPicPath, filePath);
						filterPic(filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The result returns as FINAL_IMAGE, which appends the current filePath to imagelist.
	 */
	private void filterPic(String filePath) {
		Intent intent = new Intent(BBSReSendPostContentActivity.this,
				ArtFilterActivity.class);
		intent.putExtra("filepath", filePath);
		startActivityForResult(intent, FINAL_IMAGE);
	}

	/**
	 * 跳转到登录页面
	 **/
	public void userLogin() {
		// Request code 0 has no case in onActivityResult, so returning from login changes nothing
		// here.
		Intent intent = new Intent(BBSReSendPostContentActivity.this,
				LoginActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("fname", fname);
		startActivityForResult(intent, 0);
	}

	/**
	 * getFloor(1) yields the original-poster label; getFloor(3) yields "回复3楼:".
	 */
	private String getFloor(int i) {
		String floor = "";
		if (i == 1) {
			floor = "回复楼主:";
		} else {
			floor = "回复" + String.valueOf(i) + "楼:";
		}
		return floor;
	}

	/**
	 * 回复帖子
	 * **/
	public boolean reSubject(String content, int floorNumber, String userid) {
		// 用于存储访问所需要的数据。
		Map<String, Object> param = new HashMap<String, Object>();
		// Both values come from the app-wide UserManager.
		param.put("uid", UserManager.sharedUserManager(
				BBSReSendPostContentActivity.this.getApplicationContext())
				.getUid());
		param.put("username", UserManager.sharedUserManager(
				BBSReSendPostContentActivity.this.getApplicationContext())
				.getUserName());
		param.put("tid", tid);
		param.put("reuserid", reuserid);
		// Floors 0 and -1 mean a plain reply to the thread, so the reply_floor, replyuid and
		// reply_pid fields are sent only for a real floor.
		if (floorNumber != 0 && floorNumber != -1) {
			param.put("reply_floor", String.valueOf(floorNumber));
			param.put("replyuid", String.valueOf(reuserid));
			param.put("reply_pid", replyPid);
		}
		param.put("message", content);

		List<String> files = new LinkedList<String>();
		// Called from doInBackground, so the work runs off the UI thread. Each attachment is
		// downscaled by ImageUtil.zoomCompressBitmap and written back over its own file by
		// saveMyBitmap, and only then is its path added. An OutOfMemoryError or exception on one
		// image drops just that image from the upload; the reply is still sent.
		for (int i = 0; i < imagelist.size(); i++) {
			try {
				Bitmap bitmap = ImageUtil
						.zoomCompressBitmap(imagelist.get(i).getFilePath(),
								400, 600, 100);
				saveMyBitmap(imagelist.get(i).getFilePath(), bitmap);
				files.add(imagelist.get(i).getFilePath());
			}catch (OutOfMemoryError e){

			}catch (Exception e) {

			}
		}
		// The service's boolean result is returned as the success flag.
		param.put("files", files);
		// 调用接口解析相应数据，并且获得返回是否成功的值。
		return BBSService.getInstance().sendReSubjectWithPic(param);
	}

	public void getPicFromCamera(String filePath) {
		// The camera app writes the full-size image to the given file; onActivityResult does not
		// read the returned data intent for this case.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	public void OnClicaddPic(View view) {
		ImageView img = (ImageView) view;
		// Only the add cell has a null tag; thumbnail cells carry their position, so clicks on
		// them do nothing here.
		if (img.getTag() == null) {
			if (imagelist != null && imagelist.size() >= 9) {
				Toast.makeText(getApplicationContext(), "超过最大张数", Toast.LENGTH_SHORT)
						.show();
			} else {
				currentView = img;
				showShareMenu();
			}
		}
	}

	OnClickListener submitClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 判断输入的内容是否为空
			final String content = editTextContent.getText() + "";
			if (content.equals("")) {
				Toast.makeText(BBSReSendPostContentActivity.this, "亲，还没有回复内容哦~",
						Toast.LENGTH_SHORT).show();
			} else {
				// Emoticon codes such as "{:smiley_12:}" are stripped before measuring, so
				// "{:smiley_12:}hi" is measured as "hi". Text whose StringUtil.chineseLength is 4
				// or less is refused.
				String checkContent = content.replaceAll(
						"\\{:smiley_\\d+:\\}", "");
				if (StringUtil.chineseLength(checkContent) <= 4) {
					Toast.makeText(BBSReSendPostContentActivity.this,
							"亲，需要回复3个字以上哦~", Toast.LENGTH_SHORT).show();
				} else {
					// mProgressDialog comes from the base activity and is shown only if it exists
					// and is not already showing.
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					// 调用AsyncTask方法执行任务
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {

							// 调用接口方法解析数据。
							finshState = reSubject(content, floornum, reuserid);
							if (finshState) {
								// 发送积分
								SendCreditsManager.getInstance()
										.sendDefaultCredits(
												BBSReSendPostContentActivity.this,
												mDBService,
												SendCreditsManager.SendCreditsTo.SEND_REPLY_BBS,
												SendCreditsManager.SendCreditsFrom.SEND_BBS);
								// Raises the static flag on BBSContentActivity only after a
								// successful reply.
								BBSContentActivity.isflush = true;
							}
							return null;
						}

						protected void onPostExecute(Void result) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							// On success finish() sees finshState true and clears the saved draft.
							// On failure the screen stays open with its text.
							if (finshState) {
								finish();
							} else {
								Toast.makeText(
										BBSReSendPostContentActivity.this,
										"回帖不成功，请重新尝试发送", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}.execute((Void) null);
				}
			}
		}
	};
	OnClickListener onXClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the cell position as a string, set in GridAdapter.getView. Parsing it to
			// int makes remove() drop by index rather than by object.
			final String tag = (String) v.getTag();

			new AlertDialog.Builder(BBSReSendPostContentActivity.this)
					.setTitle("删除图片")
					.setMessage("您确定删除该图片吗？")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									imagelist.remove(Integer.parseInt(tag));
									loadPicData();
									dialog.cancel();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).show();
		}
	};

	public void onClickVoice(View view) {
		// Hands the content field to VoiceUtil.showDialog.
		VoiceUtil.showDialog(this, editTextContent);
	}

	public void showShareMenu() {
		// Item 0 opens the camera and item 1 the gallery; both results come back through
		// onActivityResult.
		String[] choices = new String[] { "相机", "本地" };
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 打开相机
					filePath = filePath.substring(0,
							filePath.lastIndexOf("/") + 1);
					filePath = filePath + System.currentTimeMillis()
							+ "TempImageIcon"
							+ PrettyDateFormat.getDate2All(new Date()) + ".jpg";
					getPicFromCamera(filePath);
					dialog.cancel();
					break;
				case 1:
					// 从本地选择图片
					filePath = filePath.substring(0,
							filePath.lastIndexOf("/") + 1);
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, LOCAL_IMAGE);
					dialog.cancel();
					break;
				default:
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("图片来源")
				.setItems(choices, onselect).create().show();
	}

	// 根据imagelist长度刷新数据
	private void loadPicData() {
		// 动态同时通过LayoutParams动态设置GridView大小
		// 根据条目数处理成最大并且美观的情况
		int ctlHeight = (imagelist.size() / 4 + 1) * itemWidth;
		addpicGridView.getLayoutParams().height = ctlHeight;
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * post gird adapter
	 */
	final class GridAdapter extends BaseAdapter {
		/**
		 * Weak references to every thumbnail decoded in getView, so recyleBitmaps can recycle
		 * those still alive. The set grows on every bind and is emptied only by replaceNewData.
		 */
		Set<WeakReference<Bitmap>> bitmapSet = new HashSet<WeakReference<Bitmap>>();
		// 用于加载布局
		private LayoutInflater inflater;

		public GridAdapter(Context mContext) {
			inflater = LayoutInflater.from(mContext);
		}

		// 当换了一批数据之后
		public void replaceNewData(ArrayList<BBSFileData> imageList) {
			recyleBitmaps(bitmapSet);
			this.notifyDataSetChanged();
		}

		/**
		 * 定义数据总数
		 */
		public int getCount() {
			// One extra cell at the end is the add button.
			return imagelist.size() + 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 创建条目
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bbssendpostgriditem,
						null);
				holder = new ViewHolder();
				// 条目板块
				holder.pic = (ImageView) convertView.findViewById(R.id.item);
				holder.x = (ImageView) convertView.findViewById(R.id.x);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						itemWidth, itemWidth);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every position but the last is a thumbnail; the last is the add cell.
			if (position != getCount() - 1) {

				// The thumbnail is decoded from the file on every bind, so it reflects any
				// in-place rewrite of that file.
				Bitmap newBitmap = ImageUtil.zoomBitmap(imagelist
						.get(position).getFilePath(), 50, 50);
				bitmapSet.add(new WeakReference<Bitmap>(newBitmap));
				// The position tags on both views are how the delete and preview listeners find
				// the image index.
				holder.x.setTag(String.valueOf(position));
				holder.x.setVisibility(View.VISIBLE);
				// 添加删除事件
				holder.x.setOnClickListener(onXClickListener);
				// 设置图片
				holder.pic.setImageBitmap(newBitmap);
				holder.pic.setTag(String.valueOf(position));
				// 添加删除事件
				holder.pic.setOnLongClickListener(imageLongclickListener);
				// 点击图片预览
				holder.pic.setOnClickListener(imageClickListener);
			} else {
				holder.pic.setImageResource(R.drawable.bbs_sendpost_addpic);
				// A recycled view may have been a thumbnail, so the tag is reset to null to mark
				// it as the add cell, and the x is hidden below.
				holder.pic.setTag(null);
				holder.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (imagelist != null && imagelist.size() >= 9) {
							Toast.makeText(getApplicationContext(),
									"超过最大张数", Toast.LENGTH_SHORT).show();
						} else {
							showShareMenu();
						}
					}

				});
				holder.x.setVisibility(View.GONE);
			}
			return convertView;
		}

		final class ViewHolder {
			/** 条目布局显示的图片 **/
			ImageView pic;
			ImageView x;
		}
	}

	OnClickListener imageClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The tag gives the starting index, and all local paths are passed so the viewer can
			// page through them.
			String id = (String) v.getTag();
			// 取出图片的链接
			int size = imagelist.size();
			String[] images = new String[size];
			for (int i = 0; i < size; i++) {
				images[i] = imagelist.get(i).getFilePath();
			}
			// 调取新的Activity完成操作
			Intent intent = new Intent(BBSReSendPostContentActivity.this,
					ImageViewShow.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", Integer.valueOf(id));
			bundle.putStringArray("imgSrc", images);
			bundle.putBoolean("locFiles", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * The long press is consumed, so no click follows it. A null tag marks the add cell, so it is
	 * treated as a click.
	 */
	OnLongClickListener imageLongclickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final String tag = (String) v.getTag();

			if (tag == null) {
				v.performClick();
			} else {
				new AlertDialog.Builder(BBSReSendPostContentActivity.this)
						.setTitle("删除图片")
						.setMessage("您确定删除该图片吗？")
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										imagelist.remove(Integer.parseInt(tag));
										loadPicData();
										dialog.cancel();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								}).show();
			}
			return true;
		}
	};

	/**
	 * Replaces the file at bitmapPath with the bitmap as PNG: written beside it, then renamed over
	 * it, so the thumbnail grid, which reads the same file, never sees half of it. Every error is
	 * swallowed.
	 */
	public void saveMyBitmap(String bitmapPath, Bitmap mbitmap) {
		try {
			File f = new File(bitmapPath + ".part");
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The quality argument is ignored for PNG because PNG is lossless.
			mbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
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
			f.renameTo(new File(bitmapPath));
		} catch (Exception e) {
		}

	}

	private void showFacePopupWindow() {
		// A new dialog and adapter are created on each call.
		mFacePopupWindow = new Dialog(this, R.style.theme_dialog_alert);
		mFacePopupWindow.setContentView(R.layout.bbsfacepopupwindow);
		face_gridview = (GridView) mFacePopupWindow
				.findViewById(R.id.face_gridview);
		faceAdapter = new FaceAdapter(FaceDto.getFaceData(),
				BBSReSendPostContentActivity.this);
		face_gridview.setAdapter(faceAdapter);
		face_gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The holder set in FaceAdapter.getView carries the emoticon's dto and its scaled
				// bitmap.
				FaceAdapter.ViewHolder holder = (FaceAdapter.ViewHolder) view
						.getTag();
				FaceDto dto = holder.getDto();
				ImageSpan imageSpan = new ImageSpan(holder.getBitmap(),
						DynamicDrawableSpan.ALIGN_BOTTOM);
				// The emoticon's text symbol is inserted at the cursor, covered by an ImageSpan.
				// The field shows the picture, while getText().toString() still yields the symbol
				// that is sent, checked and saved as the draft.
				SpannableString text = new SpannableString(dto.getFaceSymbol());
				text.setSpan(imageSpan, 0, dto.getFaceSymbol().length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				int selectionStart = editTextContent.getSelectionStart();
				editTextContent.getText().insert(selectionStart, text);
				mFacePopupWindow.dismiss();
			}
		});
		mFacePopupWindow.show();
		mFacePopupWindow.setCanceledOnTouchOutside(true);
		mFacePopupWindow.setCancelable(true);
	}

	/**
	 * Overridden so that every close, whether back-out or success, saves or clears the draft.
	 * Example: typing and pressing back leaves finshState false, so the text is stored.
	 */
	@Override
	public void finish() {
		// 保存数据
		if (!finshState) {
			savePost();
		} else {
			clearSavedPost();
		}
		super.finish();
	}

	/**
	 * 获得上次保存的回复内容，需要将其转成 SpannableString
	 */
	private void restorePost() {
		// The draft is stored through XmlUtil under "repliecontent"; an empty value means no
		// draft, which is what clearSavedPost writes.
		final String content = XmlUtil.getString(this, "repliecontent");
		if (!TextUtils.isEmpty(content)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("回帖").setMessage("您上次编辑的帖子还没有发出，是否继续？");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilds the emoticon spans over the plain draft. For each emoticon
							// it finds the first occurrence in temp and spans the same range in
							// text. It then overwrites that occurrence in temp with underscores of
							// equal length, so later indexes still line up and the next search
							// finds the next occurrence. Example: a 12-character symbol at index 5
							// gets a span over 5 to 17, then 12 underscores.
							SpannableString text = new SpannableString(content);
							ArrayList<FaceDto> faceData = FaceDto
									.getFaceData();
							String temp = content;
							for (FaceDto faceDto : faceData) {
								while (temp.contains(faceDto.getFaceSymbol())) {
									try {
										String faceName = faceDto.getFaceName();
										String faceSymbol = faceDto
												.getFaceSymbol();
										String faceRegex = faceDto
												.getFaceRegex();
										ImageSpan imageSpan = new ImageSpan(
												getBigBitmapForStr(faceName),
												DynamicDrawableSpan.ALIGN_BOTTOM);
										int symbolStart = temp.indexOf(faceSymbol);
										text.setSpan(
												imageSpan,
												temp.indexOf(faceSymbol),
												faceSymbol.length() + symbolStart,
												Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										String mask = "";
										for (int i = 0; i < faceSymbol.length(); i++) {
											mask += "_";
										}
										// Masking uses the dto's regex form through replaceFirst,
										// not the literal symbol.
										temp = temp.replaceFirst(faceRegex, mask);
									} catch (Exception e) {
										// An exception, such as a missing asset, stops processing
										// only the current emoticon; the others are still spanned.
										e.printStackTrace();
										break;
									}
								}
							}
							editTextContent.setText(text);
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing "no" deletes the draft, so it is not offered again.
					clearSavedPost();
				}
			}).show();
		}
	}

	/**
	 * 如果没有回复的话帖子应该被保存起来
	 */
	private void savePost() {
		// Empty content writes nothing, so a draft stored earlier stays in place.
		if (!finshState) {
			String content = editTextContent.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				XmlUtil.saveString(this, "repliecontent",
						content);
			}
		}
	}

	/**
	 * 清除以前保存的内容
	 */
	private void clearSavedPost() {
		XmlUtil.saveString(this, "repliecontent", "");
	}

	public void onClickAddFace(View v) {
		showFacePopupWindow();
	}

	/**
	 * 回复时用于显示大的表情
	 * 
	 * @param str
	 * @return
	 * @throws java.io.IOException
	 */
	private Bitmap getBigBitmapForStr(String str) throws IOException {
		// Loads assets/face/<name>.png and scales it to the content line height. If scaling throws
		// a RuntimeException, the unscaled bitmap is returned.
		InputStream stream = getResources().getAssets().open("face/" + str + ".png");
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try {
			bitmap = bitmapToBig(bitmap);
		} catch (RuntimeException e) {
		}
		return bitmap;
	}

	private Bitmap bitmapToBig(Bitmap bmp) {
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// 获得图片缩放的倍数
		float faceImgScaleWidth = editTextLineHeight / bmpWidth;
		float faceImgScaleHeight = editTextLineHeight / bmpHeight;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(faceImgScaleWidth, faceImgScaleHeight);
		// 得到新的图片
		Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,
				bmpHeight, matrix, true);
		// Bitmap.createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when a new bitmap of a different size was made.
		if (!(scaled.getHeight() == bmpHeight && scaled.getWidth() == bmpWidth)) {
			bmp.recycle();
		}
		return scaled;
	}

	private void recyleBitmaps(Set<WeakReference<Bitmap>> bitmaps) {
		Iterator<WeakReference<Bitmap>> iter = bitmaps.iterator();
		while (iter.hasNext()) {
			WeakReference<Bitmap> next = iter.next();
			// Bitmaps already collected give null and are skipped; the set is emptied afterwards.
			Bitmap bitmap = next.get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}

	class FaceAdapter extends BaseAdapter {
		ArrayList<FaceDto> list;
		Context context;

		public FaceAdapter(ArrayList<FaceDto> list, Context context) {
			super();
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The emoticon dto's hashCode serves as the item id.
			return list.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FaceDto dto = list.get(position);
			// A fresh holder is made on every bind and stored as the view's tag; onItemClick reads
			// the dto and scaled bitmap from it. The asset is decoded and scaled again on each
			// bind.
			ViewHolder holder = new ViewHolder();
			ImageView image = null;
			if (convertView == null) {
				image = (ImageView) LayoutInflater.from(context).inflate(
						R.layout.face_imgview, null);
			} else {
				// The inflated face_imgview layout is itself an ImageView, so a recycled view can
				// be cast directly.
				image = (ImageView) convertView;
			}
			holder.setDto(dto);
			InputStream stream;
			try {
				stream = getResources().getAssets()
						.open("face/" + dto.getFaceName() + ".png");
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				Bitmap bigBitmap = bitmapToBig(bitmap);
				holder.setBitmap(bigBitmap);
				image.setImageBitmap(bigBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			image.setTag(holder);
			return image;
		}

		public class ViewHolder {
			private FaceDto dto;
			private Bitmap bitmap;

			public FaceDto getDto() {
				return dto;
			}

			public void setDto(FaceDto dto) {
				this.dto = dto;
			}

			public Bitmap getBitmap() {
				return bitmap;
			}

			public void setBitmap(Bitmap bitmap) {
				this.bitmap = bitmap;
			}
		}
	}

}
