/*
 * Shows the user's saved goods or saved shops in one container, chosen by a two-button title radio
 * group. Each switch builds a new fragment, stores it in currentFragment and replaces the
 * container's content. Goods slide in from the right and shops from the left.
 */
package com.velreto.view.shop;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.velreto.view.R;
import com.velreto.view.base.BaseShopFragmentActivity;
import com.velreto.view.fragment.ShopCollectionDianPuFragment;
import com.velreto.view.fragment.ShopCollectionShangPinFragment;

public class ShopCollectionFragmentActivity extends BaseShopFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_layout_collection);
		titleShopCollectionRadio = (RadioGroup)findViewById(R.id.titleShopCollectionRadio);
		titleShopCollectionRadio.setVisibility(View.VISIBLE);
		titleShopCollectionRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.titleShopCollectionRadio_shangpin:
					// A fresh fragment is made on every switch, so the tab's earlier fragment
					// state is not kept.
					currentFragment = new ShopCollectionShangPinFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
					ft.replace(R.id.shop_layout_collection_fragment, currentFragment);
					ft.commit();
					
					break;
					
				case R.id.titleShopCollectionRadio_dianpu:
					currentFragment = new ShopCollectionDianPuFragment();
					FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
					ft1.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
					ft1.replace(R.id.shop_layout_collection_fragment, currentFragment);
					ft1.commit();
					break;

				default:
					break;
				}
			}
		});
		// The listener is attached before this call, so when this changes the checked button the
		// listener runs and places the goods fragment as the first content.
		titleShopCollectionRadio.check(R.id.titleShopCollectionRadio_shangpin);
	}
	
	
	private RadioGroup titleShopCollectionRadio;
	@Override
	protected boolean isHiddenBackBtn() {
		return false;
	}
}
