/*
 * Shows one notice message. startActivity packs the NoticeMessageBNS into the intent, and onCreate
 * reads it back and adds the view it builds into the scroll view.
 */
package com.velreto.view.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

public class NoticeActivity extends NightModeActivity {
	
	/**
	 * Extra key shared by startActivity and onCreate, so both use the same name.
	 */
	private static final String EXTRA_NOTICE_MESSAGE_BNS = "notice";
	private NoticeMessageBNS notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box_notice_activity);
		((TextView)findViewById(R.id.title).findViewById(R.id.tvItemTitle)).setText("通知");
		this.notice = (NoticeMessageBNS)this.getIntent().getSerializableExtra(EXTRA_NOTICE_MESSAGE_BNS);
		((ScrollView)findViewById(R.id.scrollView_content)).addView(notice.showNotice(this));
	}
	/**
	 * onCreate calls showNotice on the extra, so the notice must be present in the intent.
	 */
	public static void startActivity(Context context, NoticeMessageBNS bns){
		Intent intent = new Intent(context, NoticeActivity.class);
		intent.putExtra(EXTRA_NOTICE_MESSAGE_BNS, bns);
		context.startActivity(intent);
	}
}
