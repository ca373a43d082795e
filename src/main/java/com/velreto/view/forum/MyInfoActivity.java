/*
 * Shows the signed-in user's profile page (name, experience, gold, signature, avatar and
 * unread-message red points), or a please-log-in panel when no uid is stored, and sends taps on to
 * the related screens. On each resume the uid is read again from UserManager. The cached profile
 * is drawn at once and then refreshed over the network. Results from worker threads arrive as
 * messages to MyInfoHandler, which redraws on the main thread. The static uid and mUserInfoDto
 * hold the current session and are cleared on logout. Red points are recomputed when a new-notice
 * broadcast arrives, which is registered from onCreate to onDestroy. They are also recomputed when
 * an unread comet message arrives, which is registered only between onResume and onPause.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageDto;
import com.hyhy.comet.message.MessageReceiver;
import com.umeng.fb.FeedbackAgent;
import com.velreto.comet.CometService;
import com.velreto.dto.CoinDetailDto;
import com.velreto.dto.UserInfoDto;
import com.velreto.imageviewloader.BaseImageDownloader;
import com.velreto.imageviewloader.ImageDownloadFinishListener;
import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.service.BBSService;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.service.SignupHelper;
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.util.MessageMarkUtil;
import com.velreto.view.CaptureActivity;
import com.velreto.view.CollectionActivity;
import com.velreto.view.ConfigActivity;
import com.velreto.view.LoginActivity;
import com.velreto.view.MainTabActivity;
import com.velreto.view.ModifyUserActivty;
import com.velreto.view.R;
import com.velreto.view.TuiguangActivity;
import com.velreto.view.base.NightModeActivity;
import com.velreto.view.shop.ShopCollectionFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyInfoActivity extends NightModeActivity implements ImageDownloadFinishListener{

	/**
	 * Profile shown on screen. It is static, so it outlives this instance. It is loaded from
	 * UserManager's local copy whenever a uid is present and set to null on logout.
	 */
	public static UserInfoDto mUserInfoDto;
	
	private LinearLayout linearLayout_mingxi;;
	private LinearLayout linearLayout_more;;
	private Button btnSignup;
	private TextView tvTitle;
	private Button btnReload;
	private ImageView ivAvatar;
	private ImageView ivGroupIcon;
	private TextView tvName;
	private TextView tvExp;
	private TextView tvSign;
	private TextView tvGold;
	private ImageView ivPrivateMessageRedPoint;
	private ImageView ivPromptRedPoint;
	private FrameLayout llLogin;
	private FrameLayout flUserInfo;
	private LinearLayout llLogout;
	private LinearLayout innerllLogin;
	private MyMessageReceiver receiver;
	private PromptReceiver mPromptReceiver;
	private SignupHelper signupHelper;
	
	private UserManager userManager;
	/**
	 * Current user id, read from UserManager in onResume and onActivityResult. Null means logged
	 * out, and the account-only handlers test it before doing anything.
	 */
	public static String uid;
	
	/**
	 * Static guard against overlapping refreshUserInfo threads. It is reset to false in onCreate,
	 * so a new instance starts unblocked.
	 */
	private static boolean isRequesting = false;
	/**
	 * Created in onCreate on the main thread, so messages posted from worker threads and
	 * UserManager callbacks are handled on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * A new task is built for each tap, because an AsyncTask can be executed only once.
	 */
	protected MyCoinDetailTask myCoinDetailTask;
	private LinearLayout linearLayout_qrcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//禁止系统默认滑动返回
		disableSlideBack();
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		this.mHandler = new MyInfoHandler();
		this.mDBService = DBService.getSharedDBService(this);
		isRequesting = false;
		setContentView(R.layout.my_info_activity);
		findView();
				
		// The notice receiver is registered here and unregistered only in onDestroy, so red points
		// are recomputed even while the screen is in the background.
		mPromptReceiver = new PromptReceiver();
		IntentFilter filter = new IntentFilter("com.dongyingshenghuo.view.ACTION_GET_NEW_NOTICE");
		this.registerReceiver(mPromptReceiver, filter);
		// Only built here. Registration happens in onResume, which relies on this object already
		// existing.
		receiver = new MyMessageReceiver();
		userManager = UserManager.sharedUserManager(MyInfoActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mPromptReceiver);
	}
	
	private void findView() {
		View title = findViewById(R.id.title);
		this.tvTitle = (TextView)title.findViewById(R.id.tvItemTitle);
		tvTitle.setText("我");
		this.btnSignup = (Button)findViewById(R.id.title_right_btn_signup);
		this.btnSignup.setVisibility(View.VISIBLE);
		this.signupHelper = new SignupHelper(this);
		this.btnReload = (Button)title.findViewById(R.id.reloadbutton);
		this.ivAvatar = (ImageView)findViewById(R.id.imageView_avatar);
		this.ivGroupIcon = (ImageView)findViewById(R.id.imageView_groupIcon);
		this.tvName = (TextView)findViewById(R.id.textView_userName);
		this.tvExp = (TextView)findViewById(R.id.textView_exp);
		this.tvGold = (TextView)findViewById(R.id.textView_gold);
		this.tvSign = (TextView)findViewById(R.id.textView_sign);
		this.llLogin = (FrameLayout)findViewById(R.id.linearLayout_pleaseLogin);
		this.innerllLogin = (LinearLayout) findViewById(R.id.linearLayout1);
		this.ivPrivateMessageRedPoint = (ImageView) findViewById(R.id.imageView_pmRedPoint);
		this.ivPromptRedPoint = (ImageView) findViewById(R.id.imageView_promptRedPoint);
		this.flUserInfo = (FrameLayout)findViewById(R.id.frameLayout_userInfo);
		this.flUserInfo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickEdit(v);
			}
		});
		View back = findViewById(R.id.title).findViewById(R.id.back);
		back.setVisibility(View.GONE);
		this.llLogout = (LinearLayout) findViewById(R.id.linearLayout_logout);
		llLogout.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				// Logout clears the stored session, the two static fields and the comet service.
				// It then finishes this activity and asks MainTabActivity to open the TAB_USER
				// tab.
				userManager.logout();
				mUserInfoDto = null;
				uid = null;
				CometService.stopService(MyInfoActivity.this);
				finish();
				MainTabActivity.startMainActivityAndCheckTag(MyInfoActivity.this, "TAB_USER");
			}		
		});
		//设置界面
		linearLayout_more = (LinearLayout) findViewById(R.id.linearLayout_more);
		linearLayout_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyInfoActivity.this,ConfigActivity.class);
				startActivity(intent);

			}
		});
		
		//明细界面
		linearLayout_mingxi = (LinearLayout) findViewById(R.id.linearLayout_mingxi);
		linearLayout_mingxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Coin history needs an account. Logged-out users get the login dialog instead of
				// the task.
				if(uid!=null){
					myCoinDetailTask = new MyCoinDetailTask();
					myCoinDetailTask.execute();
				}else{
					toastToLogin();
				}
			}
		});
		
		//二维码
		linearLayout_qrcode = (LinearLayout) findViewById(R.id.linearLayout_qrcode);
		linearLayout_qrcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataAnalysis.onEvent(MyInfoActivity.this, "35couponZXing");
				MyInfoActivity.this.startActivity(new Intent(MyInfoActivity.this, CaptureActivity.class));

			}
		});
		
		//收藏
		findViewById(R.id.linearLayout_favorite).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(uid!=null){
					MyInfoActivity.this.startActivity(new Intent(MyInfoActivity.this,CollectionActivity.class));
				}else{
					toastToLogin();
				}
			}
		});
		findViewById(R.id.linearLayout_favorite_shop).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(uid!=null){
					MyInfoActivity.this.startActivity(new Intent(MyInfoActivity.this,ShopCollectionFragmentActivity.class));
				}else{
					toastToLogin();
				}
			}
		});
		
		//意见反馈
		findViewById(R.id.linearLayout_feedback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FeedbackAgent agent = new FeedbackAgent(MyInfoActivity.this); 
			    agent.startFeedbackActivity(); 
			}
		});
		
	}
	
	/**
	 * Asks whether to log in. "Yes" opens LoginActivity through userlogin and "no" just closes the
	 * dialog. When the user comes back, onResume reads the uid again.
	 */
	private void toastToLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请先登录").setMessage("您还没有登录，是否现在登录？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				MyInfoActivity.this.userlogin(null);
				
			}}).setNegativeButton("否", null).show();
		
	}
	public void onClickModifyUserInfo(View view){
		Intent intent = new Intent(this , ModifyUserActivty.class);
		this.startActivity(intent);
	}
	/**
	 * Shows the inherited progress dialog, which MyInfoHandler dismisses when the refresh thread
	 * posts its result message.
	 */
	public void onReloaddata(View view){
		this.mProgressDialog.show();
		this.refreshUserInfo();
	}
	/**
	 * With a uid, the cached profile is drawn first so the page is filled while UserManager
	 * refreshes it. The callback only posts to mHandler and touches no views, so the redraw
	 * happens on the main thread whichever thread calls it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		receiver.regist(this,0);
		uid = userManager.getUid();
		if(uid!=null){
			mUserInfoDto = userManager.getLocalUserInfo();
			setLayoutWhenUserHasLogin();
			userManager.refreshUserInfo(new UserManager.UserManagerCallBack(){
				@Override
				public void onComplete(boolean ok, String errMsg) {
					if(ok){
						MyInfoActivity.this.mHandler.obtainMessage(MyInfoHandler.HANDLE_GET_USER_INFO).sendToTarget();
					}else{
						MyInfoActivity.this.mHandler.obtainMessage(MyInfoHandler.HANDLE_GET_USER_NET_ERROR).sendToTarget();
					}
				}
				
			});
		}else{
			setLayoutWhenUserHasNotLogin();
		}
		// The newsimage view is hidden when a username exists but no normal-user flag is stored,
		// or when the flag is "true". A flag of "false" leaves the view as it was.
		String username = userManager.getUserName();
		String isnormalUser  = userManager.getNormalUser();
		if(username!=null && isnormalUser ==null){
			findViewById(R.id.newsimage).setVisibility(View.GONE);
		}
		if(isnormalUser !=null && isnormalUser.equals("true")){
			findViewById(R.id.newsimage).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same steps as onResume, except that the network refresh goes through refreshUserInfo's own
	 * thread instead of UserManager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uid = userManager.getUid();
		if(uid!=null){
			mUserInfoDto = userManager.getLocalUserInfo();
			setLayoutWhenUserHasLogin();
			refreshUserInfo();
		}else{
			setLayoutWhenUserHasNotLogin();
		}
		String username = userManager.getUserName();
		String isnormalUser  = userManager.getNormalUser();
		if(username!=null && isnormalUser ==null){
			findViewById(R.id.newsimage).setVisibility(View.GONE);
		}
		if(isnormalUser !=null && isnormalUser.equals("true")){
			findViewById(R.id.newsimage).setVisibility(View.GONE);
		}
	}

	/**
	 * Pairs with the registration in onResume, so comet messages update red points only while the
	 * screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		receiver.unregist(this);
	}
	
	
	
	/**
	 * Reads mUserInfoDto with no null check, so callers must set it first.
	 */
	private void setLayoutWhenUserHasLogin(){

		btnSignup.setVisibility(View.VISIBLE);
		llLogin.setVisibility(View.GONE);
		this.flUserInfo.setVisibility(View.VISIBLE);
		this.llLogout.setVisibility(View.VISIBLE);
		tvName.setText(mUserInfoDto.getUserName());
		setExpView();
		tvGold.setText(String.valueOf(mUserInfoDto.getGold()));
		String userSign = mUserInfoDto.getSign();
		// A null or empty signature shows a placeholder prompt instead.
		if(TextUtils.isEmpty(userSign)){
			tvSign.setText("亲爱的用户，写句简介让大家更了解你");
		}else{
			tvSign.setText(userSign);
		}
		this.imageDownloadLocation.download(mUserInfoDto.getGroupIcon(), ivGroupIcon);
		// The avatar is center-cropped to a square, scaled and given rounded corners. For a
		// 200x100 bitmap, len is 100 and w > h, so the 100x100 crop starts at x=(200-100)/2=50,
		// y=0.
		this.imageDownloadLocation.download(mUserInfoDto.getAvatar(), ivAvatar, new BaseImageDownloader.OnSetBitmapListener(){
			@Override
			public void onSetBitmap(ImageView imageView, Bitmap bitmap) {
				int h = bitmap.getHeight();
				int w = bitmap.getWidth();
				int len = Math.min(h, w);
				Bitmap newBmp;
				if(w > h){
					newBmp = Bitmap.createBitmap(bitmap, (w-len)/2, 0, len, len);
				}else{
					newBmp = Bitmap.createBitmap(bitmap, 0, (h-len)/2, len, len);
				}
				
				// The square is scaled without filtering to the pixel size of 60dp at this screen
				// density, then rounded with radius 8.
				int pxs = DensityUtils.dip2px(MyInfoActivity.this, 60);
				Bitmap roundCornerBitmap = ImageDownloadLocation.getRoundCornerBitmap(Bitmap.createScaledBitmap(newBmp, pxs, pxs, false), 8);
				imageView.setImageBitmap(roundCornerBitmap);
				imageView.setBackgroundResource(R.drawable.a);
			}
			
		});
		// Red points are recomputed every time the logged-in layout is drawn.
		this.checkNewMessageAndUpdateRedPoint();
	}

	/**
	 * Integer.valueOf throws for a null or non-numeric uid. The empty catch then skips both
	 * updates and leaves the red points as they were.
	 */
	private void checkNewMessageAndUpdateRedPoint(){
		try {
			Integer.valueOf(uid);
			setRedPointVisibility(MessageMarkUtil.hasNewPm(this), ivPrivateMessageRedPoint);
			setRedPointVisibility(MessageMarkUtil.hasNewPrompt(this), ivPromptRedPoint);
		} catch (Exception e) {
		}
	}
	
	private void setRedPointVisibility(boolean isVisible, View targetView){
		if(isVisible){
			targetView.setVisibility(View.VISIBLE);
		}else{
			targetView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Fetches the profile on a new thread. A thread that finds isRequesting set returns without
	 * requesting. A non-null JSON reply posts HANDLE_GET_USER_INFO and null posts the
	 * network-error message. The flag is cleared afterwards in both cases.
	 */
	private void refreshUserInfo(){
		new Thread(){
			public void run() {
				if(!isRequesting){
					isRequesting = true;
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("uid", String.valueOf(mUserInfoDto.getUid()));
					String json = BBSService.getInstance().refreshUserInfo(mUserInfoDto.getUid());
					if(json!=null){
						MyInfoActivity.this.mHandler.obtainMessage(MyInfoHandler.HANDLE_GET_USER_INFO, json).sendToTarget();
					}else{
						MyInfoActivity.this.mHandler.obtainMessage(MyInfoHandler.HANDLE_GET_USER_NET_ERROR, json).sendToTarget();
					}
					isRequesting = false;
				}
			}
		}.start();
	}
	
	/**
	 * Also hides both red points, so no unread marks show while logged out.
	 */
	private void setLayoutWhenUserHasNotLogin() {
		btnSignup.setVisibility(View.GONE);
		this.llLogin.setVisibility(View.VISIBLE);	
		this.flUserInfo.setVisibility(View.GONE);
		this.btnReload.setVisibility(View.GONE);	
		innerllLogin.setVisibility(View.VISIBLE);
		this.llLogout.setVisibility(View.GONE);
		ivPrivateMessageRedPoint.setVisibility(View.GONE);
		ivPromptRedPoint.setVisibility(View.GONE);
	}
	
	/**
	 * Public, with a View parameter, so it fits the layout onClick form. toastToLogin calls it
	 * with null.
	 */
	public void userlogin(View view){
		Intent intent = new Intent(this , LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Shows experience as exp/limit: 30 and 100 give "30/100". Does nothing when no profile is
	 * loaded.
	 */
	private void setExpView(){
		if(mUserInfoDto!=null){
			StringBuilder strExp = new StringBuilder(String.valueOf(mUserInfoDto.getExp()));
			strExp.append("/").append(mUserInfoDto.getExpLimit());
			tvExp.setText(strExp);
		}
	}
	
	/*****************************************
	 * 
	 * 		我的帖子、收藏、设置
	 * 	
	 *****************************************/
	

	public void startPostListActivity(View view){
		Intent intent = new Intent(this ,UserForumInfoActivity.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}
	
	public void onClickEdit(View view) {
		Intent intent = new Intent(this , EditMyInfoActivity.class);
		// The profile travels as the "dto" extra, so UserInfoDto must be Serializable or
		// Parcelable for this call to compile.
		intent.putExtra("dto", mUserInfoDto);
		startActivity(intent);
	}
	
	public void onClickMore(View view){
		Intent intent = new Intent(this, ConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * Callback of ImageDownloadFinishListener. It clears the avatar's background and stretches the
	 * image to the view's bounds.
	 */
	public void onFinish() {
		ivAvatar.setBackgroundResource(android.R.color.transparent);
		ivAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	/**
	 * uid is parsed with Integer.parseInt, so a stored uid must be numeric.
	 */
	public void onClickPrompt(View view){
		if(uid==null){
			this.toastToLogin();
		}else{
			PromptListActivity.startActivity(this, Integer.parseInt(uid));
		}
	}
	
	public void onClickNotice(View view){
		if(uid==null){
			this.toastToLogin();
		}else{
			NoticeListActivity.startActivity(this, Integer.parseInt(uid));
		}
	}
	
	/**
	 * The analytics event is logged before the login check, so logged-out taps are counted too.
	 */
	public void onClickPrivateMessage(View view){
		DataAnalysis.onEvent(this, "37privateMessage");
		if(uid==null){
			this.toastToLogin();
			return ;
		}
		Intent intent = new Intent(this, MyInboxActivity.class);
		intent.putExtra("currentIndex", MyInboxActivity.INDEX_PRIVATE_MESSAGE);
		startActivity(intent);
	}
	
	public void onClickConversation(View view){
		if(uid==null){
			this.toastToLogin();
			return ;
		}
		startActivity(new Intent(this, ConversationActivity.class));
	}
	
	public void onClickInvite(View view){
		if(uid==null){
			this.toastToLogin();
			return ;
		}
		// The invite ID is the uid, which RegisterActivity's invite-code field takes.
		Intent intent = new Intent(this, TuiguangActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("publicName", getString(R.string.me_invite));
		startActivity(intent);
	}
	
	/**
	 * A new MaskController is built for each tap. Its constructor looks up the overlay views and
	 * wires their listeners before showSignup makes the mask and the signup panel visible.
	 */
	public void onClickSignup(View v){
		new MaskController().showSignup();
	}
	
	/**
	 * Handles result messages on the main thread. Codes 100 and 110 are posted by onResume's
	 * callback and by refreshUserInfo.
	 */
	@SuppressLint("HandlerLeak")
	class MyInfoHandler extends Handler{
		
		private static final int HANDLE_GET_USER_NET_ERROR = 110;
		private static final int HANDLE_GET_USER_INFO = 100;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case HANDLE_GET_USER_INFO:
				if(mUserInfoDto !=null){
					// The message payload is not read. The view is redrawn from UserManager's
					// local copy, only when a profile was already shown and that copy is non-null.
					UserInfoDto dto = userManager.getLocalUserInfo();
					if(dto != null){
						mUserInfoDto = dto;
						setLayoutWhenUserHasLogin();
					}
					MyInfoActivity.this.mProgressDialog.dismiss();
				}
				break;
			// Shows a toast and dismisses the dialog. The screen keeps showing the cached profile.
			case HANDLE_GET_USER_NET_ERROR:
				Toast.makeText(MyInfoActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				MyInfoActivity.this.mProgressDialog.dismiss();
				break;
			}
		}
	}
	
	/**
	 * Opens the inbox on the tab that matches the tapped view. Any id other than the two handled
	 * leaves index 0.
	 */
	class MessageBoxClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(uid==null){
				MyInfoActivity.this.toastToLogin();
			}else{
				Intent intent = new Intent(MyInfoActivity.this, MyInboxActivity.class);
				int index = 0;
				switch(v.getId()){
					case R.id.linearLayout_privateMessage:
						index = MyInboxActivity.INDEX_PRIVATE_MESSAGE;
						break;
					case R.id.linearLayout_prompt:
						index = MyInboxActivity.INDEX_PROMPT;
						break;
				}
				intent.putExtra("currentIndex", index);
				startActivity(intent);
			}
		}
	}
	
	private class MaskController implements View.OnClickListener{
		private FrameLayout mask;
		private FrameLayout maskModifyuser;
		private Button btnMaskModifyuser;
		private View maskClose;
		private FrameLayout maskSignup;
		private View btnMaskSignup;
		
		/**
		 * Looks up the overlay views and makes this controller their click listener. All clicks
		 * are routed in onClick by view id.
		 */
		MaskController(){
			mask = (FrameLayout)findViewById(R.id.mask);
			mask.setOnClickListener(this);
			maskModifyuser = (FrameLayout)findViewById(R.id.mask_modifyuser);
			maskModifyuser.setOnClickListener(this);
			maskSignup = (FrameLayout)findViewById(R.id.mask_signup);
			btnMaskModifyuser = (Button) findViewById(R.id.btn_modifyuser);
			btnMaskModifyuser.setOnClickListener(this);
			btnMaskSignup = findViewById(R.id.btn_signup);
			maskClose = findViewById(R.id.mask_close);
			maskClose.setOnClickListener(this);
			btnMaskSignup.setOnClickListener(this);
		}
		
		/**
		 * 可用于个人资料
		 */
		void showModifyUserinfo(){
			mask.setVisibility(View.VISIBLE);
			maskModifyuser.setVisibility(View.VISIBLE);
		}
		
		void showSignup(){
			mask.setVisibility(View.VISIBLE);
			maskSignup.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Hides only the outer mask. The inner panels keep their own visibility.
		 */
		void hideMask(){
			mask.setVisibility(View.GONE);
		}

		/**
		 * The switch has no case for the mask itself, so tapping it leaves the overlay shown. The
		 * close view, the modify-user panel and both buttons hide it.
		 */
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.mask_modifyuser:
				hideMask();
				break;
			case R.id.btn_modifyuser:
				Intent it = new Intent(MyInfoActivity.this, ModifyUserActivty.class);
				MyInfoActivity.this.startActivity(it);
				hideMask();
				break;
			// Signup is started through SignupHelper and the mask is hidden at once, without
			// waiting for onSignupComplete, whose switch has only a default case.
			case R.id.btn_signup:
				signupHelper.signup(new SignupHelper.SignupListener(){
					@Override
					public void onSignupComplete(int code) {
						switch(code){
						default:
							break;
						}
					}
				});
				hideMask();
				break;
			case R.id.mask_close:
				hideMask();
				break;
			}
		}
	}
	
	/**
	 * Receives the new-notice broadcast registered in onCreate and only recomputes the red points.
	 */
	class PromptReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MyInfoActivity.this.checkNewMessageAndUpdateRedPoint();
		}
	}
	
	private class MyMessageReceiver extends MessageReceiver{
		@Override
		protected void getNewMessage(MessageBNS bns) {
			// Only unread chat, notice or prompt messages trigger a red-point check.
			int messageClass = bns.getData().getMessageClass();
			if(messageClass!= MessageDto.CLASS_CHAT 
					&& messageClass!= MessageDto.CLASS_NOTICE 
					&& messageClass!= MessageDto.CLASS_PROMPT){
				return;
			}else if(bns.getData().isRead()){
				return;
			}else{
				MyInfoActivity.this.checkNewMessageAndUpdateRedPoint();
			}
		}
	}
	
	/**
	 * Loads the coin history off the main thread. The progress dialog is shown before the request
	 * and dismissed in onPostExecute on every outcome.
	 */
	private class MyCoinDetailTask  extends AsyncTask<String, String, ArrayList<CoinDetailDto>>{

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected ArrayList<CoinDetailDto> doInBackground(String... arg0) {
			ArrayList<CoinDetailDto> cionDetail = null;
			try {
				// Reads the uid from UserManager again rather than from the static field. Any
				// exception from the request is caught and yields null.
				String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("c", "credit");
				map.put("m", "creditLog");
				map.put("uid", uid);
				cionDetail = DataService.getCionDetail(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cionDetail;
		}

		@Override
		protected void onPostExecute(ArrayList<CoinDetailDto> result) {
			mProgressDialog.dismiss();
			// Null means the request failed and shows a network toast. An empty list shows a
			// no-records toast. Otherwise the list goes to MyCoinDetailsActivity as the "data"
			// extra.
			if(result != null){
				if(result.size()==0){
					Toast.makeText(MyInfoActivity.this, "近期暂无相关记录", Toast.LENGTH_SHORT).show();
				}else{				
					Intent intent = new Intent(MyInfoActivity.this,MyCoinDetailsActivity.class);
					intent.putExtra("data", result);
					startActivity(intent);
				}
			}else{
				Toast.makeText(MyInfoActivity.this, "您的网络不给力，请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
