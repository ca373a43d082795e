/*
 * A tabbed screen for one section, with four tabs that each run CustomerSimpleTitleListActivity
 * for a fixed section id from 775 to 778. A bottom radio group switches tabs by index. The header
 * shows the publicName passed in the intent. An add button appears when the intent does not
 * suppress it and the database has no map item for the intent's sectionid. Pressing it goes to
 * onMyChannelClick, which stores that section as a subscribed channel and hides the button again.
 */
package com.velreto.view.customerstencil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velreto.dto.ChannelDataDto;
import com.velreto.service.DBService;
import com.velreto.view.R;
import com.velreto.view.base.BaseTabActivity;

public class CustomerComboFangChanActivity extends BaseTabActivity {
    /**
     * Holds the four list tabs. Only the radio group's listener changes the current tab after
     * setup.
     */
    public TabHost mth;
    public RadioGroup mainbtGroup;

    /**
     * These are tab tags and indicator labels. The visible names come from the radio buttons,
     * which pick tabs by position 0 to 3.
     */
    public static final String Tab1 = "Tab1";
    public static final String Tab2 = "Tab2";
    public static final String Tab3 = "Tab3";
    public static final String Tab4 = "Tab4";

    private DBService dbservice = null;

    private TextView textview = null;

    private String publicName = null;
    private String imagePic = null;
    private String type = null;
    private String sectionid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customercombolocation);
        // The shared layout's complaint button belongs to the screens that handle it.
        findViewById(R.id.tousu).setVisibility(View.GONE);

        // Shared database access used both for the add-button check here and for the insert in
        // onMyChannelClick.
        dbservice = DBService.getSharedDBService(this);
        mth = getTabHost();
        mainbtGroup = (RadioGroup) findViewById(R.id.main_radio);
        RadioButton bt0 = (RadioButton) findViewById(R.id.radio_button0);
        bt0.setText("华头条");
        RadioButton bt1 = (RadioButton) findViewById(R.id.radio_button1);
        bt1.setText("微板报");
        RadioButton bt2 = (RadioButton) findViewById(R.id.radio_button2);
        bt2.setText("楼帮帮");
        RadioButton bt3 = (RadioButton) findViewById(R.id.radio_button3);
        bt3.setText("活动购");

        publicName = getIntent().getStringExtra("publicName");
        imagePic = getIntent().getStringExtra("imagePic");
        sectionid = getIntent().getStringExtra("sectionid");
        type = getIntent().getStringExtra("type");

        boolean isHiddenAdd = false;
        String hiddenadd = getIntent().getStringExtra("hiddenadd");
        // The comparison ignores case, so "TRUE" or "True" also hide the button. Null or any other
        // value leaves it eligible.
        if (hiddenadd != null && hiddenadd.toLowerCase().equals("true")) {
            isHiddenAdd = true;
        }

        if (!isHiddenAdd) {
            boolean hasItem = dbservice.hasMapItem(sectionid);
            // The button is shown only when the section is not yet stored. Otherwise it keeps
            // whatever visibility the layout gives it.
            if (!hasItem) {
                Button btn_add = (Button) findViewById(R.id.add);
                btn_add.setVisibility(View.VISIBLE);
            }
        }
        textview = (TextView) findViewById(R.id.tvItemTitle);
        // Without a publicName extra the header keeps the layout's own text.
        if (publicName != null) {
            textview.setText(publicName);
        }

        // Every tab gets type "0" and hiddentitle "true", and only this first tab also gets
        // firstItem "true". The outer intent's sectionid and type are not passed to the tabs.
        TabHost.TabSpec ts1 = mth.newTabSpec(Tab1).setIndicator(Tab1);
        Intent intent_info = new Intent(this,
                CustomerSimpleTitleListActivity.class);
        intent_info.putExtra("sectionid", "775");
        intent_info.putExtra("publicName", publicName);
        intent_info.putExtra("imagePic", imagePic);
        intent_info.putExtra("type", "0");
        intent_info.putExtra("hiddentitle", "true");
        intent_info.putExtra("firstItem", "true");
        ts1.setContent(intent_info);
        mth.addTab(ts1);

        TabHost.TabSpec ts2 = mth.newTabSpec(Tab2).setIndicator(Tab2);
        Intent intent_info2 = new Intent(this,
                CustomerSimpleTitleListActivity.class);
        intent_info2.putExtra("sectionid", "776");
        intent_info2.putExtra("publicName", publicName);
        intent_info2.putExtra("imagePic", imagePic);
        intent_info2.putExtra("type", "0");
        intent_info2.putExtra("hiddentitle", "true");
        ts2.setContent(intent_info2);
        mth.addTab(ts2);

        TabHost.TabSpec ts3 = mth.newTabSpec(Tab3).setIndicator(Tab3);
        Intent intent_info3 = new Intent(this,
                CustomerSimpleTitleListActivity.class);
        intent_info3.putExtra("sectionid", "777");
        intent_info3.putExtra("publicName", publicName);
        intent_info3.putExtra("imagePic", imagePic);
        intent_info3.putExtra("type", "0");
        intent_info3.putExtra("hiddentitle", "true");
        ts3.setContent(intent_info3);
        mth.addTab(ts3);

        TabHost.TabSpec ts4 = mth.newTabSpec(Tab4).setIndicator(Tab4);
        Intent intent_info4 = new Intent(this,
                CustomerSimpleTitleListActivity.class);
        intent_info4.putExtra("sectionid", "778");
        intent_info4.putExtra("publicName", publicName);
        intent_info4.putExtra("imagePic", imagePic);
        intent_info4.putExtra("type", "0");
        intent_info4.putExtra("hiddentitle", "true");
        ts4.setContent(intent_info4);
        mth.addTab(ts4);

        // Starts on the first tab. Checked ids outside the four radio buttons fall through the
        // switch and leave the tab unchanged.
        mth.setCurrentTab(0);
        mainbtGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_button0:
                                mth.setCurrentTab(0);
                                break;
                            case R.id.radio_button1:
                                mth.setCurrentTab(1);
                                break;
                            case R.id.radio_button2:
                                mth.setCurrentTab(2);
                                break;
                            case R.id.radio_button3:
                                mth.setCurrentTab(3);
                                break;
                        }
                    }
                });
    }

    /**
     * Stores the section as a new map item placed after all existing ones. With three stored
     * items, for example, the count is 3 and the new item gets number 4. A channel record found by
     * sectionid supplies every field. Otherwise the intent's values are used with an empty URL.
     */
    public void onMyChannelClick(View target) {
        ChannelDataDto channelselect = dbservice.getChannelItem(sectionid);
        int number = dbservice.selectMapItemNumber() + 1;

        if (channelselect != null) {
            dbservice.insertMapItem(channelselect.getSectionId(),
                    channelselect.getType(), channelselect.getImgPic(),
                    channelselect.getName(), channelselect.getUrl(), number);
            Toast.makeText(getApplicationContext(),
                    "订阅'" + channelselect.getName() + "'频道成功！",
                    Toast.LENGTH_SHORT).show();
        } else {
            dbservice.insertMapItem(sectionid, type, imagePic,
                    publicName, "", number);
            Toast.makeText(getApplicationContext(),
                    "订阅'" + publicName + "'频道成功！",
                    Toast.LENGTH_SHORT).show();
        }

        // The button is hidden right away, so a second tap on this screen cannot insert the same
        // section again.
        Button btn_add = (Button) findViewById(R.id.add);
        btn_add.setVisibility(View.GONE);
    }

    /**
     * Created during construction, so the handler runs on the main thread. Any message it receives
     * shows the same "no data" toast, whatever its contents.
     */
    Handler showInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getApplicationContext(), "暂无数据",
                    Toast.LENGTH_SHORT).show();
        }
    };

}
