/*
 * Hosts three shop screens in one container and switches among them with a title radio group:
 * goods, shops and a titled list. onCreate reads the street type, category id and tab options from
 * the intent. It adds all three fragments once and from then on only shows or hides them, so each
 * keeps its state while the user switches. The starting tab is goods unless the intent names
 * another by its index in the radio group.
 */
package com.velreto.view.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import com.velreto.view.MainTabActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopFragmentActivity;
import com.velreto.view.fragment.ShopGuangjieDianPuFragment;
import com.velreto.view.fragment.ShopGuangjieShangPinFragment;
import com.velreto.view.fragment.TitleListFragment;

public class GuangJieFragmentActivity extends BaseShopFragmentActivity 
implements TitleListFragment.TitleListFragmentCallback{
	
	/**
	 * True when launched as a main-tab page; in that case slide-back is disabled and the back
	 * button is hidden.
	 */
	private boolean isMainTab;
	private FragmentManager fm;
	/**
	 * Public and set from the "street_type" extra; nothing in this class reads it again.
	 */
	public String street_type;
	private String cate_id;
	private RadioGroup titleShopRadio;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_layout_guangjie);
		
		isMainTab = this.getIntent().getBooleanExtra(MainTabActivity.BELONG_TO_MAIN_TAB_KEY, false);
		if(isMainTab){
			this.disableSlideBack();
		}
		
		titleShopRadio = (RadioGroup)findViewById(R.id.titleShopRadio);
		titleShopRadio.setVisibility(View.VISIBLE);
		street_type =getIntent().getStringExtra("street_type");		
		cate_id =getIntent().getStringExtra("cate_id");		
		
		fm =getSupportFragmentManager();
		
		// This check runs before the listener is attached, so it only marks the button. The goods
		// fragment is shown by the explicit transaction below.
		titleShopRadio.check(R.id.titleShopRadio_shangpin);
		final ShopGuangjieShangPinFragment  shangpinFragment = new ShopGuangjieShangPinFragment().setCateid(cate_id);
		final ShopGuangjieDianPuFragment  guangjieFragment = new ShopGuangjieDianPuFragment();
		final TitleListFragment titleListFragment = TitleListFragment.newFragment("68", "美食");
		
		// A recreated screen gets back the fragments it had from the fragment manager; they are
		// removed so that only the three added below are in the container.
		for (Fragment old; (old = fm.findFragmentById(R.id.shop_layout_guangjie_fragment)) != null;) {
			fm.beginTransaction().remove(old).commit();
			fm.executePendingTransactions();
		}
		// Commits are queued and run in order, so this add runs before the show/hide transaction
		// that follows.
		fm.beginTransaction().add(R.id.shop_layout_guangjie_fragment, shangpinFragment)
			.add(R.id.shop_layout_guangjie_fragment, guangjieFragment)
			.add(R.id.shop_layout_guangjie_fragment, titleListFragment)
		.commit();
		
		fm.beginTransaction()
		.show(shangpinFragment)
		.hide(guangjieFragment)
		.hide(titleListFragment)
		 .commit();
		
		titleShopRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.titleShopRadio_shangpin:
					 fm.beginTransaction().show(shangpinFragment)
					 .hide(guangjieFragment)
					 .hide(titleListFragment)
					 .commit();
					break;
					
				case R.id.titleShopRadio_meishi:
					fm.beginTransaction().show(titleListFragment)
					 .hide(shangpinFragment)
					 .hide(guangjieFragment)
					 .commit();
					break;
					

				case R.id.titleShopRadio_dianpu:
					fm.beginTransaction().show(guangjieFragment)
					 .hide(titleListFragment)
					 .hide(shangpinFragment)
					 .commit();
					
					break;
				}
				
			}
		});
		
		// The extra is a child index into the radio group; for example, 1 selects its second
		// button. Checking it runs the listener and switches the fragment. A bad index makes
		// getChildAt return null, and the exception is swallowed, so the goods tab stays.
		int selecttab = this.getIntent().getIntExtra(KEY_SELECT_TAB, -1);
		if(selecttab != -1){
			try{
			  View child = titleShopRadio.getChildAt(selecttab);
			  titleShopRadio.check(child.getId());
			}catch (Exception e) {
			}
		}
	}
	/**
	 * Intent key for the starting tab index; -1 or an absent extra keeps the default goods tab.
	 */
	public static final String KEY_SELECT_TAB = "selectTab";
	
	@Override
	protected boolean isHiddenBackBtn() {
		return isMainTab;
	}
	
}
