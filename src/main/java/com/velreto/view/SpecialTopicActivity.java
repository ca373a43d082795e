/*
 * Shows a special topic taken from the launching Intent: a header with its downloaded picture and
 * its description after an inline drawable, above an expanded two-level list in which each group
 * is a block of the topic and each child is one item. Tapping a child reads the item stored on its
 * title view and, by item type, opens an article, a web page or a forum thread. Each of these runs
 * in an AsyncTask that shows the shared progress dialog before it starts and hides it in
 * onPostExecute. The share button opens a four-choice dialog. Its WeChat choices run in the
 * background and its Weibo choices send text to the share helpers. The completion hooks at the end
 * report each share result as a toast.
 */
package com.velreto.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreto.dto.ContentDto;
import com.velreto.dto.SpecialTopicDto;
import com.velreto.service.BBSService;
import com.velreto.service.DataService;
import com.velreto.service.ToastHelper;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.ImageUtil;
import com.velreto.util.MACUtil;
import com.velreto.util.NetUtil;
import com.velreto.util.StringUtil;
import com.velreto.view.base.BaseShareActivity;
import com.velreto.view.forum.BBSContentActivity;
import com.velreto.widget.MyGroupListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialTopicActivity extends BaseShareActivity {
	private MyGroupListView mListView;
	private ImageView mHeaderImageView;
	private TextView mHeaderTextView;
	private SpecialTopicDto specialTopic;
	private List datalist;
	private ToastHelper toastHelper;
	/**
	 * Turns the src attribute of an img tag into an Android resource id, so it only works for
	 * numeric sources.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {  
		  
        @Override  
        public Drawable getDrawable(String source) {  
            // A src that is not a whole number throws NumberFormatException here.
            int id = Integer.parseInt(source);  
            // resolve the Drawable from its resource id, scaled to 70%
            Drawable d = getResources().getDrawable(id);  
            // The 0.7 factor is truncated by the int cast, so a 45x30 drawable gets bounds of
            // 31x21.
            d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*0.7), (int)(d.getIntrinsicHeight()*0.7));  
            return d;  
        }  
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_topic_layout);
		
		((TextView)this.findViewById(R.id.tvItemTitle)).setText("专题");
		
		mListView = (MyGroupListView)findViewById(R.id.main_listview);
		View headerView = getLayoutInflater().inflate(R.layout.special_topic_header, null);
		// The header is added before setAdapter is called below, which older list views require.
		mListView.addHeaderView(headerView);
		mHeaderImageView = (ImageView)headerView.findViewById(R.id.header_imageview);
		mHeaderTextView = (TextView)headerView.findViewById(R.id.header_textview);
		
		findViewById(R.id.contentmyshare).setVisibility(View.VISIBLE);
		
		toastHelper=new ToastHelper(this);
		
		//get data from intent
		Intent intent = getIntent();
		// The extra must be present, because the null result of a missing extra would fail on the
		// next line.
		specialTopic = (SpecialTopicDto)intent.getSerializableExtra("specialTopic");
		
		imageDownloader.download(specialTopic.getPicname(), mHeaderImageView);
		
		mListView.setAdapter(new SpecialTopicAdapter(specialTopic));
		mListView.setClickable(true);
		mListView.expand();
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
                return specialTopicChildClick(parent, v, groupPosition, childPosition, id);
			}
		});
		
		mHeaderTextView.setTextColor(Color.parseColor("#606262"));
		// Clearing the text first makes the inline image come before the description, since both
		// are then appended.
		mHeaderTextView.setText(""); 
        // inline drawable (by resource id) resolved through imageGetter
        mHeaderTextView.append(Html.fromHtml("<img src='2130838510'/>", imageGetter, null));
		mHeaderTextView.append(specialTopic.getDescription());
		datalist = new ArrayList<SpecialTopicDto.SpecialTopicItem>();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The item comes from the tag that getChildView puts on the row's title view, not from the
	 * adapter, whose getChild returns null. Type 0 opens an article, 8 a web page and 6 a forum
	 * thread, and any other type does nothing. It returns false, so the click is not reported as
	 * consumed.
	 */
	boolean specialTopicChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		TextView titleTextView = (TextView)v.findViewById(R.id.title_textview);
		SpecialTopicDto.SpecialTopicItem topitem=(SpecialTopicDto.SpecialTopicItem)titleTextView.getTag();
		switch(topitem.getType()){
		case 0:
			forwardContent(topitem);
			break;
		case 8:
			forwardWebContent(topitem);
			break;
		case 6:
			forwardBBSContent(topitem);
			break;
		default:
			break;
		}
		return false;
	}
	
	//============news
	private void forwardContent(final SpecialTopicDto.SpecialTopicItem item) {
		
		// 展示等待框
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}	
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				// With no item nothing is opened, and the dialog is hidden here and again in
				// onPostExecute.
				if (item == null) {
					// 隐藏等待框
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} else {
					// check content in local database
					if(mDBService.selectContext(item.getChannelid(), String.valueOf(item.getAid())) == null){
						Map param = new HashMap();
						param.put("typeid", item.getChannelid());
						param.put("articleId", item.getAid());
						param.put("imei", mDBService.getConfigItem("imei"));
						param.put("version",mDBService.getConfigItem("version"));
						param.put("client",mDBService.getConfigItem("client"));
						param.put("action", "content");
						ContentDto contentdto=DataService.getContentData(param);
						// insert to database
						if (contentdto != null) {
							mDBService.insertContent(contentdto);
						}
					}
					
					// The screen is opened even when the fetch returned null, so it relies on
					// whatever the database holds.
					Intent it = new Intent(SpecialTopicActivity.this, com.velreto.view.
							ContentGalleryActivity.class);
					it.putExtra("sectionid", item.getChannelid());
					it.putExtra("id", item.getAid());
					it.putExtra("publicName",item.getChannelname());
					startActivity(it);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// 隐藏等待框
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);		
	}
	
	//============bbs
	private void forwardBBSContent(final SpecialTopicDto.SpecialTopicItem item) {
		
		// 展示等待框
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}		
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				if (item == null) {
					// 隐藏等待框
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} else {
					Map param = new HashMap();
					param.put("tid", String.valueOf(item.getAid()));
					// When the device is not on Wi-Fi, the gsm flag is added to the request
					// parameters.
					if (!NetUtil.isWIFI(SpecialTopicActivity.this)) {
						param.put("gsm", "true");
					}
					List list = BBSService.getInstance().getDataContent(param);
					if (list.size() > 0) {
						Intent it = new Intent(SpecialTopicActivity.this,
								BBSContentActivity.class);
						it.putExtra("fid", item.getChannelid());
						it.putExtra("tid", item.getAid());
						// This cast works only if the class of the returned list implements
						// Serializable.
						it.putExtra("dataList", (Serializable)list);
						it.putExtra("publicName",item.getChannelname());
						SpecialTopicActivity.this.startActivity(it);
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// 隐藏等待框
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);
	}
	
	//============WEB
	private void forwardWebContent(final SpecialTopicDto.SpecialTopicItem item) {
		
		// 展示等待框
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				if (item == null) {
					// 隐藏等待框
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} else {
					Intent intent = new Intent(SpecialTopicActivity.this, WebBrowserActivity.class);
					intent.putExtra("URL", item.getUrl());
					intent.putExtra("publicName",item.getChannelname());
					startActivity(intent);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// 隐藏等待框
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);
		
		
	}
		
	///分享
	@SuppressLint("NewApi")
	public void onMyChannelClick(View v){
		// The order of these labels gives the which index used in the switch below: 0 and 1 are
		// WeChat, 2 is Sina Weibo and 3 is Tencent Weibo.
		String [] items={"分享到微信朋友圈","推荐给微信好友","分享到新浪微博","分享到腾讯微博"};
		// The share link carries the user id, the device MAC address and the topic id.
		String link="http://share.example/apiv2/zhuantishare/index.php?action=special&uid="+UserManager.sharedUserManager(this).getUid()+"&mac="+MACUtil.getLocalMacAddress(this)+
				"&specialId="+specialTopic.getId()+"&userid="+ UserManager.sharedUserManager(getApplicationContext()).getUid();
		int length=link.length();//长度
		// The plain-text description is cut so that it and the link stay within 220 characters.
		// With a 120-character link and a 150-character description, leave is 100. With an
		// 80-character description, leave is 80 and the whole text is kept. The title is not
		// counted.
		int leave=StringUtil.html2Text(specialTopic.getDescription()).length()>220-length ? (220-length) : StringUtil.html2Text(specialTopic.getDescription()).length();//剩余
		// The Tencent text keeps the full description and has no link.
		final String shareDataTenc=specialTopic.getTitle()+" "+StringUtil.html2Text(specialTopic.getDescription());
		
		// A "... " marker is always added, even when nothing was cut.
		final String shareData=specialTopic.getTitle()+" "+StringUtil.html2Text(specialTopic.getDescription()).substring(0,leave)+ "... "+" ";
		DialogInterface.OnClickListener onselect=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					dialog.cancel();
					// 展示等待框

					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					// The WeChat choices run off the main thread because building the share may
					// download the thumbnail from a URL.
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... arg0) {
							shareweixinfriends();
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							// 隐藏等待框
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);					
					break;
				case 1:
					dialog.cancel();
					// 展示等待框

					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... arg0) {
							shareweixin();
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							// 隐藏等待框
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);				
					break;
				case 2:					
					dialog.cancel();
					// The link is added after the cut text, which is why its length was subtracted
					// above.
					shareToSinaWeiBo(shareData + link, null);	
					break;
				case 3:
					dialog.cancel();
					HYHYShare.createShareTencentWBFactory().share(SpecialTopicActivity.this,shareDataTenc, null);
					break;
				}
				
			}			
		};
	
		AlertDialog.Builder builder=new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog)
		.setTitle("分享").setItems(items, onselect);
		AlertDialog alert=builder.create();
		// A fully transparent background, so only the list content shows.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.show();
		
	}
	
	
	/**
	 * Shares the raw description to a WeChat friend. The thumbnail is the picture of the first
	 * item in the first block when that picture is set, with the bundled weixinicon as the
	 * fallback. At least one block with at least one item is needed, or the get(0) calls throw
	 * IndexOutOfBoundsException.
	 */
	public void shareweixin(){
		String title = specialTopic.getTitle();
		String desc = specialTopic.getDescription();

		Resources res = getResources();

		Bitmap bitmap;
		if (specialTopic.getBlocklist().get(0).getSpecialItemList()
				.get(0).getLitpic() != null
				&& !specialTopic.getBlocklist().get(0).getSpecialItemList()
						.get(0).getLitpic().equals("")) {
			Drawable drawable = ImageUtil
					.getDrawableFromUrl(specialTopic.getBlocklist().get(0)
							.getSpecialItemList().get(0).getLitpic());
			// Casting null works, which is why null is checked next. A non-bitmap drawable would
			// throw ClassCastException here.
			BitmapDrawable bd = (BitmapDrawable) drawable;
			if (bd != null) {
				bitmap = bd.getBitmap();
			} else {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}

		} else {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		}
		
		String  url = "http://share.example/apiv2/zhuantishare/index.php?action=special&uid="
				+ UserManager.sharedUserManager(this).getUid()
				+ "&mac="
				+ MACUtil.getLocalMacAddress(this)
				+ "&specialId="
				+ specialTopic.getId()
				+ "&userid="
				+ UserManager.sharedUserManager(getApplicationContext()).getUid();

		shareToWeixin(this, desc, url, title, bitmap);
	}

	@JavascriptInterface
	public void shareweixinfriends(){
		String title = specialTopic.getTitle();
		
		String url = "http://share.example/apiv2/zhuantishare/index.php?action=special&uid="
				+ UserManager.sharedUserManager(this).getUid()
				+ "&mac="
				+ MACUtil.getLocalMacAddress(this)
				+ "&specialId="
				+ specialTopic.getId()
				+ "&userid="
				+ UserManager.sharedUserManager(getApplicationContext()).getUid();
		String desc = StringUtil.html2Text(specialTopic.getDescription());
		if(desc.length()>50){
			desc = desc.substring(0,50);
		}

		Resources res = getResources();

		Bitmap bitmap = null;
		// Any exception during the image lookup leaves bitmap null, and the share still goes ahead
		// without a thumbnail.
		try{
		if (specialTopic.getBlocklist().get(0).getSpecialItemList()
				.get(0).getLitpic() != null
				&& !specialTopic.getBlocklist().get(0).getSpecialItemList()
						.get(0).getLitpic().equals("")) {
			Drawable drawable = ImageUtil
					.getDrawableFromUrl(specialTopic.getBlocklist().get(0)
							.getSpecialItemList().get(0).getLitpic());
			BitmapDrawable bd = (BitmapDrawable) drawable;
			// A null download result throws NullPointerException here, which the catch below
			// absorbs.
			bitmap = bd.getBitmap();
		} else {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		}
		}catch(Exception e){
			
		}
		shareToWeixinFriends(this, desc,url, title,  bitmap);
	}
	
	/**
	 * The result code is ignored. Only the success flag picks which toast is shown.
	 */
	protected void completeSinaWeiBoSuccess(boolean isok, int CODE) {
		if(isok){
			toastHelper.show("分享新浪微博成功");
		}else{
			toastHelper.show("分享新浪微博失败");
		}
	}
	protected void completeWeixinSuccess(boolean isok, int CODE) {
		if(isok){
			toastHelper.show("分享微信成功");
		}else{
			toastHelper.show("分享微信失败");
		}
	}
	protected void completeWeixinFriendsSuccess(boolean isok, int CODE) {
		if(isok){
			toastHelper.show("分享微信朋友圈成功");
		}else{
			toastHelper.show("分享微信朋友圈失败");
		}
	}
	
	/**
	 * Groups are the topic's blocks and children are the block's items. Every child uses the
	 * news-item layout. getChild and getGroup return null and all ids are 0, so the click handler
	 * reads the item from the view tag instead.
	 */
	class SpecialTopicAdapter extends BaseExpandableListAdapter {
		SpecialTopicDto specialTopic;
		LayoutInflater inflater;
		class ChildNewsHolder {
			ImageView imageView;
			TextView titleTextView;
			TextView descriptionTextView;
		}
		
		class ChildBBSHolder {
			TextView titleTextView;
			TextView authorTextView;
			TextView repliesCountTextView;
			ImageView imageView;
		}
		
		public SpecialTopicAdapter(SpecialTopicDto specialTopic) {
			this.specialTopic = specialTopic;
			inflater = getLayoutInflater();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			getChildType(groupPosition, groupPosition);
			// The item is looked up before the recycling check, so both new and reused rows are
			// bound to the current data.
			SpecialTopicDto.SpecialTopicItem item = specialTopic.getBlocklist().get(groupPosition).getSpecialItemList().get(childPosition);
			// Inflates only when no row can be reused, and keeps the view lookups in a holder
			// stored as the row's tag.
			if (view == null) {
				ChildNewsHolder newsHolder = null;
				view = inflater.inflate(R.layout.special_topic_news_item, null);
				newsHolder = new ChildNewsHolder();
				newsHolder.imageView = (ImageView)view.findViewById(R.id.news_imageview);
				newsHolder.imageView.setVisibility(View.VISIBLE);
				newsHolder.titleTextView = (TextView)view.findViewById(R.id.title_textview);
				newsHolder.descriptionTextView = (TextView)view.findViewById(R.id.description_textview);
				view.setTag(newsHolder);								
			} 
			ChildNewsHolder newsHolder = (ChildNewsHolder)view.getTag();
			// specialTopicChildClick reads this tag to find out which item was tapped.
			newsHolder.titleTextView.setTag(item);
			
			
			// Visibility is set on every bind because a reused row may still show the state left
			// by its previous item.
			if (item.getLitpic() != null && !item.getLitpic().equals("")) {
				newsHolder.imageView.setVisibility(View.VISIBLE);
				imageDownloader.download(item.getLitpic(), newsHolder.imageView);
			} else {
				newsHolder.imageView.setVisibility(View.GONE);
			}
			
			newsHolder.titleTextView.setText(item.getTitle());
			newsHolder.descriptionTextView.setText(item.getDescription());

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null block list or a null block gives zero children.
			int count = 0;
			if (specialTopic.getBlocklist() != null && specialTopic.getBlocklist().get(groupPosition) != null)
				count = specialTopic.getBlocklist().get(groupPosition).getSpecialItemList().size();
			
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return specialTopic.getBlocklist().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}


		/**
		 * One view type per block, matching getChildType, which returns the group index. Types
		 * then run from 0 to the block count minus 1, and each group reuses only its own rows.
		 */
		public int getChildTypeCount() {
			return specialTopic.getBlocklist().size();
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Group rows have no holder, so the title view is looked up on every bind.
				view = inflater.inflate(R.layout.special_topic_group_item, null);
			}
			TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
			
			String title = specialTopic.getBlocklist().get(groupPosition).getStringNodeName();
			titleTextView.setText(title);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}
}
