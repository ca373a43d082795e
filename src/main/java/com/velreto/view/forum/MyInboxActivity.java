package com.velreto.view.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velreto.dto.NewNoticeDto;
import com.velreto.util.MessageMarkUtil;
import com.velreto.view.R;
import com.velreto.view.base.NightModeFragmentActivity;
import com.velreto.view.base.ZstjApp;
import com.velreto.view.fragment.NoticeFragment;
import com.velreto.view.fragment.PmFragment;
import com.velreto.view.fragment.PromptFragment;

public class MyInboxActivity extends NightModeFragmentActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Indexes other than 1, 2 or 3 (including the default 0) check no tab, add no fragment and
	 * leave the title unset.
	 */
	public static final String EXTRA_CURRENT_INDEX = "currentIndex";
	public static final int INDEX_PROMPT = 1;
	public static final int INDEX_PRIVATE_MESSAGE = 2;
	public static final int INDEX_NOTICE = 3;
	private static final String ACTION_GET_NEW_NOTICE = "com.dongyingshenghuo.view.ACTION_GET_NEW_NOTICE";

	/**
	 * These are static, so each new instance rebinds them to its own views.
	 */
	private static ImageView ivMarkPrompt;
	private static ImageView ivMarkPm;
	private static ImageView ivMarkNotice;
	private static RadioButton rbPrompt;
	private static RadioButton rbPm;
	private static RadioButton rbNotice;

	private Fragment fragmentPrompt;
	private Fragment fragmentPm;
	private Fragment fragmentNotice;

	private FragmentManager mFragmentManager;

	private TextView tvTitle;

	private NewNoticeDto newNotice;
	private NoticeReceiver noticeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for it to take effect.
		this.setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();
		setContentView(R.layout.my_inbox_activity);
		newNotice = ((ZstjApp) getApplication()).getNewNotice();
		fragmentPrompt = new PromptFragment();
		fragmentPm = new PmFragment();
		fragmentNotice = new NoticeFragment();
		noticeReceiver = new NoticeReceiver();
		findView();

		IntentFilter filter = new IntentFilter(ACTION_GET_NEW_NOTICE);
		// This is registered in onCreate and unregistered in onDestroy. Both must stay paired.
		registerReceiver(noticeReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(noticeReceiver);
		super.onDestroy();
	}

	private void findView() {
		tvTitle = (TextView) findViewById(R.id.title)
				.findViewById(R.id.tvItemTitle);
		rbPrompt = (RadioButton) findViewById(R.id.radioButton_prompt);
		rbPm = (RadioButton) findViewById(R.id.radioButton_pm);
		rbNotice = (RadioButton) findViewById(R.id.radioButton_notice);
		// Listeners are attached before the setChecked calls below, so the initial check runs
		// onCheckedChanged and shows the matching fragment.
		rbPrompt.setOnCheckedChangeListener(this);
		rbPm.setOnCheckedChangeListener(this);
		rbNotice.setOnCheckedChangeListener(this);

		ivMarkNotice = (ImageView) findViewById(R.id.imageView_markNotice);
		ivMarkPm = (ImageView) findViewById(R.id.imageView_markPm);
		ivMarkPrompt = (ImageView) findViewById(R.id.imageView_markPrompt);

		switch (getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0)) {
		case INDEX_PROMPT:
			rbPrompt.setChecked(true);
			tvTitle.setText("提醒");
			break;
		case INDEX_PRIVATE_MESSAGE:
			rbPm.setChecked(true);
			tvTitle.setText("私信");
			break;
		case INDEX_NOTICE:
			rbNotice.setChecked(true);
			tvTitle.setText("通知");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNewMessageMark();
	}

	/** 显示新提醒小红点 */
	private void showNewMessageMark() {
		if (MessageMarkUtil.hasNewPrompt(this) && !rbPrompt.isChecked()) {
			ivMarkPrompt.setVisibility(View.VISIBLE);
		} else {
			ivMarkPrompt.setVisibility(View.GONE);
		}

		// Unlike the other two, the private-message dot ignores whether its tab is selected.
		if (MessageMarkUtil.hasNewPm(this)) {
			ivMarkPm.setVisibility(View.VISIBLE);
		} else {
			ivMarkPm.setVisibility(View.GONE);
		}

		if (MessageMarkUtil.hasNewNotice(this) && !rbNotice.isChecked()) {
			ivMarkNotice.setVisibility(View.VISIBLE);
		} else {
			ivMarkNotice.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment currentFragment = null;
		switch (buttonView.getId()) {
		case R.id.radioButton_prompt:
			currentFragment = fragmentPrompt;
			break;
		case R.id.radioButton_pm:
			currentFragment = fragmentPm;
			break;
		case R.id.radioButton_notice:
			currentFragment = fragmentNotice;
			break;
		default:
			break;
		}
		if (currentFragment != null) {
			// Each fragment is added once, on its first check. After that it is only shown or
			// hidden, so its state is kept.
			if (!currentFragment.isAdded()) {
				ft.add(android.R.id.tabcontent, currentFragment);
			}
			// Switching tabs fires unchecked for the old button and checked for the new one. Each
			// call commits its own transaction.
			if (isChecked) {
				ft.show(currentFragment).commit();
				// This hides the dot of the tab that was just selected.
				showNewMessageMark();
			} else {
				ft.hide(currentFragment).commit();
			}
		}
	}

	/**
	 * 操作返回
	 */
	public void onclickBack(View view) {
		finish();
	}

	class NoticeReceiver extends BroadcastReceiver {

		/**
		 * The intent content is ignored. Any broadcast with the action only refreshes the dots.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			showNewMessageMark();
		}
	}
}
