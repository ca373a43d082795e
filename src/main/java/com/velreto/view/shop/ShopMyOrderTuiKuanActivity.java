/*
 * Runs a screen where the user writes a refund request for one order, attaches pictures, and sends
 * both to a server. Pictures come from the camera or the gallery and pass through
 * ArtFilterActivity before their paths join imagelist. GridAdapter shows that list plus a trailing
 * add cell, and loadPicData resizes the grid after every change. Submitting runs on an AsyncTask
 * that shrinks each picture, then posts plain or multipart data depending on whether any file is
 * left, and stores the outcome in finshState. On finish, unsent text is kept in preferences and
 * offered back on the next open, with face symbols drawn as images.
 */
package com.velreto.view.shop;

import android.app.AlertDialog;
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
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.util.FileUtil;
import com.velreto.util.HttpQuery;
import com.velreto.util.ImageUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.StringUtil;
import com.velreto.util.XmlUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.forum.ArtFilterActivity;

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
import java.util.Set;

import org.json.JSONObject;

public class ShopMyOrderTuiKuanActivity extends BaseShopActivity{
	/**
	 * Shared between directory and file roles: showShareMenu and onActivityResult cut it back to
	 * the part up to the last '/' and append a new file name, so after a pick it names the latest
	 * image.
	 */
	private String filePath;
	private Button btnSubmit;
	private EditText editTextContent;
	private GridView addpicGridView;
	/**
	 * Paths of attached pictures in order; grid positions and the string tags on cells index into
	 * it, and it is saved whole in instance state.
	 */
	private ArrayList<BBSFileData> imagelist = new ArrayList<BBSFileData>();
	private GridAdapter gridAdapter;
	/**
	 * One fifth of the screen width in pixels, used as the side of each square grid cell and as
	 * the row height in loadPicData.
	 */
	private int itemWidth;
	/**
	 * Written by the background submit and read in onPostExecute and finish, where it decides
	 * between saving and clearing the draft.
	 */
	private boolean finshState = false;
	private String order_id;
	private String order_sn;
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and filter results apart.
	 */
	private final static int PHOTOHRAPH = 15885;
	private final static int LOCAL_IMAGE = 98674;
	private final static int FINAL_IMAGE = 98574;
	private static final String POST_TUIKUAN_CONTENT = "POST_TUIKUAN_CONTENT";
	/**
	 * Twice the edit text size; bitmapToBig scales face icons to this square size.
	 */
	private float editTextLineHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_layout_tuikuan);
		order_id = this.getIntent().getStringExtra("order_id");
		order_sn = this.getIntent().getStringExtra("order_sn");
		// init must run first because onRestoreInstanceState writes into editTextContent, which
		// init looks up.
		init();
		if(savedInstanceState!=null){
			onRestoreInstanceState(savedInstanceState);
			// After the saved list replaces imagelist, this resizes the grid and redraws it for
			// the restored pictures.
			loadPicData();
		}
		// Runs on every creation, so a stored draft is offered whenever the screen opens.
		restorePost();
	}

	protected boolean isHiddenBackBtn() {
		
		return false;
	}
	
	public void init(){
		((TextView)findViewById(R.id.tvItemTitle)).setText("退款申请");
		TextView order_sn_tv = (TextView)findViewById(R.id.order_sn);
		order_sn_tv.setText("订单号："+order_sn);
		addpicGridView = (GridView)super.findViewById(R.id.addpic);
		Display display = getWindowManager().getDefaultDisplay(); 
		// Example: a 1080 px wide display gives itemWidth 216.
		itemWidth = display.getWidth()/ 5;
		// Width is five cells less 12 dp, e.g. 1080 minus 36 px at 3x density gives 1044; the
		// height starts at one row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth*5-DensityUtils.dip2px(this, 12), itemWidth);
		addpicGridView.setLayoutParams(params);
		addpicGridView.setNumColumns(4);
		gridAdapter = new GridAdapter(this);
		addpicGridView.setAdapter(gridAdapter);
		
		editTextContent = (EditText)super.findViewById(R.id.editText_postcontent);
		editTextLineHeight = editTextContent.getTextSize()*2;
		btnSubmit = (Button)super.findViewById(R.id.submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_bk));
		btnSubmit.setOnClickListener(submitClick);

		// External storage is used when mounted; otherwise the app's internal cache directory is
		// used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			filePath = Environment.getExternalStorageDirectory() + "/velreto_cache/";
		}else{
			filePath = getApplicationContext().getCacheDir().getPath();
		}
	}
	

	/**
	 * Acts only on the add cell, which carries a null tag; picture cells carry their position and
	 * are ignored here.
	 */
	public void OnClicaddPic(View view){
		ImageView img = (ImageView)view;
  		if(img.getTag() == null){
  			if (imagelist != null && imagelist.size() >= 9) {
  				Toast.makeText(getApplicationContext(), "超过最大张数", Toast.LENGTH_SHORT).show();
  			} else {
  				showShareMenu();
  			}
  		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so filePath keeps whatever name was last built.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTOHRAPH:
				File file = new File(filePath);
				// The camera writes to filePath through EXTRA_OUTPUT; if nothing was written the
				// filter step is skipped.
				if(file.exists()){
					filterPic(filePath);
				}
				break;
    		
			case FINAL_IMAGE:
				// The list stores the current filePath, not a bitmap; thumbnails are decoded from
				// it later in getView.
				imagelist.add(new BBSFileData(filePath));
				loadPicData();
				break;
				
			case LOCAL_IMAGE:
				if (data != null) {
					Uri uri = data.getData();
					String sourceFilePath = ImageUtil.getFilePathFromUri(this, uri);
					// The gallery image is copied into the cache directory under a name built from
					// the current milliseconds and a formatted date, so the filter works on a
					// copy; a failed copy is printed and the pick is dropped.
					filePath = filePath.substring(0,filePath.lastIndexOf("/")+1);
					filePath = filePath+System.currentTimeMillis()+"TempImageIcon"+PrettyDateFormat.getDate2All(new Date())+".jpg";
					
					try {
						FileUtil.copyFile(sourceFilePath, filePath);
						filterPic(filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
	/**
	 * The filter screen's RESULT_OK comes back under FINAL_IMAGE, which adds the path to the list.
	 */
	private void filterPic(String filePath){
		Intent intent = new Intent(this, ArtFilterActivity.class);
		intent.putExtra("filepath", filePath);
		startActivityForResult(intent,FINAL_IMAGE);
	}
	
	private void loadPicData() {
		// size/4 + 1 equals the row count for size + 1 cells in four columns: 3 pictures give 4
		// cells and 1 row, 4 pictures give 5 cells and 2 rows.
		int height = (imagelist.size() / 4 + 1) * itemWidth;
		addpicGridView.getLayoutParams().height = height;
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's imagelist directly and keeps weak references to the thumbnails it
	 * decodes so recyleBitmaps can free them.
	 */
	final class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		Set<WeakReference<Bitmap>> bitmapSet = new HashSet<WeakReference<Bitmap>>();
		public GridAdapter(Context mContext) {
			inflater = LayoutInflater.from(mContext);
		}
		
		public void replaceNewData(ArrayList<BBSFileData> imageList) {
			recyleBitmaps(bitmapSet);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The extra cell is the add button, so the count is never zero.
			return imagelist.size() + 1;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Views are reused through ViewHolder; each new cell is fixed to an itemWidth square.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bbssendpostgriditem, null);
				holder = new ViewHolder();
				holder.pic = (ImageView) convertView.findViewById(R.id.item);
				holder.x = (ImageView) convertView.findViewById(R.id.x);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemWidth);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			if (position != getCount() - 1) {
				// A 50 by 50 thumbnail is decoded from the file on every getView call for that
				// position.
				Bitmap newBitmap = ImageUtil.zoomBitmap(
						imagelist.get(position).getFilePath(), 50, 50);
				bitmapSet.add(new WeakReference<Bitmap>(newBitmap));
				// The position is stored as a string on both the delete badge and the picture; the
				// listeners parse it back to index imagelist.
				holder.x.setTag(String.valueOf(position));
				holder.x.setVisibility(View.VISIBLE);
				holder.x.setOnClickListener(onXClickListener);
				holder.pic.setImageBitmap(newBitmap);
				holder.pic.setTag(String.valueOf(position));
				holder.pic.setOnLongClickListener(imageLongclickListener);
				holder.pic.setOnClickListener(imageClickListener);
			} else {
				holder.pic.setImageResource(R.drawable.bbs_sendpost_addpic);
				// A null tag marks the add cell; OnClicaddPic and the long-click listener test for
				// it.
				holder.pic.setTag(null);
				// A reused picture cell keeps its long-click listener, which sees the null tag and
				// forwards to this click.
				holder.pic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opening the picker is refused once nine pictures are attached, matching
						// OnClicaddPic.
						if (imagelist != null && imagelist.size() >= 9) {
			  				Toast.makeText(getApplicationContext(), "超过最大张数", Toast.LENGTH_SHORT).show();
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
			ImageView pic;
			ImageView x;
		}
	}
	/**
	 * Asks for confirmation, then deletes the picture at the tagged position; loadPicData redraws
	 * the grid, so the remaining cells get renumbered tags.
	 */
	View.OnClickListener onXClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String tag = (String) v.getTag();
			new AlertDialog.Builder(ShopMyOrderTuiKuanActivity.this)
				.setTitle("删除图片")
				.setMessage("您确定删除该图片吗？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// parseInt yields an int, so this calls remove by index rather than by
						// object.
						imagelist.remove(Integer.parseInt(tag));
						loadPicData();
						dialog.cancel();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
		}
	};
	
	/**
	 * Opens ImageViewShow with every attached path and the tapped index, flagged as local files.
	 */
	View.OnClickListener imageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String id = (String) v.getTag();
			int size = imagelist.size();
			String[] images = new String[size];
			for(int i=0;i<size;i++){
				images[i] = imagelist.get(i).getFilePath();
			}
			Intent intent = new Intent(ShopMyOrderTuiKuanActivity.this, ImageViewShow.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", Integer.valueOf(id));
			bundle.putStringArray("imgSrc", images);
			bundle.putBoolean("locFiles", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	/**
	 * A null tag means the add cell, so the long press acts as a tap; otherwise it offers the same
	 * delete dialog as the badge.
	 */
	View.OnLongClickListener imageLongclickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {	
			final String tag = (String) view.getTag();
			if (tag == null) {
				view.performClick();
			} else {
				new AlertDialog.Builder(ShopMyOrderTuiKuanActivity.this)
					.setTitle("删除图片")
					.setMessage("您确定删除该图片吗？")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							imagelist.remove(Integer.parseInt(tag));
							loadPicData();
							dialog.cancel();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
			}
			return false;
		}
	};
	
	/**
	 * Item 0 starts the camera and item 1 opens the gallery, both reporting back through
	 * onActivityResult.
	 */
	public void showShareMenu(){
		String[] choices = {"相机", "本地"};
		
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					filePath = filePath.substring(0,filePath.lastIndexOf("/")+1);
					// Builds a new file name of the form <millis>TempImageIcon<formatted date>.jpg
					// in the cache directory for the camera to write to.
					filePath = filePath+System.currentTimeMillis()+"TempImageIcon"+PrettyDateFormat.getDate2All(new Date())+".jpg";
					getPicFromCamera(filePath);
					dialog.cancel();
					break;
				case 1: 
					// Only the directory is kept here; the gallery branch of onActivityResult
					// appends the file name after the pick.
					filePath = filePath.substring(0,filePath.lastIndexOf("/")+1);
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// 打开相册.
					startActivityForResult(intent,LOCAL_IMAGE);
					dialog.cancel();
					break;
				}
			}	
		};
			
		new AlertDialog.Builder(this)
		.setTitle("图片来源")
		.setItems(choices, onselect)
		.create()
		.show();
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		String filePath = savedInstanceState.getString("filePath");
		if (!TextUtils.isEmpty(filePath)) {
			
			this.filePath = filePath;
		}
		String savedContent = savedInstanceState.getString("reContent");
		if (!TextUtils.isEmpty(savedContent)) {
			
			editTextContent.setText(savedContent);
		}
		
		ArrayList<BBSFileData> tempList = (ArrayList<BBSFileData>) savedInstanceState.getSerializable("data");
		if (tempList != null) {
			
			imagelist = tempList;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		String content = editTextContent.getText().toString();
		savedInstanceState.putString("reContent", content);
		savedInstanceState.putString("filePath",filePath);
		savedInstanceState.putSerializable("data", imagelist);
	}
	
	/**
	 * 从照相机获取图片
	 */
	public void getPicFromCamera(String filePath){
		// The camera writes the full-size image to the given file, and the result arrives under
		// PHOTOHRAPH.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		startActivityForResult(intent, PHOTOHRAPH);
	}
	
	View.OnClickListener submitClick = new View.OnClickListener() {
				
		@Override
		public void onClick(View v) {
			final String content = editTextContent.getText()+"";
			// An empty request is rejected with a toast before any network work.
			if(content.equals("")){
				Toast.makeText(ShopMyOrderTuiKuanActivity.this, "亲，还没有写退款内容哦~", Toast.LENGTH_SHORT).show();
				return;
			}
			// Text whose StringUtil.chineseLength exceeds 400 is rejected.
			if (StringUtil.chineseLength(content)>400) {
				Toast.makeText(ShopMyOrderTuiKuanActivity.this, "亲，退款申请内容不能超过200字", Toast.LENGTH_SHORT).show();
				return;
			}
			// mProgressDialog comes from the base class and may be null, in which case no progress
			// is shown.
			if(mProgressDialog!=null){
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show();
				}
			}
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					// The network call runs off the main thread; its result goes into the field so
					// onPostExecute and finish can read it.
					finshState = sendPostObjectTuiKuan(order_id,content);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if(mProgressDialog!=null){
						if(mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
					}
					if(finshState){
						Toast.makeText(ShopMyOrderTuiKuanActivity.this, "提交完成", Toast.LENGTH_SHORT).show();
						// With finshState true, the finish call below clears the stored draft.
						setResult(RESULT_OK);
						finish();
					}else{
						Toast.makeText(ShopMyOrderTuiKuanActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute((Void)null);
			
		}
	};
	
	private boolean sendPostObjectTuiKuan(String orderid,String remark) {
		// The first branch passes the address and interface name separately; the multipart branch
		// joins them with '/'.
		String url = "mall.shop.example/mapi/2.2";
		String interfaceName = "mapi.base.php";
		HashMap<String, String> param = new HashMap<String, String>();
		String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
		String uname = UserManager.sharedUserManager(getApplicationContext()).getUserName();
		param.put("m", "order");
		param.put("c", "refund");
		param.put("userid", uid);
		param.put("username", uname);
		param.put("remark", remark);
		param.put("orderid", orderid);
		LinkedList<String> files = new LinkedList<String>();
		// Each picture is decoded at most 400 by 600 and written back over its own file as PNG
		// before upload; one whose decode throws, including out-of-memory, is left out of files
		// without notice.
		for (int i = 0; i < imagelist.size(); i++) {
			try{
				Bitmap bitmap = ImageUtil.zoomBitmap(imagelist.get(i).getFilePath(), 400, 600);
				saveMyBitmap(imagelist.get(i).getFilePath(),bitmap);
				files.add(imagelist.get(i).getFilePath());
			}catch(OutOfMemoryError e){
			}catch(Exception e){
			}
		}
		// With no files left, the fields go as a plain POST; otherwise they go together with the
		// files.
		if(files == null || files.size() ==0){
			String result = HttpQuery.httpPostQuest(url,interfaceName,param);
			try {
				JSONObject jsonObject = new JSONObject(result);
				String code = jsonObject.getString("code");
				// Success is only a JSON "code" that trims to "1"; any other code, unparseable
				// reply or thrown exception returns false.
				if(code != null && code.trim().equals("1")){
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else{
			try {
				String result = HttpQuery.post(url+"/"+interfaceName,param,files);
				JSONObject jsonObject = new JSONObject(result);
				String code = jsonObject.getString("code");
				if(code != null && code.trim().equals("1")){
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Overwrites the file at bitmapPath with the bitmap as PNG, where the quality value 100 has no
	 * effect; errors are printed or swallowed, so callers get no failure signal.
	 */
	public void saveMyBitmap(String bitmapPath,Bitmap mbitmap) {
		try{
			File f = new File(bitmapPath);
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mbitmap.compress(Bitmap.CompressFormat.PNG,100, fOut);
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
		}catch(Exception e){	
		}
	}
	
	private void restorePost(){
		// The draft lives in preferences under POST_TUIKUAN_CONTENT; an empty value means there is
		// none.
		final String content = XmlUtil.getString(this, POST_TUIKUAN_CONTENT);
		if(!TextUtils.isEmpty(content)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您上次编辑的退款申请还没有发出，是否继续？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SpannableString text = new SpannableString(content);
					ArrayList<FaceDto> faceData = FaceDto.getFaceData();
					// temp is a working copy in which each matched symbol is overwritten with the
					// same number of underscores, so indexOf finds the next one while offsets
					// still line up with text; e.g. a 4-character symbol becomes "____".
					String temp = content;
					for(FaceDto faceDto:faceData){
						while(temp.contains(faceDto.getFaceSymbol())){
							try
							{
								String faceName = faceDto.getFaceName();
								String faceSymbol = faceDto.getFaceSymbol();
								String faceRegex = faceDto.getFaceRegex();
								ImageSpan imageSpan = new ImageSpan(getBigBitmapForStr(faceName),ImageSpan.ALIGN_BOTTOM);
								int symbolStart = temp.indexOf(faceSymbol);
								text.setSpan(imageSpan, temp.indexOf(faceSymbol),symbolStart+faceSymbol.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								String replacement = "";
								for (int i = 0; i < faceSymbol.length(); i++) {
									replacement = replacement + "_";
								}
								// replaceFirst uses the face's regex, so it must match the same
								// symbol or the while loop never ends.
								temp = temp.replaceFirst(faceRegex, replacement);
							}catch(Exception e)
							{
								// A face whose picture cannot be read stays as text, and the loop ends.
								e.printStackTrace();
								break;
							}
						}
					}
					editTextContent.setText(text);
				}
			});
			
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining discards the draft so it is not offered again.
					clearSavedPost();
				}
			});
			builder.show();
		}
	}
	
	private void clearSavedPost(){
		// An empty string is what restorePost treats as no draft.
		XmlUtil.saveString(this, POST_TUIKUAN_CONTENT,"");
	}
	
	@Override
	public void finish() {
		if(!finshState){	
			savePost();
		}else{
			clearSavedPost();
		}
		super.finish();
	}
	
	private void savePost(){
		if(!finshState){	
			String content = editTextContent.getText().toString();
			// Empty text writes nothing, so an older stored draft stays in place.
			if(!TextUtils.isEmpty(content)){
				XmlUtil.saveString(this, POST_TUIKUAN_CONTENT,content);
			}
		}
	}
	
	/**
	 * Opens assets at face/<name>.png; an IOException from open goes to restorePost's catch, while
	 * a failed scaling is swallowed and the unscaled bitmap is returned.
	 */
	private Bitmap getBigBitmapForStr(String faceName)throws IOException
	{
		InputStream is = getResources().getAssets().open("face/"+faceName+".png");
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try 
		{
			bitmap = bitmapToBig(bitmap);
		} catch (RuntimeException e) 
		{
		}
		return bitmap;
	}
	
	private Bitmap bitmapToBig(Bitmap bmp)
	{
		Matrix matrix = new Matrix();
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// Example: a 32 px icon with 48 px text gives a 96 px target and a scale of 3.0 on each
		// axis.
		float faceImgScaleWidth = editTextLineHeight/bmpWidth;
		float faceImgScaleHeight = editTextLineHeight/bmpHeight;
		matrix.postScale(faceImgScaleWidth, faceImgScaleHeight);
		Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
			
		// Bitmap.createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when the size differs.
		if(scaled.getHeight() != bmpHeight || scaled.getWidth() != bmpWidth)
		{
			bmp.recycle();
		}
		return scaled;
	}
	
	/**
	 * References already cleared by the collector are skipped; the set is emptied afterwards.
	 */
	private void recyleBitmaps(Set<WeakReference<Bitmap>> bitmaps){
		Iterator<WeakReference<Bitmap>> iter = bitmaps.iterator();
		while(iter.hasNext()){
			WeakReference<Bitmap> next = iter.next();
			Bitmap bitmap = next.get();
			if(bitmap!=null){
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}
}
