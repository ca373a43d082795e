/*
 * Shows a pull-to-refresh list of titles for one section, starting from the list passed in the
 * intent. It pages older titles from the server after the last loaded id and replaces the list and
 * its database cache on a pull refresh. A tapped title is opened in ContentGalleryActivity after
 * its content is cached. The fields dataList, lastnum, requesting and enableload are shared by the
 * scroll, click and refresh listeners and by the handlers, all of which run on the main thread.
 * The static ContentGalleryActivity.dataList and listRowPos carry the list and row back from the
 * gallery, and onResume picks them up. A subscribe button, a first-visit mask and a submission
 * button are shown or hidden from config and subscription state.
 */
package com.velreto.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.DataTypeDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DBService;
import com.velreto.service.DataService;
import com.velreto.service.UserManager;
import com.velreto.util.FunctionController;
import com.velreto.util.NetUtil;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * 简单的标题列表
 */
public class SimpleTitleListActivity extends NightModeActivity {
	
	public static final int REFRESH_DATA = 1;
	public static final int ADDMORE_DATA = 2;
	
	/**列表view*/
	private PullToRefreshListView customListView;

	/**是否列表正在请求数据*/
	private boolean requesting = false;
	/**频道id*/
	private String sectionid = "";
	
	/**是否加载更多*/
	private boolean enableload = true;
	/**标题集合*/
	public List dataList = new ArrayList();
	
	/**
	 * Copies of the intent extras. When the section is missing from the channel table,
	 * onMyChannelClick subscribes with these values, and _sectionid also decides whether the
	 * submission button is shown.
	 */
	private String _sectionid;
	private String _publicName;
	private String _imagePic;
	private String _type;
	
	private ImageView maskimg;
	/**
	 * Row last opened from this list, stored together with ContentGalleryActivity.listRowPos.
	 * onResume rebinds only when the two differ.
	 */
	private int position = 0;
	
	/**
	 * Id of the last loaded title, sent as lastArticleId to fetch the next page. It stays empty
	 * until any data exists.
	 */
	private String lastnum = ""; 
	List<DataTypeDto> channelPopwindowlist;
	
