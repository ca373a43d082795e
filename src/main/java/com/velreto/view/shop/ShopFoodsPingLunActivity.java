/*
 * Lets the user rate and comment on one goods item from an order, then submit it. onCreate fills
 * the header from the order-goods object in the intent, defaults the rating to the first option
 * and caps the comment at 1000 characters with a live counter. Submitting posts the rating,
 * comment, order id, goods id and current user in a background task. On success the screen closes
 * with RESULT_OK; on failure it stays open.
 */
package com.velreto.view.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;

import java.io.Serializable;

public class ShopFoodsPingLunActivity extends BaseShopActivity {

	private ImageView foodsImage;
	private TextView foodsTitle;
	private TextView textNum;
	private EditText edit;
	private Button submit;
	private RadioGroup group;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_layout_pinglun);
		
		foodsImage = (ImageView) findViewById(R.id.foodsImage);
		foodsTitle = (TextView) findViewById(R.id.foodsTitle);
		textNum = (TextView) findViewById(R.id.textNum);
		((TextView) findViewById(R.id.titleName)).setText("商品评论");
		findViewById(R.id.titleName).setVisibility(View.VISIBLE);
		
		String goods_name =null;
		String goods_image = null;
		String goods_id = null;
		Serializable dto =  getIntent().getSerializableExtra("data");
		String orderid =  getIntent().getStringExtra("order_id");
		// A missing extra or one of any other type leaves name, image and id null. The header is
		// then blank and the post carries a null goods id.
		if(dto instanceof MyOrderInfoDto.MyOrderInfoGoodsDto){
			 goods_name = ((MyOrderInfoDto.MyOrderInfoGoodsDto)dto).getGoods_name();
			 goods_image = ((MyOrderInfoDto.MyOrderInfoGoodsDto)dto).getGoods_image();
		     goods_id = ((MyOrderInfoDto.MyOrderInfoGoodsDto)dto).getGoods_id();
		}
		
		// Final copies so the click listener can capture them.
		final String final_goods_name = goods_name;
		final String final_orderid = orderid;
		final String final_goods_id = goods_id;
		
		group = (RadioGroup) findViewById(R.id.evaluation);
		((RadioButton) group.getChildAt(0)).setChecked(true);
		edit = (EditText) findViewById(R.id.comment);
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				// Text past index 1000 is cut; for example, a paste that brings the text to 1005
				// characters drops the last 5. The cut changes the text again, so this method runs
				// once more with length 1000, and that pass updates the counter.
				if(length > 1000){
					s.replace(1000, length, "", 0, 0);
					Toast.makeText(getApplicationContext(), "评论内容不能超过1000个字哦！", Toast.LENGTH_SHORT).show();
				}else{
					textNum.setText(String.valueOf(length));
				}
			}
		});

		imageDownloadLocation.download(goods_image,
				foodsImage);
		
		foodsTitle.setText(goods_name);
		
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPingLunAlert(final_goods_name,final_orderid,final_goods_id);
			}
		});
	}
	
	private void showPingLunAlert(String title,final String orderId,final String goodsId){
		new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... s) {
				// The rating sent is the tag string of the checked button, not its label.
				String evaluation = (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
				String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
				String username = UserManager.sharedUserManager(getApplicationContext()).getUserName();
				String comment = edit.getText().toString();
				return ShopStreetService.postPingLun(orderId, goodsId, userid, username, evaluation, comment);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the screen stays open with the comment kept, so it can be sent again.
				if (result) {
					Toast.makeText(ShopFoodsPingLunActivity.this, "评论成功！",Toast.LENGTH_SHORT).show();
					ShopFoodsPingLunActivity.this.setResult(Activity.RESULT_OK);
					ShopFoodsPingLunActivity.this.finish();
				} else {
					Toast.makeText(ShopFoodsPingLunActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}


	@Override
	protected boolean isHiddenBackBtn() {
		return false;
	}
}
