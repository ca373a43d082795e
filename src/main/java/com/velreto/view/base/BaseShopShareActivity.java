/*
 * Shop activities with sharing support build on this base. It copies street_type from the
 * launching intent onto every activity they start, and on each start it sets the back view's
 * visibility from the subclass's isHiddenBackBtn. Back presses are ignored while the progress
 * dialog shows. Otherwise back either finishes at once or first asks for confirmation, and a
 * subclass opts into the confirmation by calling setBackPressShowBackDialog.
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
 * Shop base over BaseShareActivity's WeChat and Sina Weibo sharing that adds an optional exit
 * confirmation on back, and street_type forwarding.
 */
public abstract class BaseShopShareActivity extends BaseShareActivity {
    public static final String TITLE_NAME = "titleName";

    public static String TYPE_CARS_FOOD = "food",
            TYPE_CARS_LADY = "lady",
            TYPE_CARS_CAR4S = "car4s",
            TYPE_CARS_CARWASH = "carwash",
            TYPE_CARS_STREET = "carstreet";


    /**
     * Null when the launching intent has no street_type, and then nothing is forwarded.
     */
    protected String street_type;
    private boolean isHiddenBackBtn;

    private boolean isBackPressShowBackDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        street_type = getIntent().getStringExtra("street_type");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The answer is re-read on every onStart rather than cached from onCreate, so the back
        // view tracks it each time the screen becomes visible.
        isHiddenBackBtn = isHiddenBackBtn();
        backBtnShowOrHidden();
    }

    protected abstract boolean isHiddenBackBtn();

    /**
     * After this call the flag is never reset here, so every later back press asks for
     * confirmation.
     */
    protected void setBackPressShowBackDialog() {
        isBackPressShowBackDialog = true;
    }

    /**
     * Final, so subclasses cannot change how the title is taken from the "titleName" extra. A
     * missing extra leaves the title view visible with null text.
     */
    protected final void setTitleName() {
        final TextView titleName = (TextView) findViewById(R.id.titleName);
        titleName.setVisibility(View.VISIBLE);
        final String title = getIntent().getStringExtra("titleName");
        titleName.setText(title);
    }

    protected final void setTitleName(String title) {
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

    /**
     * Delegates to the overridden startActivity, so the new screen gets the title and street_type
     * together.
     */
    public void startActivityWithTitleName(Intent intent, String titleName) {
        if (titleName != null) {
            intent.putExtra(TITLE_NAME, titleName);
        }
        startActivity(intent);
    }

    private void backBtnShowOrHidden() {
        if (isHiddenBackBtn) {
            findViewById(R.id.back).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final here, and guarded so a second call, or a null dialog, does nothing.
     */
    public final void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public final void showProgressDialog() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Returning early keeps the screen open while the progress dialog shows, whatever the
        // confirmation flag says.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        if (isBackPressShowBackDialog) {
            // The positive button cancels the dialog before finish. The negative button only
            // closes it and the screen stays.
            new AlertDialog.Builder(this)
                    .setTitle("您是否要退出?")
                    .setIcon(R.drawable.icon)
                    .setMessage("您确定要退出,不再看看了吗?")
                    .setPositiveButton("退出",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            }).show();
        } else {
            // super.onBackPressed is never called, so back always ends in finish or the dialog
            // instead of the framework's default handling.
            finish();
        }
    }
}
