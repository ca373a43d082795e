/*
 * Builds the main tab host. The news tab is a ListView of channels held in this activity, and the
 * other four tabs host separate activities. The channel list is read from DBService whenever the
 * screen is created or resumed. It is also refreshed in the background from the server, which
 * replaces the stored channels before the list is redrawn. The tab to show comes from the starting
 * intent, or from onNewIntent when a running instance is reused. onCreate may also start
 * CometService.
 */
package com.velreto.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.velreto.comet.CometService;
import com.velreto.dto.ChannelDataDto;
import com.velreto.service.ChannelForward;
import com.velreto.service.DBService;
import com.velreto.service.DataService;
import com.velreto.view.base.BaseTabActivity;
import com.velreto.view.forum.BBSListActivity;
import com.velreto.view.forum.MyInfoActivity;
import com.velreto.view.shop.GuangJieFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: the app's tabs. The first lists the news channels (subscribed ones first),
 * fetched from the server at start and kept in DBService; a tap opens the channel through
 * ChannelForward.
 */
public class MainTabActivity extends BaseTabActivity {
    /**
     * Extra put on the shop tab's intent so that activity can tell it is running inside this host.
     */
    public static final String BELONG_TO_MAIN_TAB_KEY = "belong_to_main_tab";
    public static final String TAB_NEWS = "TAB_NEWS", TAB_BBS = "TAB_BBS", TAB_SHOP = "TAB_SHOP",
            TAB_WALLET = "TAB_WALLET", TAB_USER = "TAB_USER";
    /**
     * Extra carrying a tab tag; selectTab lets it take priority over a numeric index.
     */
    private static final String CHECK_TAG = "checkTag";

    private DBService mDBService;
    private ListView channelList;
    /**
     * Backing list for the news tab; a click position indexes into it, so it must hold the same
     * items in the same order as the adapter built in showChannels.
     */
    private final List<ChannelDataDto> channels = new ArrayList<ChannelDataDto>();

    /** Opens the main screen (or returns to it) on the tab with the given tag. */
    public static void startMainActivityAndCheckTag(Context ctx, String tabTag) {
        Intent intent = new Intent(ctx, MainTabActivity.class);
        intent.putExtra(CHECK_TAG, tabTag);
        // CLEAR_TOP with SINGLE_TOP brings a running instance to the top and delivers the intent
        // to onNewIntent instead of creating a new one; NEW_TASK lets a non-activity context start
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        mDBService = DBService.getSharedDBService(this);
        TabHost tabHost = getTabHost();
        channelList = new ListView(this);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The channel is taken from channels rather than from the adapter, which is why
                // showChannels rebuilds the two together.
                new ChannelForward(MainTabActivity.this).redirectByChannelInBackground(
                        channels.get(position), new ChannelForward.RedirectCallBack());
            }
        });
        tabHost.addTab(tabHost.newTabSpec(TAB_NEWS).setIndicator(getString(R.string.tab_news))
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        // The tab always shows the same ListView, which was created before the tab
                        // was added.
                        return channelList;
                    }
                }));
        tabHost.addTab(tabHost.newTabSpec(TAB_BBS).setIndicator(getString(R.string.tab_bbs))
                .setContent(new Intent(this, BBSListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_SHOP).setIndicator(getString(R.string.tab_shop))
                .setContent(new Intent(this, GuangJieFragmentActivity.class)
                        .putExtra(BELONG_TO_MAIN_TAB_KEY, true)));
        tabHost.addTab(tabHost.newTabSpec(TAB_WALLET).setIndicator(getString(R.string.tab_wallet))
                .setContent(new Intent(this, WalletListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_USER).setIndicator(getString(R.string.tab_user))
                .setContent(new Intent(this, MyInfoActivity.class)));
        // The stored channels show at once; the fetch started below may replace them later.
        showChannels();
        selectTab(getIntent());
        new ChannelTask().execute();
        // The push service, as after boot (StartupIntentReceiver): unless notifications are off.
        if (getSharedPreferences("client_preferences", MODE_PRIVATE)
                .getBoolean("SETTINGS_NOTIFICATION_ENABLED", true)) {
            CometService.startService(this);
        }
    }

    /** A channel subscribed on another screen shows first when the user comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        showChannels();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTab(intent);
    }

    private void selectTab(Intent intent) {
        String tag = intent.getStringExtra(CHECK_TAG);
        String index = intent.getStringExtra("selectTab");
        if (tag != null) {
            getTabHost().setCurrentTabByTag(tag);
        } else if (index != null) {
            // The tag wins when both extras are present; "selectTab" is a tab index as a string,
            // so "2" opens the shop tab, given the order in which the tabs are added.
            getTabHost().setCurrentTab(Integer.parseInt(index));
        }
    }

    private void showChannels() {
        // Clearing and refilling in place keeps the single list object the click listener reads; a
        // fresh adapter is set each time.
        channels.clear();
        channels.addAll(mDBService.selectChannelItems());
        List<String> names = new ArrayList<String>();
        for (ChannelDataDto dto : channels) {
            names.add(dto.getName());
        }
        channelList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, names));
    }

    /** Fetches the server's channels into DBService, then shows them. */
    private class ChannelTask extends AsyncTask<Void, Void, List<ChannelDataDto>> {
        @Override
        protected List<ChannelDataDto> doInBackground(Void... params) {
            Map<String, String> query = new HashMap<String, String>();
            // The request carries three stored config values: imei, version and client.
            query.put("imei", mDBService.getConfigItem("imei"));
            query.put("version", mDBService.getConfigItem("version"));
            query.put("client", mDBService.getConfigItem("client"));
            List<ChannelDataDto> list = DataService.getChannelList(query);
            // A null list from a failed fetch leaves the stored channels and the list on screen
            // untouched.
            if (list != null) {
                // The database is written on the worker thread; the list is redrawn only in
                // onPostExecute, on the main thread.
                mDBService.replaceChannels(list);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ChannelDataDto> result) {
            if (result != null) {
                showChannels();
            }
        }
    }
}
