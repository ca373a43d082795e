/*
 * Base for fragments hosted by a BaseShopFragmentActivity subclass: it keeps the host typed as
 * FActivity, forwards image, database and progress-dialog calls to it, and adds the host's
 * street_type to started Intents that lack one.
 */
package com.velreto.view.fragment;

import android.app.Activity;
import android.content.Intent;

import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.DBService;
import com.velreto.view.base.BaseShopFragmentActivity;

public abstract class ShopBaseFragment<FActivity extends BaseShopFragmentActivity> extends BaseFragment{
	protected FActivity factivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// FActivity erases to BaseShopFragmentActivity, so a host of another type throws
		// ClassCastException here.
		factivity = (FActivity) activity;
	}

	/**
	 * Falls back to getActivity when onAttach has not stored the host.
	 */
	public FActivity getFragmentActivity(){
		if(factivity == null){
			factivity = (FActivity) getActivity();
		}
		return factivity;
	}
	
	/**
	 * Reads the field directly, so onAttach must have run first.
	 */
	protected ImageDownloadLocation getImageDownloadLocation() {
		return factivity.getImageDownloadLocation();
	}
	
	protected ImageDownloader getImageDownloader() {
		return factivity.getImageDownloader();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// A started Intent without its own street_type carries the host's.
		if (!intent.hasExtra("street_type")) {
			// An Intent that already has street_type keeps its own value.
			intent.putExtra("street_type", getFragmentActivity().street_type);
		}
		super.startActivity(intent);
	}
	
	protected DBService getDBService(){
		return getFragmentActivity().getDBService();
	}
	
	protected void dismissProgressDialog() {
		getFragmentActivity().dismissProgressDialog();
	}
	
	protected void showProgressDialog() {
		getFragmentActivity().showProgressDialog();
	}
	
	
}
