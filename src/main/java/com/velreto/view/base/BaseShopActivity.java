/*
 * Adds shop-screen behaviour on top of NightModeActivity. It reads street_type from the starting
 * intent in onCreate and copies it into every intent sent through startActivity, so the type flows
 * down the chain of shop screens. onStart shows or hides the back button as the subclass decides,
 * which needs a layout with R.id.back. The progress helpers act on the dialog created by
 * NightModeActivity.
 */
package com.velreto.view.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velreto.view.R;

/**
 * Shop base without sharing, the sibling of BaseShopShareActivity: the shop type tags, the
 * title, the back button, an optional exit confirmation on back and street_type forwarding.
 */
public abstract class BaseShopActivity extends NightModeActivity {
    public static final String TITLE_NAME = "titleName";

    /**
     * These are non-final statics, so any code can reassign them for the whole process.
     */
    public static String TYPE_CARS_FOOD = "food",
            TYPE_CARS_LADY = "lady",
            TYPE_CARS_CAR4S = "car4s",
            TYPE_CARS_CARWASH = "carwash",
            TYPE_CARS_STREET = "carstreet";

    /**
     * Null when the starting intent carries no such extra. In that case nothing is forwarded.
     */
    protected String street_type;
    /**
     * Starts false and is only ever set to true, so once set, the confirmation stays on for this
     * screen.
     */
    private boolean isBackPressShowBackDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        street_type = getIntent().getStringExtra("street_type");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just once. The content view must already hold R.id.back by
        // then.
        findViewById(R.id.back).setVisibility(isHiddenBackBtn() ? View.GONE : View.VISIBLE);
    }

    protected abstract boolean isHiddenBackBtn();

    protected void setTitleName() {
        // A missing extra gives null, which setTitleName passes straight to setText.
        setTitleName(getIntent().getStringExtra(TITLE_NAME));
    }

    protected void setTitleName(String title) {
        final TextView titleName = (TextView) findViewById(R.id.titleName);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText(title);
    }

    @Override
    public void startActivity(Intent intent) {
        // Overwrites any street_type the caller already put in the intent. A non-null type on this
        // screen therefore always wins. Only this one-argument overload adds the extra.
        if (street_type != null) {
            intent.putExtra("street_type", street_type);
        }
        super.startActivity(intent);
    }

    public void dismissProgressDialog() {
        // Null before onCreate. Both helpers check isShowing, so calling either one twice in a row
        // does nothing extra.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /** Makes the back key ask before leaving, for a screen at the top of the app. */
    protected void setBackPressShowBackDialog() {
        isBackPressShowBackDialog = true;
    }

    @Override
    public void onBackPressed() {
        // Without the flag, back behaves as the platform's default.
        if (!isBackPressShowBackDialog) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setTitle("您是否要退出?").setIcon(R.drawable.icon)
                .setMessage("您确定要退出,不再看看了吗?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button finishes the screen. The negative button has no
                        // listener, so it just closes the dialog.
                        finish();
                    }
                }).setNegativeButton("取消", null).show();
    }
}