	/**
	 * When true, reaching the bottom never loads more and the footer text is left unchanged. It
	 * can only become true off WiFi.
	 */
	private boolean hiddienWIFIMoreData = false;
	private int channelType=0;
	/**
	 * 显示标题列表
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//去掉当前activity的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_title_listview);
		
		// Extras read before any view work. sectionid is read again below from the same
		// "sectionid" extra.
		_sectionid = getIntent().getStringExtra("sectionid");
		_publicName = getIntent().getStringExtra("publicName");
		_imagePic = getIntent().getStringExtra("imagePic");
		_type = getIntent().getStringExtra("type");
		boolean isHiddenAdd = false;
		String hiddenadd = getIntent().getStringExtra("hiddenadd");
		// Only a "hiddenadd" value of "true", in any letter case, hides the subscribe button and
		// the mask. A missing or other value keeps them subject to the checks below.
		if(hiddenadd != null && hiddenadd.toLowerCase().equals("true")){
			isHiddenAdd = true;
		}
		// 取得屏幕参数
		new DisplayMetrics();
		getResources().getDisplayMetrics();
		maskimg = (ImageView)findViewById(R.id.maskimg);
		// The list passed in the intent replaces the empty default. If the extra is absent it
		// becomes null, and the adapter then reports zero rows, not even the footer.
		dataList = (List) getIntent().getSerializableExtra("dataList");
		
		// Picture setting is read here and again after every load, so rows bound later follow the
		// current network setting.
		isHiddenPic = NetUtil.isHiddenPic(SimpleTitleListActivity.this);
		if(NetUtil.checkNet(this) && !NetUtil.isWIFI(this)){
		}
		if(!(NetUtil.isWIFI(this))){
			//如果无wifi则判断是否设置了只有wifi才增加加载更多的按钮
			String state = mDBService.getConfigItem("hiddienWIFIMoreData");
			// A missing setting is stored as "0" the first time. Only an explicit "1" turns off
			// loading on scroll while off WiFi.
			if(state == null){
				mDBService.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}
			if(state != null && state.equals("1")){
				hiddienWIFIMoreData = true;
			}else{
				hiddienWIFIMoreData = false;
			}
		}else{
			hiddienWIFIMoreData = false;
		}
		
		sectionid = getIntent().getStringExtra("sectionid");
		
		channelType = mDBService.getChannelTypeBySectionid(sectionid);
		TextView titleView = (TextView)findViewById(R.id.tvItemTitle);
		if(_publicName != null) {
			titleView.setText(_publicName);
		}
		
		// Example: a passed list ending with a title whose id is 5021 sets lastnum to "5021", and
		// the first page load asks for titles after it.
		if(dataList != null && dataList.size()>0){
			lastnum = String.valueOf(((TitleListDto) dataList.get(dataList.size()-1)).getId());
		}
		
		customListView = (PullToRefreshListView) findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;
		//绑定数据源
		titleViewadapter = new TitleViewListAdapter(this, dataList);
		customListView.setAdapter(titleViewadapter);
		
		//判断是否显示订阅按钮
		if(!isHiddenAdd){
			// The subscribe button is shown only for a section that has no map item yet.
			boolean hasItem = mDBService.hasMapItem(sectionid);
			if (!hasItem) {
				Button btn_add = (Button) findViewById(R.id.add);
				btn_add.setVisibility(View.VISIBLE);
			}
			//判断订阅按钮是否显示提示
			if (!hasItem && (mDBService.getConfigItem("mask_channel") == null
							|| mDBService.getConfigItem("mask_channel").equals(""))) {
				// The mask stays visible only on the first unsubscribed visit, when mask_channel
				// is still unset. Storing "true" keeps it hidden on every later visit.
				mDBService.addConfigItem("mask_channel", "true");
			} else {
				findViewById(R.id.masklayout).setVisibility(View.GONE);
				maskimg.setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.masklayout).setVisibility(View.GONE);
			maskimg.setVisibility(View.GONE);
		}
		init();
		
		// Clearing the gallery hand-off leaves listRowPos equal to position (both 0), so onResume
		// does not rebind from stale values left by an earlier gallery.
		ContentGalleryActivity.dataList = null;
		ContentGalleryActivity.listRowPos = 0;
		
		newsPostBtn = findViewById(R.id.title_right_btn_post_news);
		if (FunctionController.showTouGao(_sectionid)) {

			initNewsPostBtn(newsPostBtn, this, mDBService);
		} else {
			hideNewsPostBtn();
		}
		
	}

	private View newsPostBtn;

	private void hideNewsPostBtn() {
		newsPostBtn.setVisibility(View.GONE);
	}

	/**
	 * Static so another Activity can reuse it. With no user name it offers login, anonymous
	 * submission or cancel. With a user name it starts NewsPostActivity directly with uid and
	 * uname. Each start uses startActivityForResult, so results return to the passed activity.
	 */
	public static void initNewsPostBtn(View newsPostBtn, final Activity activity, DBService mDBService) {

		newsPostBtn.setVisibility(View.VISIBLE);
		newsPostBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if (UserManager.sharedUserManager(activity).getUserName() == null || UserManager.sharedUserManager(activity).getUserName().equals("")) {
					new AlertDialog.Builder(activity)
							.setTitle("您还没有登录")
							.setMessage("登录投稿会奖励金币，您要登录吗？")
							.setPositiveButton("登录", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(activity, LoginActivity.class);
									// The result comes back to the given activity's
									// onActivityResult. In this class, a RESULT_OK taps the button
									// again.
									activity.startActivityForResult(intent, REQ_CODE_TOUGAO_LOGIN);
								}
							})
							.setNeutralButton("匿名投稿",  new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(activity, NewsPostActivity.class);
									intent.putExtra("typeid", "773");
									activity.startActivityForResult(intent, REQ_CODE_TOUGAO_DIRECT);
								}
							})
							.setNegativeButton("取消", null)
							.create().show();

				} else {
					
					Intent intent = new Intent(activity, NewsPostActivity.class);
					intent.putExtra("uid", UserManager.sharedUserManager(activity).getUid());
					intent.putExtra("uname", UserManager.sharedUserManager(activity).getUserName());
					intent.putExtra("typeid", "773");
					activity.startActivityForResult(intent, REQ_CODE_TOUGAO_DIRECT);
				}
				
			}
		});
		
	}
	
	/**
	 * activity暂停时关闭progressDialog
	 */
	public void onPause() {
		super.onPause();
		if(mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Request codes that tell the two launches apart. onActivityResult acts only on the login
	 * code.
	 */
	private static final int REQ_CODE_TOUGAO_DIRECT = 45622;
	private static final int REQ_CODE_TOUGAO_LOGIN = 0xB256;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Signed in from the submit button's dialog: on to the submission, as a second tap goes.
		if (requestCode == REQ_CODE_TOUGAO_LOGIN && resultCode == RESULT_OK) {
			// The second pass through the listener sees the new user name and opens the submission
			// form with uid and uname. If the name is still empty, the dialog appears again.
			newsPostBtn.performClick();
		}
	}
	
	protected void onResume() {
		super.onResume();
		if(mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// The two values differ only when the gallery moved to another row. The list is then
		// rebound to the gallery's list when that list is non-empty, and the view scrolls to the
		// row, but only for rows 4 and above. Example: a return at row 12 selects row 12, while a
		// return at row 2 leaves the list at its top.
		if(position != ContentGalleryActivity.listRowPos) {
			if(ContentGalleryActivity.dataList != null && ContentGalleryActivity.dataList.size()!=0) {
				dataList = ContentGalleryActivity.dataList;
			}
			titleViewadapter = new TitleViewListAdapter(getApplicationContext(),  dataList);
			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			if(ContentGalleryActivity.listRowPos >= 4){
				customListView.setSelection(ContentGalleryActivity.listRowPos); // 定位到选中的条目
			}
			// The hand-off is reset after use so the next resume does not rebind again.
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;
		}
	}
	
	public void init() {
		//监听滑动的事件
		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//设置第一个可见的条目索引给自定义控件使用的变量
				customListView.firstItemIndex = firstVisibleItem;
			}
			//滚动到底部时加载更多
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The bottom is reached when the last visible row is the last row. With enableload
				// false, only the footer text changes.
				if(!hiddienWIFIMoreData && view.getLastVisiblePosition() == view.getCount()-1 
						&& enableload == true){
					if (!requesting) {
						((TextView) view.findViewById(R.id.textView)).setText("加载中....");
								// The handler builds its request from the sectionid field, not
								// from this bundle. It runs later on the main looper, so setting
								// requesting right after the send still happens before the load
								// starts.
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("sectionid", sectionid);
								msg.setData(data);
								addListDataHandeler.sendMessage(msg);
						// requesting guards against repeat loads; the footer click sets it too.
						requesting = true;
					}
				}else if(!hiddienWIFIMoreData &&  view.getLastVisiblePosition() == view.getCount()-1 
						&& enableload == false){
					((TextView) view.findViewById(R.id.textView)).setText("没有更多数据了");
				}
			}
		});
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh starts again from the first page, so paging that was stopped by an
				// empty page is allowed again.
				enableload = true;
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("sectionid", sectionid);
				data.putBoolean("reflush", true);
				msg.setData(data);
				updateListDataHandler.sendMessage(msg);
			}
		});
		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				/*
				 * 判断当点击的条目是最后一个(也就是“更多”按钮)的时候,进行数据的增加
				 * 因为还有另一个是刷新控件头部的view，所以这里两个position进行判断
				 */
				if ((position - 1) == dataList.size() && enableload) {
					// A load already under way is not asked for again.
					if (requesting) {
						return;
					}
					requesting = true;
					((TextView) view.findViewById(R.id.textView)).setText("加载中....");
					// The background step only posts to addListDataHandeler. The fetch runs in
					// that handler's own task, so this onPostExecute may close the dialog before
					// the page arrives.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// 增加数据
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("sectionid", sectionid);
							msg.setData(data);
							addListDataHandeler.sendMessage(msg);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// 当执行完增加数据后
							// 把进度条隐藏掉
							if(mProgressDialog!=null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}

					}.execute((Void) null);
				} else if((position - 1) == dataList.size()&&enableload==false){
					((TextView) view.findViewById(R.id.textView)).setText("没有更多数据了");
				}
				else {
					/*
					 * 当不是最后一项的时候打开所点击条目的内容
					 */
					try{
						// execute throws RejectedExecutionException when the task executor refuses
						// more work. The tap is then ignored.
						onItemClickByTitleView(parent, view, position, id);
					}catch(RejectedExecutionException e){
						return ;
					}
				}
			}
		});
	}

	/**首页新增加载更多*/
	Handler addListDataHandeler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Asks for 20 titles after lastnum for this section, plus the stored imei, version and
			// client config values.
			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("lastArticleId",lastnum);
			param.put("imei", mDBService.getConfigItem("imei"));
			param.put("version", mDBService.getConfigItem("version"));
			param.put("client", mDBService.getConfigItem("client"));
			new AsyncTask<Map, Void, List>(){

				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}
				@Override
				protected void onPostExecute(List result) {
					isHiddenPic = NetUtil.isHiddenPic(SimpleTitleListActivity.this);
					//将正在请求设置为否
					requesting = false;
					// A null result is reported as a network failure (message 0). requesting was
					// already cleared above, so the next scroll or tap can retry.
					if (result == null) {
						//将进度框去掉
						if(mProgressDialog!=null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						//显示网络异常
						showInfoHandler.sendEmptyMessage(0);
						return;
					}
					//获得的数据为0
					if(result.size() == 0){
						//将进度框去掉
						if(mProgressDialog!=null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// An empty page stops paging until a pull refresh sets enableload again.
						// Message 1 shows the no-more-data toast.
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						//当不为0的时候添加数据,并把ui设置为默认
						titleViewadapter.addMoreData(result);
						lastnum = String.valueOf(((TitleListDto) result.get(result.size()-1)).getId());
					}
					//将进度框去掉
					if(mProgressDialog!=null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				
			}.execute(param);
		}
	};
	



	
	/**首页刷新列表*/
	Handler updateListDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getBoolean("reflush");
			mDBService.selectTitleItem(sectionid, 10);
			Date nowDate = new Date();
			nowDate.getTime();
			//获取最新要更新的频道id
			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("imei", mDBService.getConfigItem("imei"));
			param.put("version", mDBService.getConfigItem("version"));
			param.put("client", mDBService.getConfigItem("client"));
			//去服务端请求数据
			new AsyncTask<Map, Void, List>(){

				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}
				
				@Override
				protected void onPreExecute() {
				}
				//请求完成后，更新数据
				@Override
				protected void onPostExecute(List result) {
					// The refresh header is reset before the result is checked, so it closes on
					// failure and on an empty result too.
					customListView.onRefreshComplete();
					isHiddenPic = NetUtil.isHiddenPic(SimpleTitleListActivity.this);
					if (result == null) {
						//显示网络异常
						showInfoHandler.sendEmptyMessage(0);
					} else {
						// An empty first page leaves the old list and cache in place and only
						// stops paging.
						if(result.size() == 0){
							enableload = false;
							showInfoHandler.sendEmptyMessage(1);
						} else {
							//删除以前的数据，并添加新的数据
							mDBService.removeTitleList(sectionid);
							mDBService.removeContentList(sectionid);
							mDBService.insertTitleItem(result);
							//重新绑定listview的数据源，并刷新
							titleViewadapter = new TitleViewListAdapter(getApplicationContext(), result);
							customListView.setAdapter(titleViewadapter);
							dataList = result;
							if(result != null && result.size()>0){
								lastnum = String.valueOf(((TitleListDto) result.get(result.size()-1)).getId());
							}
						}
					}
				}
			}.execute(param);
		}
	};
	private boolean isHiddenPic = false;
	
	/** 提示网络错误Messge的方法*/
    Handler showInfoHandler=new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // what 0 means network failure, and what 1 means no more data. Any other value shows
            // nothing.
            switch (msg.what) {
            case 0:
                Toast.makeText(getApplicationContext(), "网络异常，无法获得数据", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(getApplicationContext(), "没有更多的数据了~", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            
        }
    };
    @SuppressWarnings("unused")
	private final Handler showNodataInfoHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			 Toast.makeText(SimpleTitleListActivity.this, "请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		}
	};
	
	
	/**
	 * Hides both parts of the subscription mask.
	 */
	public void hiddenmask(View OnClickMenu){
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
	}
	
	/**
	 * 点击订阅频道
	 * @param target
	 */
	public void onMyChannelClick(View target) {
		ChannelDataDto channelselect = mDBService.getChannelItem(sectionid);
		
		// The new subscription is given the next number after the current count. Example: with 5
		// subscriptions it gets 6.
		int number = mDBService.selectMapItemNumber() + 1;
		
		if(channelselect != null) {
			// A channel-table entry is preferred. Its url is stored, whereas the fallback below
			// uses the intent extras and an empty url.
			mDBService.insertMapItem(channelselect.getSectionId(), channelselect.getType(),
					channelselect.getImgPic(), channelselect.getName(),
					channelselect.getUrl(), number);
			Toast.makeText(getApplicationContext(), "订阅'" + channelselect.getName() + "'频道成功！", Toast.LENGTH_SHORT).show();
		} else {
			//频道不在频道表中时，直接用传入的信息加入订阅
			mDBService.insertMapItem(_sectionid, _type,_imagePic,_publicName, "", number);
			Toast.makeText(getApplicationContext(), "订阅'" + _publicName + "'频道成功！", Toast.LENGTH_SHORT).show();
		}
		// The button is hidden once subscribed. onCreate also keeps it hidden on later visits
		// because hasMapItem is then true.
		findViewById(R.id.add).setVisibility(View.GONE);
	}
	
	private TitleViewListAdapter titleViewadapter = null;
	
	/**
	 * 列表样式的适配器
	 */
	public  class TitleViewListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<TitleListDto> alls = null;
		private Context context;

		public TitleViewListAdapter(Context con,  List<TitleListDto> list) {
			if (list != null) {
				this.alls = list;
			}
			this.context = con;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// The extra row is the footer. Example: 20 titles give 21 rows, with row 20 as the
			// footer. A null list gives 0 rows.
			return (alls != null ? alls.size()+1 : 0);
		}

		/**
		 * Marks every entry with the given id as read ("1"), so it is drawn grey when bound again.
		 * Any exception during the scan is swallowed.
		 */
		public void updateIsRead(int id){
			
			try {
				for (int i = 0; i < alls.size(); i++) {
					if(alls.get(i).getId() == id){
						alls.get(i).setIsread("1");;
					}
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public long getItemId(int index) {
			// Returns the title id only for indexes 1 up to getCount() - 2. Index 0 and the footer
			// index give -1.
			return index > 0 && index < getCount()-1 ? alls.get(index).getId() : -1;
		}

		@Override
		public Object getItem(int position) {
			return alls.get(position-1);
		}
		
		/**
		 * 如果需要加载更多的时候
		 * @param moreStatus
		 */
		public void addMoreData(List<TitleListDto> moreStatus) {
			// Appends in place, so the list passed to the constructor, and dataList when they are
			// the same object, grows as well. alls must be non-null here.
			alls.addAll(moreStatus);
			this.notifyDataSetChanged();
			System.gc();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewCache;
			View statusView = convertView;
			// The last row is the footer, also when there is no data row.
			if(position == getCount()-1){
				statusView = LayoutInflater.from(context).inflate(R.layout.list_moreitems, null);
				statusView.findViewById(R.id.ly_container).setBackgroundColor(Color.parseColor("#fff8f8f8"));
				((TextView) statusView.findViewById(R.id.textView)).setText("显示下20条");
			}else{
				TitleListDto dto = alls.get(position);
				statusView = convertView;
				// A recycled view is reused only if it has the portrait view, that is, a title row
				// and not a footer.
				if(statusView == null || statusView.findViewById(R.id.vw_ItemPortrait1) == null){
					statusView = inflater.inflate(R.layout.titlelistitem, null);
					viewCache = new ViewHolder(statusView);
					statusView.setTag(viewCache);
				}else{
					viewCache = (ViewHolder) convertView.getTag();
					// A reused row shows the default image at once, so a previous row's picture
					// does not linger while a download is pending.
					viewCache.getItemPortrait().setImageResource(R.drawable.channelimagedefault);
				}
				
				TextView textView = viewCache.getTextView();
				TextView contextView = viewCache.getContextView();
				TextView tvItemDate = viewCache.getTvItemDate();
				ImageView itemPortrait1 = viewCache.getItemPortrait();
				ImageView jinbipic = viewCache.getJINBI();
				// Example: a pic value of " null " or "  " counts as no picture.
				boolean noPic = false;
				// noPic stays false when a path is present. A blank path or the literal text
				// "null" counts as no picture.
				if(dto.getPic()!=null &&(!dto.getPic().trim().equals("null")) && 
						(!dto.getPic().trim().equals(""))){
					noPic = false;
				}else{
					noPic = true;
				}
				// A picture is shown only when the path contains one of these extensions in any
				// letter case. Example: "x/A.JPG" matches ".jpg".
				if(noPic==false&&((dto.getPic().toLowerCase().indexOf(".jpg") != -1)
						||(dto.getPic().toLowerCase().indexOf(".jpeg") != -1)
						||(dto.getPic().toLowerCase().indexOf(".gif") != -1)
						||(dto.getPic().toLowerCase().indexOf(".png") != -1)
						||(dto.getPic().toLowerCase().indexOf(".pic") != -1))){
					itemPortrait1.setVisibility(View.VISIBLE);
					// With pictures hidden, the portrait stays visible but keeps the default
					// image.
					if(!isHiddenPic){
						imageDownloader.download(dto.getPic(), itemPortrait1);
					}
					contextView.setMaxLines(2);
					contextView.setText(dto.getDescription());
				}else{
					itemPortrait1.setVisibility(View.GONE);
					contextView.setText(dto.getDescription());
					contextView.setMaxLines(2);
				}
				// Read rows are drawn grey. onItemClickByTitleView greys the tapped row at once,
				// before the adapter binds it again.
				if(dto.getIsread() != null && dto.getIsread().equals("1")){
					textView.setTextColor(Color.parseColor("#9b9b9b"));
					contextView.setTextColor(Color.parseColor("#9b9b9b"));
				}else{
					textView.setTextColor(Color.parseColor("#444444"));
					contextView.setTextColor(Color.parseColor("#ff666666"));
				}
				// The jinbi image appears only when assignShare is exactly 1.
				if(dto.getAssignShare() == 1){
					jinbipic.setVisibility(View.VISIBLE);
				}else{
					jinbipic.setVisibility(View.GONE);
				}
				textView.setText(dto.getTitle());
				tvItemDate.setText(dto.getDateTime());
				// The row's TitleListDto is kept on the content view, and onItemClickByTitleView
				// reads it there to know which title was tapped.
				contextView.setTag(dto);
			}
			return statusView;
		}
		
		/**
		 * Finds each child view the first time it is asked for and keeps it. Later binds of a
		 * recycled row then skip findViewById.
		 */
		public class ViewHolder {
			public TextView textView;
			public TextView contextView;
			public ImageView itemPortrait1;
			public ImageView jinbi;
			public TextView tvItemDate;
			private View baseView;

			public ViewHolder(View baseView) {
				this.baseView = baseView;
			}

			public TextView getTextView() {
				if (textView == null)
					textView = (TextView) baseView.findViewById(R.id.tvItemTitle);
				return textView;
			}

			public TextView getContextView() {
				if (contextView == null)
					contextView = (TextView) baseView.findViewById(R.id.tvItemContent);
				return contextView;
			}

			public TextView getTvItemDate() {
				if (tvItemDate == null)
					tvItemDate = (TextView) baseView.findViewById(R.id.tvItemDate);
				return tvItemDate;
			}
			
			public ImageView getItemPortrait() {
				if (itemPortrait1 == null)
					itemPortrait1 = (ImageView) baseView.findViewById(R.id.vw_ItemPortrait1);
				return itemPortrait1;
			}
			public ImageView  getJINBI() {
				if (jinbi == null)
					jinbi = (ImageView) baseView.findViewById(R.id.jinbi);
				return jinbi;
			}
			
		}
	}

	/**
	 * Runs only for title rows, which have both text views. It greys the row and shows the
	 * progress dialog. In the background it marks the title read and fetches and stores its
	 * content when none is cached for the section. It then opens the gallery with the whole list
	 * and the title id.
	 */
	private void onItemClickByTitleView(final AdapterView<?> parent, View view, final int position,
			long id) {
		final TextView contentView = (TextView) view.findViewById(R.id.tvItemContent);
		TextView titleView = (TextView) view.findViewById(R.id.tvItemTitle);
		if(contentView != null && titleView != null) {
			titleView.setTextColor(Color.parseColor("#9b9b9b"));
			contentView.setTextColor(Color.parseColor("#9b9b9b"));
			if (mProgressDialog!=null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					TitleListDto dto = (TitleListDto)contentView.getTag();
					if(dto==null) {
						if(mProgressDialog!=null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} else {
						//更新已读状态为已读
						titleViewadapter.updateIsRead(dto.getId());
						//将点击的记录存储在缓存中
						if(mDBService.selectContext(sectionid,String.valueOf(dto.getId())) == null){
							//如果数据库不存在则去服务器上获取
							Map param = new HashMap();
							param.put("typeid", sectionid);
							param.put("articleId", String.valueOf(dto.getId()));
							param.put("imei", mDBService.getConfigItem("imei"));
							param.put("version", mDBService.getConfigItem("version"));
							param.put("client", mDBService.getConfigItem("client"));
							param.put("action", "content");
							
							// A null content result is not stored, but the gallery is still
							// opened.
							ContentDto contentdto = DataService.getContentData(param);
							if(contentdto != null){
								mDBService.insertContent(contentdto);
							}
						}
						//显示titleList的视图
						Intent it = new Intent(SimpleTitleListActivity.this, ContentGalleryActivity.class);
						it.putExtra("sectionid", sectionid);
						it.putExtra("dataList", (Serializable)dataList);
						it.putExtra("id", String.valueOf(dto.getId()));
						it.putExtra("publicName", _publicName);
						// The same position goes into both fields, so onResume rebinds only if the
						// gallery later changes listRowPos.
						ContentGalleryActivity.listRowPos = position;
						SimpleTitleListActivity.this.position = position;
						SimpleTitleListActivity.this.startActivity(it);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if(mProgressDialog!= null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}.execute((Void)null);
		}
	}
}
