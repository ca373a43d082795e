/*
 * Shows a channel's articles as a pull-to-refresh list where each row pairs two picture-and-title
 * cells, framed by a blank first row and a "load more" footer. onCreate reads the section and
 * flags from the intent, network state and stored config, wires listeners in init, then posts to
 * firstDataLoad, which fetches a page of 20 in the background and builds the adapter. Paging and
 * refresh go through Handler messages whose AsyncTasks call DataService.getTitleList and update
 * dataList and lastnum. Tapping a cell caches its content if needed and opens
 * ContentGalleryActivity, whose static dataList and listRowPos carry data back for onResume to
 * rebuild the list.
 */
package com.velreto.view.customerstencil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleDataCommon;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.util.NetUtil;
import com.velreto.util.StringUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 双列图文列表 Activity
 * */
public class CustomerPicTitleListActivity extends NightModeActivity{
	/**
	 * Set in onCreate; supplies the imei, version and client config values sent with every
	 * request, and caches titles, content and channel subscriptions.
	 */
	private DBService dbservice=null;
	/**
	 * Can only become true off WiFi, when the stored config item "hiddienWIFIMoreData" is "1";
	 * while true, scrolling to the footer never loads a page.
	 */
	private boolean hiddienWIFIMoreData=false;
	private int channelType = 0;
	/**
	 * Flat list of TitleListDto items. It is replaced by the first load and by a refresh, extended
	 * by paging, and passed to the gallery. onResume may swap it for
	 * ContentGalleryActivity.dataList.
	 */
	public List dataList= new ArrayList();
	private PullToRefreshListView customListView;
	private TitleViewListAdapter titleViewadapter=null;
	/**
	 * Set when a next-page request is posted and cleared in addListDataHandeler's onPostExecute,
	 * so the scroll and click listeners skip posting a second request meanwhile.
	 */
	private boolean requesting=false;
	/**
	 * Read from the same "sectionid" extra as _sectionid; used by paging, refresh, item clicks and
	 * subscription.
	 */
	private String sectionid="";
	/**
	 * Cleared when a page or refresh returns an empty list and set again on pull-to-refresh; while
	 * false the footer shows the no-more-data text instead of loading.
	 */
	private boolean enableload=true;
	/**
	 * Id of the last fetched item as text, sent as lastArticleId by the next page request; null
	 * until a load returns data.
	 */
	private String lastnum;
	public static final int REFRESH_DATA = 1;
    public static final int ADDMORE_DATA = 2;
    /**
     * Intent extras used for the first load's analytics event and as the fallback channel record
     * in onMyChannelClick.
     */
    private String _sectionid;
    private String _publicName;
    private String _imagePic;
    private String _type;
	
    //位置标识
    private int position = 0;
    //3G/GPRS下是否隐藏图片
    private boolean isHiddenPic = false;
    //是否显示图片，若3G/GPRS下显示图片将提示用户，当用户首次选择不显示图片时用来标示
    private boolean isShowPic = true;
    private ImageView maskimg=null;
    /**
     * Looks up each of a row's four views on first access and keeps it; getView makes a new holder
     * per call, so the cache lasts only for that call.
     */
    public class ViewHolder {
		private View baseView;
		public ImageView vw_ItemPortrait1;
		public ImageView vw_ItemPortrait2;
		public TextView tvTitle1;
		public TextView tvTitle2;
		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}
		public ImageView getItemPortrait1() {
			if (vw_ItemPortrait1 == null)
				vw_ItemPortrait1 = (ImageView) baseView.findViewById(R.id.vw_ItemPortrait1);
			return vw_ItemPortrait1;
		}
		public ImageView getItemPortrait2() {
			if (vw_ItemPortrait2 == null)
				vw_ItemPortrait2 = (ImageView) baseView.findViewById(R.id.vw_ItemPortrait2);
			return vw_ItemPortrait2;
		}
		public TextView getTvTitle1() {
			if (tvTitle1 == null)
				tvTitle1 = (TextView) baseView.findViewById(R.id.tvTitle1);
			return tvTitle1;
		}
		
