/*
 * Edits the signature passed in as extra "sign" and returns it to the caller. A TextWatcher shows
 * how many of 50 characters remain after trimming and swaps the check icon when the text crosses
 * that limit. submit rejects a trimmed text longer than 50 characters with a toast; otherwise it
 * returns the text under "sign" with RESULT_OK and finishes.
 */
package com.velreto.view.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

public class EditUserSignActivity extends NightModeActivity {

	private Intent mIntent;
	private Button btnSubmit;
	private TextView tvTitle;
	private TextView tvSpace;
	private EditText etSign;
	private ImageView ivCheck;
	private String sign;
	/**
	 * Tracks which check icon is showing, so the image is changed only when the limit is crossed.
	 */
	private boolean isOverflow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		sign = mIntent.getStringExtra("sign");
		isOverflow = false;
		setContentView(R.layout.edit_user_sign_activity);
		findView();
	}

	private void findView() {
		View title = findViewById(R.id.include_title);
		tvTitle = (TextView) title.findViewById(R.id.tvItemTitle);
		tvTitle.setText("编辑简介");
		btnSubmit = (Button) title.findViewById(R.id.submit);
		btnSubmit.setVisibility(View.VISIBLE);
		tvSpace = (TextView) findViewById(R.id.textView_space);
		etSign = (EditText) findViewById(R.id.editText_sign);
		ivCheck = (ImageView) findViewById(R.id.imageView_check);

		etSign.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The count ignores leading and trailing spaces; for example, "  hello " leaves
				// 45.
				int space = 50 - s.toString().trim().length();
				tvSpace.setText(String.valueOf(space));
				// 超过50字时切换标记图标
				if (space < 0 && !isOverflow) {
					ivCheck.setImageResource(R.drawable.edit_sign_mark_false);
					isOverflow = true;
				} else if (space >= 0 && isOverflow) {
					ivCheck.setImageResource(R.drawable.edit_sign_mark_true);
					isOverflow = false;
				}
			}
		});
		// The text is set after the watcher is attached, so the counter and icon already reflect
		// the initial signature.
		etSign.setText(sign);
		etSign.requestFocus();

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		sign = etSign.getText().toString().trim();
		if (sign.length() > 50) {
			Toast.makeText(this, "输入的信息不能超过50字", Toast.LENGTH_SHORT).show();
		} else {
			// The launching intent is reused as the result; EditMyInfoActivity reads the "sign"
			// extra from it.
			setResult(RESULT_OK, mIntent.putExtra("sign", sign));
			finish();
		}
	}
}
