/*
 * Base class for shop screens that host fragments. It reads street_type from the launching intent
 * and adds it to every activity started from here. On each start it asks the subclass whether to
 * hide the back view. It swaps fragments into one container and shows or dismisses the inherited
 * progress dialog only when that changes its state.
 */
package com.velreto.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.DBService;
import com.velreto.view.R;

public abstract class BaseShopFragmentActivity extends NightModeFragmentActivity {
    /**
     * Holds the last fragment passed to replaceFragment, even when that fragment is null, so it
     * can differ from what is on screen.
     */
    protected Fragment currentFragment;
    /**
     * Stays null when the launching intent has no such extra, and then startActivity adds nothing.
     */
    public String street_type;

    private boolean isBackPressShowBackDialog = false;

    protected void setBackPressShowBackDialog() {
        isBackPressShowBackDialog = true;
    }

    private boolean isHiddenBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        street_type = getIntent().getStringExtra("street_type");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subclass is asked again on every start, so the back view follows any change in its
        // answer between starts.
        isHiddenBackBtn = isHiddenBackBtn();
        backBtnShowOrHidden();
    }

    protected abstract boolean isHiddenBackBtn();

    private static final String TITLE_NAME = "titleName";

    /**
     * Reads the same key that startActivityWithTitleName writes, so a screen launched that way
     * shows the caller's title. A missing extra gives null text.
     */
    protected void setTitleName() {
        final TextView titleName = (TextView) findViewById(R.id.titleName);
        titleName.setVisibility(View.VISIBLE);
        final String title = getIntent().getStringExtra("titleName");
        titleName.setText(title);
    }

    protected void setTitleName(String title) {
        final TextView titleName = (TextView) findViewById(R.id.titleName);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText(title);
    }

    @Override
    public void startActivity(Intent intent) {
        if (street_type != null) {
            intent.putExtra("street_type", street_type);
        }
        super.startActivity(intent);
    }

    public void startActivityWithTitleName(Intent intent, String titleName) {
        if (titleName != null) {
            intent.putExtra(TITLE_NAME, titleName);
        }
        // This call goes through the overridden startActivity, so the target receives both the
        // title and street_type.
        startActivity(intent);
    }

    protected void replaceFragment(Fragment fragment) {
        currentFragment = fragment;
        // A null fragment clears currentFragment but commits no transaction, so the previous
        // fragment stays displayed.
        if (currentFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.shop_layout_guangjie_fragment,
                            currentFragment).commit();
        }
    }

    public final ImageDownloadLocation getImageDownloadLocation() {
        return imageDownloadLocation;
    }

    public final ImageDownloader getImageDownloader() {
        return imageDownloader;
    }

    public final DBService getDBService() {
        return mDBService;
    }

    private void backBtnShowOrHidden() {
        if (isHiddenBackBtn) {
            findViewById(R.id.back).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back).setVisibility(View.VISIBLE);
        }
    }

    public void dismissProgressDialog() {
        // The null and isShowing checks make repeated calls harmless in both directions.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }
}