		public TextView getTvTitle2() {
			if (tvTitle2 == null)
				tvTitle2 = (TextView) baseView.findViewById(R.id.tvTitle2);
			return tvTitle2;
		}
	}
	
	/**
	 * Turns the flat TitleListDto list into TitleDataCommon pairs, one per row, with a blank view
	 * first and the footer last. Example: five items of adtype "-1" give three rows, the last with
	 * a null second cell, so getCount returns 5.
	 */
	public class TitleViewListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<TitleDataCommon> alls  = new ArrayList<TitleDataCommon>();
		private Context context;
		/**
		 * After construction with a list, holds the first item when its adtype is not "-1",
		 * otherwise null.
		 */
		private TitleListDto titleListDto = new TitleListDto(); //顶部焦点图对象
		public TitleViewListAdapter(Context con,List<TitleListDto> list) {
			if(list!=null){
				alls =  this.getTitleDataCommonList(list);
				titleListDto = getTitleListDto(list);
		}	
		context=con;
		// The inflater comes from the activity, not from con.
		inflater = getLayoutInflater();
	}

	public int getCount() {
		// Example: 3 pairs give 5 positions: 0 is blank, 1 to 3 are pairs, 4 is the footer.
		return alls.size()+2; //数据加上顶部和底部的两条数据
	}

	/**
	 * An out-of-range index makes the caught exception leave o null, so null is returned instead
	 * of throwing.
	 */
	public Object getItem(int position) {
		Object o = null;
		try{
			o = alls.get(position);
		}catch(Exception e){
		}
		return o;
	}

	public long getItemId(int position) {
		// Position 1, the first pair, gets id 0; the blank row gets -1.
		return position-1;
	}
	
	/**
	 * The new page is paired on its own before appending, so if the previous page had an odd count
	 * its last row keeps a null second cell.
	 */
	public void addMoreData(List<TitleListDto> moreStatus)
    {
		alls.addAll(getTitleDataCommonList(moreStatus));
		this.notifyDataSetChanged();
		System.gc();
    }
	
	/**
	 * A new view is inflated on every call; convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position == 0) { // 顶部占位 			
			v = new View(context);
		} else if(position == getCount()-1){ //底部加载更多提示
			LayoutInflater factory = LayoutInflater.from(context);
			v = factory.inflate(R.layout.list_moreitems, null);
			((TextView)v.findViewById(R.id.textView)).setText("显示下20条");
		} else {
			// Shift past the blank row: position 1 shows alls.get(0).
			final int p =position-1;
		    v = inflater.inflate(R.layout.pic_title_listitem, null);
		   
		    ViewHolder viewCache = new ViewHolder(v);
			v.setTag(viewCache);
			ImageView itemPortrait1 = viewCache.getItemPortrait1();
			ImageView itemPortrait2 = viewCache.getItemPortrait2();
			TextView tvTitle1 = viewCache.getTvTitle1();
			TextView tvTitle2 = viewCache.getTvTitle2();
			
			try {
				// A cell is filled only when its dto exists. The dto goes into the image's tag,
				// which enterchannel reads as the clicked article. Pictures load only when
				// isShowPic is true, and titles are cut by StringUtil.subString to 8 with "...".
				TitleListDto dto = alls.get(p).getDto1();  
				if (dto != null) {
					if(isShowPic) {
						imageDownloader.download(dto.getPic(), itemPortrait1);
					}
					tvTitle1.setText(StringUtil.subString(dto.getTitle(),8,"..."));
					itemPortrait1.setTag(dto);//赋值每一个子项的 点击事件参数
				}
				
				TitleListDto dto2 = alls.get(p).getDto2();  
				if (dto2 != null) {
					if(isShowPic) {
						imageDownloader.download(dto2.getPic(), itemPortrait2);
					}
					tvTitle2.setText(StringUtil.subString(dto2.getTitle(),8,"..."));
					itemPortrait2.setTag(dto2);//赋值每一个子项的 点击事件参数
				}
		    } catch (Exception e) {
	        }
		}	
		return v;
	  }
	/*
	 * 把已有的Title数据List 重新拼装成TitleDataCommon的List。
	 * 为了实现左右一样的TextView的数据
	 */
	public List getTitleDataCommonList(List<TitleListDto> list){
		// Pairs start only at adtype "-1" items; the item after is taken as the second cell
		// whatever its adtype. Example: adtypes [x, -1, -1, -1] skip index 0, pair 1 with 2, then
		// pair 3 with null, giving two rows.
		List returnList = new ArrayList();
		for(int i=0;i<list.size();i++){
			TitleDataCommon datacommon = new TitleDataCommon();
			if(list.get(i).getAdtype().equals("-1")){ //只把-1类型的数据两两组合，其他类型直接跳过
				datacommon.setDto1(list.get(i));
				//判断i+1位置是否存在
				if(i+1!=list.size()){
					datacommon.setDto2(list.get(i+1));
		        }else{
		        	datacommon.setDto2(null);
		        }
				// With the loop's own increment this advances by two, past the item just used as
				// the second cell.
				i++;//每循环一次，数据加2
			}else{
				// Items starting no pair add no row.
				continue;
			}
			returnList.add(datacommon);
		}
		return returnList;
	}
	/*
	 * 提取顶部焦点图数据
	 */
	public TitleListDto getTitleListDto(List<TitleListDto> list){
		//首条数据不是-1类型时作为焦点图返回，否则返回null
		if(!list.get(0).getAdtype().equals("-1")){
			return list.get(0);
		}
		return null;
	
	 }
}
     
  //第一次加载数据
	Handler firstDataLoad=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Date nowDate = new Date();
					nowDate.getTime();
					// Logs the "enterchannel" event with publicName and sectionid joined by "__",
					// e.g. "News__12".
					DataAnalysis.onEvent(
							CustomerPicTitleListActivity.this,"enterchannel",_publicName+"__"+_sectionid);
				
					Map param = new HashMap();
					param.put("action", "list");
					param.put("typeid", _sectionid);
					param.put("limit", "20");
					param.put("imei",dbservice.getConfigItem("imei"));
					param.put("version",dbservice.getConfigItem("version"));
					param.put("client",dbservice.getConfigItem("client"));
					// Only the first load sends position=location; paging adds lastArticleId
					// instead.
					param.put("position", "location");
					
					dbservice.selectTitleItem(_sectionid, 20);
					// Runs on the background thread; a null result is handled in onPostExecute.
					List<TitleListDto> list = DataService.getTitleList(param);
					
					dbservice.insertTitleItem(list);
					dataList=list;
					if (dataList != null && dataList.size() > 0) {
						// The last item's id becomes the paging cursor, e.g. id 1057 gives "1057".
						lastnum = String.valueOf(((TitleListDto) dataList.get(dataList.size() - 1)).getId());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// A null or empty result shows the network error toast (what 0) and sets no
					// adapter; the progress dialog is dismissed in both cases.
					if (dataList != null && dataList.size() != 0) {
						// On a non-WiFi connection the adapter is created only after the user
						// answers, so the prompt can't be dismissed without an answer. Both buttons
						// set isShowPic first, then build the adapter.
						if (isHiddenPic) {
							final AlertDialog.Builder msgBox = new AlertDialog.Builder(CustomerPicTitleListActivity.this);
							msgBox.setMessage("非wifi下加载图片会消耗大量流量，是否加载图片？");
							msgBox.setCancelable(false);
							msgBox.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isShowPic = true;
									titleViewadapter = new TitleViewListAdapter(getApplicationContext(),dataList);
									customListView.setAdapter(titleViewadapter);
								}
							});
							msgBox.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isShowPic = false;
									titleViewadapter = new TitleViewListAdapter(getApplicationContext(),dataList);
									customListView.setAdapter(titleViewadapter);
								}
							});
							msgBox.show();
						} else {
							titleViewadapter = new TitleViewListAdapter(getApplicationContext(),dataList);
							customListView.setAdapter(titleViewadapter);
						}
					} else {
						showInfoHandler.sendEmptyMessage(0);
					}
					if(mProgressDialog!=null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
				}
				
			}.execute((Void) null);
			
		}
	};
	//添加数据
	Handler addListDataHandeler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message's bundle is not read; the section comes from the sectionid field and the
			// cursor from lastnum.
			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("lastArticleId", lastnum);
			param.put("imei",dbservice.getConfigItem("imei"));
			param.put("version",dbservice.getConfigItem("version"));
			param.put("client",dbservice.getConfigItem("client"));
			new AsyncTask<Map, Void, List>() {
				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPostExecute(List result) {
					// Cleared before checking the result, so whatever the outcome a later scroll
					// or click can request again.
					requesting = false;
					List<TitleListDto> list = (List<TitleListDto>) result;
					// Null means failure: loading stays enabled so the footer can retry. An empty
					// list means the end, so enableload is cleared and the no-more-data toast
					// shown.
					if (list == null) {
						if(mProgressDialog!=null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						showInfoHandler.sendEmptyMessage(0);
					} else if (list.size() == 0) {
						if(mProgressDialog!=null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						enableload=false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// Both are extended: dataList feeds the gallery and the cursor, the
						// adapter holds the pairs.
						dataList.addAll(list);

						titleViewadapter.addMoreData(list);

						lastnum = String.valueOf(list.get(list.size()- 1).getId());
					}
					if(mProgressDialog!=null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
				}

			}.execute(param);
		}
	};
	
	//刷新数据
	Handler updateListDataHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getBoolean("reflush");
			dbservice.selectTitleItem(sectionid, 10);
			Date nowDate = new Date();
			nowDate.getTime();
			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("imei",dbservice.getConfigItem("imei"));
			param.put("version",dbservice.getConfigItem("version"));
			param.put("client",dbservice.getConfigItem("client"));
			new AsyncTask<Map, Void, List>() {
				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPostExecute(List result) {
					// Called first so the pull header resets for every outcome.
					customListView.onRefreshComplete();
					List<TitleListDto> list = result;
					if (list == null) {
						showInfoHandler.sendEmptyMessage(0);
					} else if (list.size() == 0) {
						enableload=false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// On success the section's cached titles and content are replaced by this
						// list. A new adapter, dataList and lastnum restart from it, dropping
						// pages loaded earlier.
						dbservice.removeTitleList(sectionid);
						dbservice.removeContentList(sectionid);

						dbservice.insertTitleItem(list);

						titleViewadapter = new TitleViewListAdapter(getApplicationContext(),list);
						customListView.setAdapter(titleViewadapter);
						dataList = list;
						if (dataList != null && dataList.size() > 0) {
							lastnum = String.valueOf(((TitleListDto) dataList.get(dataList.size() - 1)).getId());
						}
					}
				}

			}.execute(param);	
		}
	};
	
	/**
	 * what 0 shows the network error toast, 1 the no-more-data toast; other values show nothing.
	 */
	Handler showInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),"网络异常，无法获得数据",Toast.LENGTH_SHORT).show();
			    break;
			case 1:
				Toast.makeText(getApplicationContext(),"没有更多的数据了~",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Shows the timeout toast for any message, ignoring what.
	 */
	private final Handler showNodataInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(CustomerPicTitleListActivity.this,"请求超时 网络不给力哦",Toast.LENGTH_SHORT).show();
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		MobclickAgent.onError(this);
		setContentView(R.layout.pic_title_listview);
		_sectionid = getIntent().getStringExtra("sectionid");
		_publicName=getIntent().getStringExtra("publicName");
		_imagePic=getIntent().getStringExtra("imagePic");
		_type=getIntent().getStringExtra("type");
		String hiddenadd=getIntent().getStringExtra("hiddenadd");
		if(hiddenadd!=null && hiddenadd.toLowerCase().equals("true")){
		}	
		dbservice = DBService.getSharedDBService(this);
		customListView = (PullToRefreshListView)findViewById(R.id.listView);
		customListView.onInterceptTouchEvent=true;
		maskimg=(ImageView) findViewById(R.id.maskimg);
		// Initial list from the intent; firstDataLoad replaces it once its fetch finishes.
		dataList=(List) getIntent().getSerializableExtra("dataList");
		FrameLayout hiddenfreelook = (FrameLayout) findViewById(R.id.freelook_title);
		hiddenfreelook.setVisibility(FrameLayout.GONE);
		if(NetUtil.checkNet(this)){
			if(!NetUtil.isWIFI(this)){
				
			}
		}
		//非wifi下是否隐藏加载更多
		if(!NetUtil.isWIFI(this)){
			// A missing config item is stored as "0"; only "1" hides auto-loading.
			String hiddenWIFIMoreDataTemp=dbservice.getConfigItem("hiddienWIFIMoreData");
			if(hiddenWIFIMoreDataTemp==null){
				dbservice.addConfigItem("hiddienWIFIMoreData", "0");
				hiddenWIFIMoreDataTemp="0";
			}
			if(hiddenWIFIMoreDataTemp!=null && hiddenWIFIMoreDataTemp.equals("1")){
				this.hiddienWIFIMoreData=true;
			}else{
				this.hiddienWIFIMoreData=false;
			}
		}else{
			hiddienWIFIMoreData=false;
		}
		// firstDataLoad reads this to decide whether to ask before loading pictures.
		isHiddenPic = NetUtil.isHiddenPic(this);
		sectionid=this.getIntent().getStringExtra("sectionid");
		channelType=dbservice.getChannelTypeBySectionid(sectionid);
		
		//设置标题
		TextView titleview=(TextView)findViewById(R.id.tvItemTitle);
		if(_publicName!=null){
			titleview.setText(_publicName);
		}
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
		// Must run after customListView is found, since it registers listeners on it.
		init();
		//重置图集页共享的列表数据和位置
		ContentGalleryActivity.dataList=null;
		ContentGalleryActivity.listRowPos=0;
		// Posted last so flags, listeners and the reset statics are in place before the load runs.
		firstDataLoad.sendEmptyMessage(0);
	}
	
	//点击进入文章方法
	public void enterchannel(View view) {
		// Shows the progress dialog; its onPostExecute dismisses it.
		if(mProgressDialog!=null && !mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The tag is the TitleListDto that getView set on the tapped image; with no tag,
				// nothing opens.
				TitleListDto dto = (TitleListDto) view.getTag();
				if (dto == null) {
					if(mProgressDialog!=null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
				} else {
					ContentDto contentdto;
					// Content is fetched only when none is cached for this section and article,
					// and stored only when the fetch returns non-null.
					if (dbservice.selectContext(sectionid, String.valueOf(dto.getId())) == null) {
						Map param = new HashMap();
						param.put("typeid",sectionid);
						param.put("articleId", String.valueOf(dto.getId()));
						param.put("imei",dbservice.getConfigItem("imei"));
						param.put("version",dbservice.getConfigItem("version"));
						param.put("client",dbservice.getConfigItem("client"));
						param.put("action", "content");
						contentdto = DataService.getContentData(param);
						if (contentdto != null) {
							dbservice.insertContent(contentdto);
						}
					}
					
					Intent it = new Intent(CustomerPicTitleListActivity.this,ContentGalleryActivity.class);
					it.putExtra("sectionid", sectionid);
					it.putExtra("dataList",(Serializable) dataList);
					it.putExtra("id", String.valueOf(dto.getId()));
					it.putExtra("publicName", _publicName);
					
					// Stores ceil(i/2) for the matching index: i = 0 gives 0, i = 3 gives 2, i = 4
					// gives 2.
					for(int i=0;i<dataList.size();i++){
						if(((TitleListDto)dataList.get(i)).getId()== dto.getId()){
							if(i%2==0){
								ContentGalleryActivity.listRowPos=i/2;
							}else{
								ContentGalleryActivity.listRowPos=(i/2)+1;
							}
						}
					}
					// Saved so onResume can tell whether the gallery changed listRowPos.
					position = ContentGalleryActivity.listRowPos;
					startActivity(it);
				}	
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(mProgressDialog!=null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
			}

		}.execute((Void) null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	    if(mProgressDialog!=null && mProgressDialog.isShowing()){
	    	mProgressDialog.dismiss();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshed here, but only firstDataLoad reads it, so no prompt appears on resume.
		isHiddenPic = NetUtil.isHiddenPic(this);
		if(mProgressDialog!=null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		// The list is rebuilt only when the gallery left a row differing from the one saved at
		// launch. After onCreate both are 0, so the first resume rebuilds nothing. The gallery's
		// list replaces dataList when non-empty. A row of 2 or more selects row/2+1, e.g. 6
		// selects position 4. Both statics are then reset to 0 and null.
		if(position != ContentGalleryActivity.listRowPos){
			if(ContentGalleryActivity.dataList!=null && ContentGalleryActivity.dataList.size()>0){
				dataList=ContentGalleryActivity.dataList;
			}
			titleViewadapter = new TitleViewListAdapter(getApplicationContext(),dataList);
			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			if(ContentGalleryActivity.listRowPos>=2){
				customListView.setSelection((ContentGalleryActivity.listRowPos/2)+1);
			}
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;
		
		}
	}
	
	public void init() {
		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Keeps the list's firstItemIndex in step with the first visible position.
				customListView.firstItemIndex=firstVisibleItem;
				
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				/* 滚动到最下边自动加载更多 */
				if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == view.getCount() - 1 && enableload) {
					// Runs when scrolling stops or changes state with the footer visible. The
					// footer's textView shows loading, and the page is posted unless one is in
					// flight.
					if (!requesting) {
						((TextView) view.findViewById(R.id.textView)).setText("加载中....");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("sectionid", sectionid);
						msg.setData(data);
						addListDataHandeler.sendMessage(msg);
						requesting = true;
					}
				} else if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == view.getCount() - 1 && enableload == false) {
					((TextView) view.findViewById(R.id.textView)).setText("没有更多数据了");	
				}
			}
		});
		// 下拉刷新
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			// Re-enables paging, since a refresh starts the list over, and posts to
			// updateListDataHandler.
			public void onRefresh() {
				enableload=true;
				String this_sectionid = sectionid;
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("sectionid", this_sectionid);
				data.putBoolean("reflush", true);
				msg.setData(data);
				updateListDataHandler.sendMessage(msg);
			}

		});
		
		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				
				// The footer is the list's last position, after the pull header, the blank row and
				// the paired rows. The flag blocks a second request while a page is in flight.
				if(position == parent.getCount()-1 && enableload && !requesting){
					// Set here rather than in the task so a fast second click is already blocked.
					requesting = true;
					if((TextView) view.findViewById(R.id.textView)!=null){
						((TextView) view.findViewById(R.id.textView)).setText("加载中....");
					}
					// The background task only posts the message. The handler was created on the
					// main thread, so the fetch and adapter update still start there.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("sectionid", sectionid);
							msg.setData(data);
							addListDataHandeler.sendMessage(msg);
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							if(mProgressDialog!=null && mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);
					
				}else if(!enableload && view!=null){
					if((TextView) view.findViewById(R.id.textView)!=null){
					((TextView) view.findViewById(R.id.textView)).setText("没有更多数据了");
					}
				}
			}
	    });
	}
	
	
	
	
	//隐藏遮罩层
	public void hiddenmask(View OnClickMenu){
		// Hides the mask layout and its image, as onCreate does.
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
	}
	public void onMyChannelClick(View target) {
		int order;
		ChannelDataDto channelselect=dbservice.getChannelItem(sectionid);
		// New subscriptions are ordered one past selectMapItemNumber.
		order = dbservice.selectMapItemNumber()+1;
		// The stored channel record is preferred; without one, the intent extras are saved with an
		// empty url.
		if(channelselect!=null){
			dbservice.insertMapItem(channelselect.getSectionId(), channelselect.getType(), channelselect.getImgPic(), channelselect.getName(), channelselect.getUrl(), order);
			Toast.makeText(getApplicationContext(),"订阅'"+channelselect.getName()+"'频道成功！",Toast.LENGTH_SHORT).show();
		}else{
			dbservice.insertMapItem(_sectionid,_type, _imagePic, _publicName,"", order);
			Toast.makeText(getApplicationContext(),"订阅'"+_publicName+"'频道成功！",Toast.LENGTH_SHORT).show();
		}
		Button addbut=((Button)findViewById(R.id.add));
		// The add button is hidden after subscribing.
		addbut.setVisibility(View.GONE);		
	}
}
