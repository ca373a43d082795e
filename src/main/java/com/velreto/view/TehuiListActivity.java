/*
 * Shows special offers in an expandable list, with one always-open group per distinct kind. Each
 * resume posts to loadDataHandler, whose task loads the cached JSON stored under "TeHui" into
 * dataList, then fetches fresh JSON with action "tehui" and caches it only when it yields items.
 * updateListView then hands dataList to TehuiListAdapter, which regroups it by kind. Tapping an
 * item fetches its content with action "content" and opens WalletContentActivity only when that
 * content is non-null; otherwise it shows a toast. There are two tap paths: onChildClick copies
 * the item into fields read by loadContentHandeler, while each row's clickTarget calls
 * enterTehuiArticle with the item directly.
 */
package com.velreto.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ContentDto;
import com.velreto.dto.TehuiItemDto;
import com.velreto.dto.TitleListDto;
import com.velreto.imageviewloader.BaseImageDownloader;
import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.util.DensityUtils;
import com.velreto.util.NetUtil;
import com.velreto.view.base.NightModeActivity;
import com.velreto.view.base.ZstjApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TehuiListActivity extends NightModeActivity implements
		ExpandableListView.OnChildClickListener {

	/**
	 * Together with currentid, buyStatus, _publicName and assignShare, onChildClick fills this
	 * from the tapped item, and loadContentHandeler reads it when it builds the request and the
	 * intent.
	 */
	private String sectionid = "";
	private ArrayList<TehuiItemDto> dataList;
	private ExpandableListView mListView;
	private List<TitleListDto> titledataList;
	private TehuiListAdapter adapter;
	/**
	 * Set by onChildClick to the id of the last item in the tapped item's group, taken from the
	 * image view's tag.
	 */
	private String lastnum = "";
	private String currentid = "";
	/**
	 * The progress dialog is shown only on the first load, so later resumes refresh without it.
	 */
	boolean firstLoad = true;
	private String buyStatus;
	private String _publicName;
	private boolean enableload;
	private int assignShare;
	/**
	 * Refreshed from NetUtil in each onResume before the load is posted; getChildView unboxes it
	 * to choose between downloading images and showing the placeholder.
	 */
	private static Boolean isHiddenPic;
	/**
	 * Each message starts one load. Cached JSON is shown first, on the UI thread in onPreExecute.
	 * The network result then replaces it, on the UI thread in onPostExecute.
	 */
	Handler loadDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			new AsyncTask<Void, Void, List>() {
				// Config key under which the raw JSON of the last non-empty result is cached.
				private final String KEY = "TeHui";
				@Override
				protected List doInBackground(Void... arg0) {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("action", "tehui");
					List<TehuiItemDto> newList = null;
					try {
						// Any failure here leaves newList null, and the cache is written only for
						// a non-empty list, so an empty or failed response keeps the previous
						// cache.
						String resultStr = DataService.getTehuiListToJson(param);
						newList = DataService.getTehuiList(resultStr);
						if (newList != null && newList.size() > 0) {
							mDBService.addConfigItem(KEY, resultStr);
						}
					} catch (Exception e) {
					}

					return newList;
				}

				@Override
				protected void onPreExecute() {

					try {
						// The list object is created on the first load and refilled in place
						// afterwards.
						String resultJson = mDBService.getConfigItem(KEY);
						if (dataList == null) {
							dataList = DataService.getTehuiList(resultJson);
						} else {
							dataList.clear();
							dataList.addAll(DataService.getTehuiList(resultJson));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (firstLoad) {
						showProgressDialog();
						firstLoad = false;
					}
				}

				@Override
				protected void onPostExecute(List newList) {
					// What gets shown is dataList, refilled here in place from a non-empty result.
					if (newList != null && newList.size() > 0) {
						// When the fetch gives nothing, dataList still holds the cached items from
						// onPreExecute, so those are what updateListView shows.
						dataList.clear();
						dataList.addAll(newList);
					}
					updateListView(dataList);
					if (newList == null || newList.size() == 0) {
						dismissProgressDialog();
					} else {
						dismissProgressDialog();

					}
				}

			}.execute();

		}

	};

	/**
	 * Reads the fields onChildClick set just before posting, so the request and the intent
	 * describe the last tapped item.
	 */
	Handler loadContentHandeler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AsyncTask<Void, Void, ContentDto>() {

				@Override
				protected ContentDto doInBackground(Void... params) {
					Map param = new HashMap();
					param.put("typeid", sectionid);
					param.put("articleId", String.valueOf(currentid));
					param.put("imei", mDBService.getConfigItem("imei"));
					param.put("version", mDBService.getConfigItem("version"));
					param.put("client", mDBService.getConfigItem("client"));
					param.put("action", "content");
					return DataService.getContentData(param);
				}

				@Override
				protected void onPreExecute() {
					showProgressDialog();
				}

				@Override
				protected void onPostExecute(ContentDto result) {
					// The activity starts only if both the DTO and its content are non-null;
					// anything else posts message 0, the network-error toast.
					if (result != null && result.getContent() != null) {
						Intent it = new Intent(TehuiListActivity.this,
								WalletContentActivity.class);

						it.putExtra("sectionid", sectionid);
						it.putExtra("dataList", dataList);
						it.putExtra("id", currentid);
						it.putExtra("buyStatus", buyStatus);
						it.putExtra("publicName", _publicName);
						it.putExtra("intentBringsContent", true);
						it.putExtra("content", result);
						it.putExtra("assignShare", assignShare);
						it.putExtra("shareType", "tehui");
						startActivity(it);
						dismissProgressDialog();
						DataAnalysis.onEvent(TehuiListActivity.this,
								"35couponView", currentid);
					} else {
						showInfoHandler.sendEmptyMessage(0);
						dismissProgressDialog();
					}

				}
			}.execute();
		}
	};

	/**
	 * what 0 shows the network-error toast and what 1 the no-more-data toast; other values do
	 * nothing.
	 */
	Handler showInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "网络异常，无法获得数据", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "没有更多的数据了~", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tehui_list);

		mListView = (ExpandableListView) findViewById(R.id.tehui_listview);
		TextView tvItemTitle = (TextView) findViewById(R.id.tvItemTitle);
		tvItemTitle.setText("特惠中心");
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isHiddenPic = NetUtil.isHiddenPic(this);
		loadDataHandler.sendEmptyMessage(0);
	}

	/**
	 * The first call creates the adapter and wires the listeners; later calls only regroup the
	 * data.
	 */
	private void updateListView(ArrayList<TehuiItemDto> dataList) {

		if (adapter == null) {
			adapter = new TehuiListAdapter(this, dataList);
			mListView.setAdapter(adapter);
			mListView.setOnChildClickListener(this);
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Returning true consumes the group click, so the user cannot collapse a
					// group.
					return true;
				}
			});
		} else {
			adapter.setNewData(dataList);
		}
		int groupCount = adapter.getGroupCount();
		// Every group is expanded after each update because regrouping can change the count; for
		// example, three kinds give expandGroup(0), (1) and (2).
		for (int i = 0; i < groupCount; i++) {
			mListView.expandGroup(i);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		TehuiItemDto item;
		String lastItem;
		try {
			// The row's holder carries two tags set in getChildView: the item on the title view
			// and the group's last id on the image view. A tag of the wrong type is caught here
			// and the click is not handled.
			item = (TehuiItemDto) ((ChildViewHolder) v.getTag()).tvTitle
					.getTag();
			lastItem = (String) ((ChildViewHolder) v.getTag()).iv.getTag();
			if (item == null) {
				return false;
			}
			if (lastItem == null) {
				return false;
			}
		} catch (ClassCastException e) {

			return false;
		}
		lastnum = lastItem;
		sectionid = item.getSectionid();
		currentid = item.getId();
		_publicName = item.getKind();
		assignShare = item.getAssignShare();
		// youhui_chang is split on commas. When its first field is "1", buyStatus joins the first
		// two fields with a full-width comma, so "1,x" becomes "1，x"; otherwise it is empty.
		String[] youhuiChangGangning = item.getYouhui_chang().split(",");
		if ("1".equals(youhuiChangGangning[0])) {
			buyStatus = youhuiChangGangning[0] + "，"
					+ youhuiChangGangning[1];
		} else {
			buyStatus = "";
		}

		loadContentHandeler.sendEmptyMessage(0);
		return true;
	}

	/**
	 * Stored as the tag of each child row view so rows can be recycled and onChildClick can reach
	 * the bound item.
	 */
	final class ChildViewHolder {
		ImageView iv;
		TextView tvTitle;
		TextView tvDescChang;
		TextView tvDescHong;
		View clickTarget;
	}

	/**
	 * kindList fixes the group order and itemMap maps each kind to its items; both are rebuilt
	 * together so that their positions stay aligned.
	 */
	final class TehuiListAdapter extends BaseExpandableListAdapter {

		private ArrayList<String> kindList;
		private HashMap<String, ArrayList<TehuiItemDto>> itemMap;
		private Context mContext;
		private Bitmap defBmp;
		private Html.ImageGetter imageGetter;
		
		private final HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

		public TehuiListAdapter(Context context, ArrayList<TehuiItemDto> list) {

			mContext = context;
			// The img src must be a decimal resource id; it is parsed and loaded at its intrinsic
			// size. It is used only for the share badge on titles.
			imageGetter 		= new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					int rId = Integer.parseInt(source);
					
					Drawable d = mContext.getResources().getDrawable(rId);
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());

					return d;
				}
			};
			kindList 				= new ArrayList<String>();
			itemMap 				= new HashMap<String, ArrayList<TehuiItemDto>>();
			setData(list);
			// The placeholder is the default channel image, scaled toward a 62dp square with
			// corners rounded at radius 20. It is shown in new rows and whenever pictures are
			// hidden.
			float sizeForAll = DensityUtils.dip2px(context, 62);
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.channelimagedefault, options);
			int wbefore = bitmap.getWidth();
			int hbefore = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(sizeForAll/hbefore, sizeForAll/wbefore);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, wbefore, hbefore, matrix, false);
			defBmp = ImageDownloadLocation.getRoundCornerBitmap(bitmap, 20);
		}

		/**
		 * Both structures are cleared before regrouping so that no stale kinds survive, and then
		 * the list is told to redraw.
		 */
		public void setNewData(ArrayList<TehuiItemDto> dataList) {
			kindList.clear();
			itemMap.clear();
			setData(dataList);
			notifyDataSetChanged();
		}

		/**
		 * The first pass collects distinct kinds in the order they first appear; the second builds
		 * each kind's list in input order. For items of kinds A, B, A the groups are [A, B], and A
		 * holds the first and third items. An empty list gives zero groups.
		 */
		private void setData(ArrayList<TehuiItemDto> list) {
			for (TehuiItemDto item : list) {
				String kind = item.getKind();
				if (!kindList.contains(kind)) {
					kindList.add(kind);
				}
			}
			for (String kind : kindList) {
				ArrayList<TehuiItemDto> listForAKind = new ArrayList<TehuiItemDto>();
				for (TehuiItemDto item : list) {
					if (item.getKind().equals(kind)) {
						listForAKind.add(item);
					}
				}
				itemMap.put(kind, listForAKind);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child comes from the group list that getGroup resolves through kindList and
			// itemMap.
			return ((ArrayList) getGroup(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every id is 0, which matches hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder;
			// A recycled row keeps its holder, so only the inflate branch looks up views and sets
			// the placeholder.
			if (convertView != null) {
				holder = (ChildViewHolder) convertView.getTag();
			} else {
				holder = new ChildViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.tehui_list_item, null);

				holder.iv = (ImageView) convertView.findViewById(R.id.img);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvDescChang = (TextView) convertView.findViewById(R.id.desc);
				holder.tvDescHong = (TextView) convertView
						.findViewById(R.id.youhui_desc);
				holder.iv.setImageBitmap(defBmp);
				holder.clickTarget = convertView.findViewById(R.id.rl_item_onclicktarget);
				convertView.setTag(holder);
			}
			final TehuiItemDto item = (TehuiItemDto) getChild(groupPosition,
					childPosition);
			// The listener is rebound on every call because rows are recycled. It passes the
			// item's whole kind list onward and requires mContext to be a TehuiListActivity.
			holder.clickTarget.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					((TehuiListActivity)mContext).enterTehuiArticle(mContext, item, itemMap.get(item.getKind()));
				}
			});
			// The text is cleared first so a recycled row loses its old badge and name; the badge
			// is added only when assignShare is 1.
			holder.tvTitle.setText(null);
			if (item.getAssignShare()==1) {
				holder.tvTitle.append(Html.fromHtml("&nbsp;<img src='2130838163'/>", imageGetter, null));
			}
			holder.tvTitle.append(item.getName());
			holder.tvTitle.setTag(item);
			holder.tvDescChang.setText(item.getYouhui_chang());
			holder.tvDescHong.setText(item.getYouhui_hong());
			ArrayList<TehuiItemDto> list = (ArrayList<TehuiItemDto>) getGroup(groupPosition);

			// Every row in a group gets the id of that group's last item, which onChildClick later
			// stores in lastnum.
			holder.iv.setTag(list.get(list.size() - 1).getId());

			String imgurl = item.getImgurl();
			// A blank URL hides the image; the else branch sets it visible again because the row
			// may be recycled from a hidden one.
			if (imgurl == null || imgurl.trim().equals("")) {
				//不显示图片
				holder.iv.setVisibility(View.GONE);
			}else{
				holder.iv.setVisibility(View.VISIBLE);
				if (!isHiddenPic) {
					imageDownloadLocation.download(imgurl, holder.iv,
							new BaseImageDownloader.OnSetBitmapListener() {
						
						@Override
						public void onSetBitmap(ImageView imageView,
								Bitmap bitmap) {
							int height = bitmap.getHeight();
							int width = bitmap.getWidth();
							Bitmap newBmp;
							// This crops the centre square, then scales it to 62dp and rounds it.
							// For example, 200x100 gives shortest 100 and an x offset of 50, so
							// the middle 100x100 is kept.
							int shortest = Math.min(height, width);
							if (width>height) {//catch center part if it is too long
								newBmp = Bitmap.createBitmap(bitmap, (width-shortest)/2, 0, shortest, shortest);
							} else {//catch center part if it is too high
								newBmp = Bitmap.createBitmap(bitmap, 0, (height-shortest)/2, shortest, shortest);
							}
							int sizeForAll = DensityUtils.dip2px(mContext, 62);
							newBmp = Bitmap.createScaledBitmap(newBmp, sizeForAll, sizeForAll, false);
							imageView.setImageBitmap(ImageDownloadLocation.getRoundCornerBitmap(newBmp, 20));
						}
					});					
				} else {
					holder.iv.setImageBitmap(defBmp);
				}
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return ((ArrayList) getGroup(groupPosition)).size();

		}

		@Override
		public Object getGroup(int groupPosition) {
			// The position is mapped to a kind through kindList, then to its list through itemMap.
			return itemMap.get(kindList.get(groupPosition));
		}

		@Override
		public int getGroupCount() {

			return kindList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.tehui_list_group, null);
			}
			TextView groupTitle = (TextView) convertView
					.findViewById(R.id.list_header_title);
			// A group's header is simply its kind string.
			groupTitle.setText(kindList.get(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}


	/**
	 * This does nothing when there is no dialog or it is already hidden, so repeated calls have no
	 * further effect.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Shows the dialog only when it exists and is not already visible.
	 */
	private void showProgressDialog() {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Does the same fetch-and-open as loadContentHandeler, but reads everything from dto rather
	 * than the activity fields. The intent sends the kind as publicName, the group's list as
	 * dataList, and no buyStatus.
	 */
	public void enterTehuiArticle(final Context context,
			final TehuiItemDto dto, final ArrayList<TehuiItemDto> dataList) {
		// The DBService is taken from the application object, so the request carries the stored
		// imei, version and client values.
		final DBService mDBService = ((ZstjApp) context.getApplicationContext()).getDBService();
		String publicName = null;
		String[] youhuiChangGangning = dto.getYouhui_chang().split(",");
		if ("1".equals(youhuiChangGangning[0])) {
			publicName = youhuiChangGangning[0] + "，"
					+ youhuiChangGangning[1];
		}

		new AsyncTask<Void, Void, ContentDto>() {

			@Override
			protected ContentDto doInBackground(Void... params) {
				Map param = new HashMap();
				param.put("typeid", dto.getSectionid());
				param.put("articleId", String.valueOf(dto.getId()));
				param.put("imei", mDBService.getConfigItem("imei"));
				param.put("version", mDBService.getConfigItem("version"));
				param.put("client", mDBService.getConfigItem("client"));
				param.put("action", "content");
				return DataService.getContentData(param);
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected void onPostExecute(ContentDto result) {
				if (result != null && result.getContent() != null) {
					Intent it = new Intent(context, WalletContentActivity.class);

					it.putExtra("sectionid", dto.getSectionid());
					it.putExtra("dataList", dataList);
					it.putExtra("id", dto.getId());
					it.putExtra("publicName", dto.getKind());
					it.putExtra("intentBringsContent", true);
					it.putExtra("content", result);
					it.putExtra("assignShare", dto.getAssignShare());
					it.putExtra("shareType", "tehui");
					context.startActivity(it);
					dismissProgressDialog();
					DataAnalysis.onEvent(context, "35couponView",
							dto.getId());
				} else {
					// The toast is shown directly here rather than through showInfoHandler.
					Toast.makeText(context, "网络异常，无法获得数据", Toast.LENGTH_SHORT)
							.show();
					dismissProgressDialog();
				}

			}
		}.execute();
	}


}
