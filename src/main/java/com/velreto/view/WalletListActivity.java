/*
 * Shows redeemable items as an always-expanded grouped list and lets the user sign in daily for
 * coins. Each onResume posts to loadDataHandler, whose background task fetches the groups and then
 * creates or refreshes WalletGroupListAdapter on the main thread. Tapping an item reads the row's
 * item from a view tag, takes its content from the local database or else from the network, and
 * opens WalletContentActivity with it. The sign-in button runs sendCredits in the background, and
 * the server reply comes back through sendCreditsHandler, which updates the stored counters and
 * shows a toast. Failed loads go through showInfoHandler, which shows a network-timeout toast.
 */
package com.velreto.view;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velreto.dto.ContentDto;
import com.velreto.dto.CreditsDto;
import com.velreto.dto.DuijiangGroupDto;
import com.velreto.imageviewloader.BaseImageDownloader;
import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.service.CreditsService;
import com.velreto.service.DataService;
import com.velreto.util.DensityUtils;
import com.velreto.util.MACUtil;
import com.velreto.util.NetUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.base.NightModeActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WalletListActivity extends NightModeActivity {

	private String _publicName;
	private ExpandableListView listView = null;
	private TextView titleView;
	private Dialog mProgressDialog;
	/**
	 * Each load replaces this reference. The adapter keeps the list it was built with, and later
	 * loads are copied into that list by setNewData.
	 */
	public ArrayList<DuijiangGroupDto> dataList = new ArrayList<DuijiangGroupDto>();
	private ImageDownloadLocation imageDownloader = null;

	private CreditsDto creditsDto = null;
	private TextView extcredits2;
	private WalletGroupListAdapter adapter = null;

	/**
	 * Set to true when a load is posted and back to false when its result arrives on the main
	 * thread.
	 */
	private boolean isstart = false;
	private Boolean isHiddenPic;
	private AlertDialog alert;
	/**
	 * Counts "already signed in" replies since the last onResume. The test uses the value before
	 * the increment, so replies 0, 1 and 2 get the first message and the fourth reply onward gets
	 * the second.
	 */
	int checkTimes;
	private View walletListHeader;
	private Button walletsingin;
	/**
	 * Limits the progress dialog to the first load, so later refreshes on resume happen without
	 * it.
	 */
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_list);
		init();
	}

	/**
	 * Sets the title, attaches the header and installs the item click handler. The adapter is
	 * attached later, after the first successful load.
	 */
	public void init() {

		imageDownloader = ImageDownloadLocation.getInstance(this);
		Intent it = getIntent();
		_publicName = it.getStringExtra("publicName");
		titleView = (TextView) findViewById(R.id.tvItemTitle);
		// Uses the caller's publicName extra as the title, or a fixed default title when none was
		// passed.
		if (_publicName != null) {
			titleView.setText(_publicName);
		} else {
			titleView.setText("兑奖");
		}

		walletListHeader = getLayoutInflater().inflate(
				R.layout.wallet_list_header, null);
		listView = (ExpandableListView) findViewById(R.id.listView);
		// On older platform versions a header must be added before an adapter is set. This call
		// keeps that order because setAdapter only happens in loadDataHandler.
		listView.addHeaderView(walletListHeader);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Each click starts its own background task. onChildClick returns true, so the
				// click counts as handled.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						if (mProgressDialog != null
								&& !mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						ContentDto contentdto = null;
						// The item comes from the tag that getChildView puts on the itemContent
						// view. If a row has no tag, the click does nothing.
						DuijiangGroupDto.DuijiangListDto dto = (DuijiangGroupDto.DuijiangListDto) v
								.findViewById(R.id.itemContent).getTag();
						if (dto != null) {
							String articleId = String.valueOf(dto.getId());
							// Checks the local content cache first. The network is asked only on a
							// miss, and fetched content is stored so the next click on the same
							// item is served locally.
							contentdto = mDBService.selectContext(dto.getTypeid(),
									String.valueOf(dto.getId()));
							if (contentdto == null) {
								Map param = new HashMap();
								param.put("articleid",
										String.valueOf(dto.getId()));
								param.put("action", "content");
								contentdto = DataService
										.getWalletContentData(param);

								if (contentdto != null) {
									// After a network fetch, the id passed on is the one in the
									// returned content. On a cache hit it stays the row's own id.
									articleId = contentdto.getId();
									mDBService.insertContent(contentdto);
								}
							}

							// Null here means both the cache and the network gave nothing. The
							// timeout toast is posted through a Handler because this code runs off
							// the main thread.
							if (contentdto == null) {
								showInfoHandler.sendEmptyMessage(0);
							} else {
								MobclickAgent.onEvent(WalletListActivity.this,
										"35walletView",
										String.valueOf(dto.getId()));
								Intent it = new Intent(WalletListActivity.this,
										WalletContentActivity.class);
								it.putExtra("sectionid", dto.getTypeid());
								it.putExtra("intentBringsContent", true);
								it.putExtra("id", articleId);

								it.putExtra("content", contentdto);
								it.putExtra("publicName", "兑奖");
								it.putExtra("shareType", "duijiang");
								try {
									// Hides the exchange button unless the stock count parses to a
									// positive number. For example, "5" shows it, while "0", "-1"
									// and "abc" hide it; "abc" does so through the caught
									// NumberFormatException.
									int num = Integer
											.parseInt(dto.getNumber());
									if (num <= 0)
										it.putExtra("hiddenpriceexchangebtn",
												true);
									else
										it.putExtra("hiddenpriceexchangebtn",
												false);

								} catch (Exception e) {
									it.putExtra("hiddenpriceexchangebtn", true);
									e.printStackTrace();
								}
								it.putExtra("prize", dto.getScore());
								WalletListActivity.this.startActivity(it);
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Dismissing can throw once the window is gone, so those exceptions are
						// swallowed.
						try {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						} catch (IllegalStateException e) {

						} catch (NullPointerException e) {

						}
					}
				}.execute();
				return true;
			}
		});
	}

	/**
	 * Runs on the main thread with the CreditsDto that sendCredits posted. An errorid of 1 with
	 * updatecredit set means credits were granted, and errorid 1 without it means the user has
	 * already signed in. Any other errorid produces no feedback.
	 */
	Handler sendCreditsHandler = new Handler() {
		public void handleMessage(Message msg) {
			CreditsDto creditsDto = (CreditsDto) msg.obj;
			if (creditsDto.getErrorid() == 1
					&& creditsDto.isUpdatecredit() == true) {
				String info_str = creditsDto.getRulename() + "成功";

				// A gain of zero is left out of the message and the stored total.
				if (Integer.parseInt(creditsDto.getExtcredits2()) != 0) {
					info_str = info_str + "  金币增加   +"
							+ creditsDto.getExtcredits2();
					String count_old = mDBService.getConfigItem("extcredits2");
					try {
						// Adds the gain to the stored total. For example, a stored "120" and a
						// gain of "5" store and display 125. If the stored value is missing or not
						// numeric, the total is left as it was, but the message still names the
						// gain.
						int count_old_num = Integer.parseInt(count_old);
						int count_new_num = Integer.parseInt(creditsDto
								.getExtcredits2());
						mDBService.addConfigItem("extcredits2", ""
								+ (count_old_num + count_new_num));
						extcredits2.setText("" + (count_old_num + count_new_num));
					} catch (Exception e) {

					}
				}

				// The second counter is handled the same way but is only stored, not shown on
				// screen.
				if (Integer.parseInt(creditsDto.getExtcredits4()) != 0) {
					info_str = info_str + "  成长增加   +"
							+ creditsDto.getExtcredits4();
					String count_old = mDBService.getConfigItem("extcredits4");
					try {
						int count_old_num = Integer.parseInt(count_old);
						int count_new_num = Integer.parseInt(creditsDto
								.getExtcredits4());
						mDBService.addConfigItem("extcredits4", ""
								+ (count_old_num + count_new_num));
					} catch (Exception e) {

					}
				}
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.credit_toast, null);
				// Builds a custom toast from the credit_toast layout so the message can use that
				// layout's styling, centred horizontally.
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				TextView tv = (TextView) layout
						.findViewById(R.id.TextViewInfo);
				tv.setText(info_str);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();

			} else if (creditsDto.getErrorid() == 1
					&& creditsDto.isUpdatecredit() != true) {
				if (checkTimes++ < 3) {
					Toast.makeText(WalletListActivity.this, "亲！您已经签过到了哦！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WalletListActivity.this,
							"求求你别再点了！您真的签过到了啊！", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

	/**
	 * Dismisses any leftover dialog, reads the picture setting again and reloads the list every
	 * time the screen returns. It also resets the repeat-click counter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalStateException e) {

		} catch (NullPointerException e) {

		}
		// getChildView reads this flag to skip image downloads. Reading it on each resume means a
		// setting changed on another screen takes effect when the user comes back.
		isHiddenPic = NetUtil.isHiddenPic(this);
		loadDataHandler.sendEmptyMessage(0);
		checkTimes = 0;
	}

	/**
	 * A null or empty stored username sends the user to LoginActivity, tagged with this screen's
	 * type. Otherwise the sign-in time is stored and the sign-in request is sent.
	 */
	public void userSignUp(View v) {

		// 获取用户名
		String name = mDBService.getConfigItem("username");
		MobclickAgent.onEvent(WalletListActivity.this, "30qiandao",
				NetUtil.getIMEI(WalletListActivity.this));
		if (name == null || name.equals("")) {
			Intent it = new Intent(this, LoginActivity.class);
			it.putExtra("type", "WalletListActivity");
			this.startActivity(it);
		} else {
			// 记录签到时间并提交签到
			mDBService.addConfigItem(
					"signButtontime",
					PrettyDateFormat.getDate(new Date(System
							.currentTimeMillis())));
			sendCredits(0);
			MobclickAgent.onEvent(WalletListActivity.this, "30sign", name);
		}

	}

	/**
	 * The message content is ignored, and every message starts a fresh fetch of the group list.
	 * onPostExecute runs on the main thread, so it can touch the views.
	 */
	Handler loadDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			isstart = true;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (firstLoad) {
						if (mProgressDialog != null
								&& !mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
						firstLoad = false;
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					Map param = new HashMap();
					param.put("action", "list");
					dataList = DataService.getDuijiangGroupList(param);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					isstart = false;

					// An empty or failed result shows the timeout toast and returns early. That
					// leaves whatever the adapter already shows in place.
					if (dataList == null || dataList.size() == 0) {
						showInfoHandler.sendEmptyMessage(0);
						try {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						} catch (IllegalStateException e) {

						} catch (NullPointerException e) {

						}
						return;
					}

					// The first good result creates the adapter. The group click listener returns
					// true, which swallows group taps so the groups can't be collapsed.
					if (adapter == null) {
						adapter = new WalletGroupListAdapter(
								WalletListActivity.this, dataList);
						listView.setAdapter(adapter);
						listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(
									ExpandableListView parent, View v,
									int groupPosition, long id) {
								return true;
							}
						});
					} else {
						adapter.setNewData(dataList);
					}
					
					// Expands every group after each load, so all items are always visible.
					int groupCount = adapter.getGroupCount();
					for (int i=0; i<groupCount; i++) {
						listView.expandGroup(i);
					}
					
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

				}
			}.execute();
		}
	};

	/**
	 * Only messages with what == 0 produce the toast.
	 */
	Handler showInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), "请求超时 网络不给力哦",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Opens the earning screen. The flags are passed as the string "true", not as booleans.
	 */
	public void onHowClick(View v) {
		Intent intent_info = new Intent(this, WalletEarnActivity.class);
		intent_info.putExtra("publicName", "赚金币");
		intent_info.putExtra("hiddenmask", "true");
		intent_info.putExtra("hiddenmenu", "true");
		this.startActivity(intent_info);
	}

	// 提交积分操作：0 签到，1 微博认证
	public void sendCredits(final int type) {
		// The network calls run in the background, and each result is posted to
		// sendCreditsHandler. With no stored uid, a CreditsDto with only its type set is posted
		// instead.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				String uid = mDBService.getConfigItem("uid");
				if (uid == null) {
					Message msg = new Message();
					CreditsDto creditsDto = new CreditsDto();
					creditsDto.setType(0);
					msg.obj = creditsDto;
					sendCreditsHandler.sendMessage(msg);
					return null;
				}

				if (type == 0) {// 签到送金币
					// The signin request is sent only when this pre-check returns 1. Any other
					// status posts nothing, so the user sees no toast.
					int remarkstatus = CreditsService.getInstance()
							.sendSignin();
					if (remarkstatus == 1) {
						Map dataMap = new HashMap();
						dataMap.put("action", "signin");
						dataMap.put("uid",
								mDBService.getConfigItem("uid"));
						dataMap.put("mac",
								MACUtil.getLocalMacAddress(getApplicationContext()));

						CreditsDto creditsDto = CreditsService.getInstance()
								.sendCredits(dataMap);

						Message msg = new Message();
						msg.obj = creditsDto;
						sendCreditsHandler.sendMessage(msg);

					}
				}

				// Type 1 skips the pre-check and always posts the server reply. A type other than
				// 0 or 1 posts nothing.
				if (type == 1) { // 微博认证
					Map dataMap = new HashMap();
					dataMap.put("action", "authweibo");
					dataMap.put("uid", mDBService.getConfigItem("uid"));
					dataMap.put("mac",
							MACUtil.getLocalMacAddress(getApplicationContext()));
					CreditsDto creditsDto = CreditsService.getInstance()
							.sendCredits(dataMap);

					Message msg = new Message();
					msg.obj = creditsDto;
					sendCreditsHandler.sendMessage(msg);
				}

				return null;
			};

			@Override
			protected void onPostExecute(Void result) {

			}
		}.execute();
	}

	/**
	 * Adapts the group list for the ExpandableListView. Each group supplies its article list as
	 * children. All ids are 0 and hasStableIds is false, so rows are matched by position only.
	 */
	public final class WalletGroupListAdapter extends BaseExpandableListAdapter {

		private ImageDownloadLocation idl;

		private LayoutInflater inflater;

		private ArrayList<DuijiangGroupDto> duijiangGroupList;
		private Context mContext;
		
		private Html.ImageGetter imageGetter;
		
		private Bitmap defBmp;

		private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

		public WalletGroupListAdapter(Context context,
				ArrayList<DuijiangGroupDto> duijiangGroupList) {
			mContext = context;
			this.duijiangGroupList = duijiangGroupList;
			idl = ImageDownloadLocation.getInstance(context);

			inflater = LayoutInflater.from(context);
			// Treats the src of an img tag as a drawable resource id and returns that drawable at
			// its intrinsic size for Html.fromHtml.
			imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable drawable = mContext.getResources().getDrawable(id);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					return drawable;
				}
			};
			
			// Builds the placeholder once per adapter: the default image is scaled to 60dp and its
			// corners are rounded with radius 20. For example, a 120 by 120 source at 1.5 density
			// becomes 90 by 90 pixels, since both scale factors are 90/120.
			float sizeSmall = DensityUtils.dip2px(context, 60);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();  
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.channelimagedefault, opts);  
            int w = bitmap.getWidth();  
            int h = bitmap.getHeight();  
            Matrix m = new Matrix();  
            m.postScale(sizeSmall / h, sizeSmall / w);  
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, false);  
            defBmp = ImageDownloadLocation.getRoundCornerBitmap(bmp, 20);  
            
		}

		/**
		 * Appends to the current groups and refreshes the list.
		 */
		public void addMoreData(ArrayList<DuijiangGroupDto> duijiangGroupList) {
			this.duijiangGroupList.addAll(duijiangGroupList);
			this.notifyDataSetChanged();
		}

		/**
		 * Clears and refills the same list instance, so the adapter keeps its own reference and
		 * never takes over the caller's list.
		 */
		public void setNewData(ArrayList<DuijiangGroupDto> duijiangGroupList) {
			this.duijiangGroupList.clear();
			this.duijiangGroupList.addAll(duijiangGroupList);
			this.notifyDataSetChanged();
		}

		public int getGroupCount() {

			return duijiangGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A negative position returns -1 and does not index the list.
			if (groupPosition < 0) {
				return -1;
			}
			DuijiangGroupDto duijiangGroupDto = duijiangGroupList
					.get(groupPosition);
			ArrayList<DuijiangGroupDto.DuijiangListDto> articleList = duijiangGroupDto
					.getArticleList();
			return articleList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return duijiangGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return duijiangGroupList.get(groupPosition).getArticleList()
					.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Reuses the recycled group row when one is given, and inflates a new one only when it
			// is absent.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tehui_list_group, null);
			}
			TextView tv = ((TextView) convertView
					.findViewById(R.id.list_header_title));
			DuijiangGroupDto dto = (DuijiangGroupDto) getGroup(groupPosition);
			tv.setText(dto.getNodeName());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final DuijiangGroupDto.DuijiangListDto dto = (DuijiangGroupDto.DuijiangListDto) getChild(
					groupPosition, childPosition);
			// A recycled row is reset to the placeholder first, so the image of the item that used
			// the row before doesn't stay visible while the new one downloads or when the item has
			// no picture.
			ChildViewHolder viewCache = null;
			if (convertView != null) {
				viewCache = (ChildViewHolder) convertView.getTag();
				viewCache.getItemPortrait().setImageBitmap(defBmp);
			} else {
				convertView = inflater.inflate(R.layout.wallet_item_type4, null);
				viewCache = new ChildViewHolder(convertView);
				viewCache.getItemPortrait().setImageBitmap(defBmp);
				convertView.setTag(viewCache);
			}

			ImageView imageView = viewCache.getItemPortrait();
			TextView itemName = viewCache.getItemName();
			viewCache.getItemPic();
			TextView itemContent = viewCache.getItemContent();
			TextView itemjinbi = viewCache.getItemJinBi();
			TextView itemtime = viewCache.getItemTime();

			boolean hasPic = true;
			// A picture counts as missing when it is null, empty or the literal text "null".
			if (dto.getPic() == null || dto.getPic().trim().equals("null")
					|| dto.getPic().trim().equals("")) {
				hasPic = false;
			}

			// The extension check is a case-insensitive substring match anywhere in the path, so
			// "photo.PNG" matches. A path without any of these extensions keeps the placeholder.
			if (hasPic == true
					&& (dto.getPic().toLowerCase().indexOf(".jpg") != -1
							|| dto.getPic().toLowerCase().indexOf(".jpeg") != -1
							|| dto.getPic().toLowerCase().indexOf(".gif") != -1
							|| dto.getPic().toLowerCase().indexOf(".png") != -1
							|| dto.getPic().toLowerCase().indexOf(".pic") != -1)) {
				imageView.setVisibility(View.VISIBLE);
				// When pictures are hidden, no download starts and the placeholder stays.
				if (!isHiddenPic) {
					BaseImageDownloader.OnSetBitmapListener setBitmapListener = new BaseImageDownloader.OnSetBitmapListener() {
						@Override
						public void onSetBitmap(ImageView imageView, Bitmap bitmap) {
							// Crops the centred square. For example, a 200 by 100 bitmap gives len
							// 100 and an x offset of 50, so the middle 100 by 100 is kept. That
							// square is then scaled to 60dp and its corners are rounded with
							// radius 20.
							int h = bitmap.getHeight();
							int w = bitmap.getWidth();
							int len = Math.min(h, w);
							Bitmap squareBitmap = null;
							// 居中裁剪为正方形
							if (w > h) {
								squareBitmap = Bitmap.createBitmap(bitmap, (w-len)/2, 0, len, len);
							} else {
								squareBitmap = Bitmap.createBitmap(bitmap, 0, (h-len)/2, len, len);
							}
							
							int pxs = DensityUtils.dip2px(mContext, 60);
							squareBitmap = Bitmap.createScaledBitmap(squareBitmap, pxs, pxs, false);

							Bitmap roundCornerBitmap = ImageDownloadLocation.getRoundCornerBitmap(squareBitmap, 20);
							imageView.setImageBitmap(roundCornerBitmap);
						}
					};
					idl.download(dto.getPic(), imageView, setBitmapListener);
				}
			}

			// Clearing first stops a recycled row from collecting text from earlier items. The
			// inline icon goes before the title only when assignShare is 1.
			itemName.setText(null);
			if (dto.getAssignShare() == 1) {
				itemName.append(Html.fromHtml("&nbsp;<img src='2130838163'/>", imageGetter, null));
			}
			itemName.append(dto.getTitle());
			itemjinbi.setText(dto.getScore() + " 金币");
			itemContent.setText("价值：" + dto.getWorth() + "元");
			itemtime.setText("数量：" + dto.getNumber());
			// The child click handler reads the item back from this tag.
			itemContent.setTag(dto);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Finds each subview on first access and keeps it, so a reused row does its view lookups
		 * only once.
		 */
		public final class ChildViewHolder {
			private View baseView;
			public ImageView imageView;
			public TextView itemName;
			public TextView itemContent;
			public TextView itemPic;
			public TextView itemjinbi;
			private TextView itemtime;

			public ChildViewHolder(View baseView) {
				this.baseView = baseView;
			}

			public TextView getItemTime() {
				if (itemtime == null) {
					itemtime = (TextView) baseView.findViewById(R.id.itemtime);
				}
				return itemtime;
			}

			public TextView getItemJinBi() {
				if (itemjinbi == null) {
					itemjinbi = (TextView) baseView
							.findViewById(R.id.itemjinbi);
				}
				return itemjinbi;
			}

			public TextView getItemContent() {
				if (itemContent == null) {
					itemContent = (TextView) baseView
							.findViewById(R.id.itemContent);
				}
				return itemContent;
			}

			public TextView getItemPic() {
				if (itemPic == null) {
					itemPic = (TextView) baseView.findViewById(R.id.itemPic);
				}
				return itemPic;
			}

			public TextView getItemName() {
				if (itemName == null) {
					itemName = (TextView) baseView.findViewById(R.id.itemName);
				}
				return itemName;
			}

			public ImageView getItemPortrait() {
				if (imageView == null) {
					imageView = (ImageView) baseView
							.findViewById(R.id.imageView);
				}
				return imageView;
			}
		}
	}

}
