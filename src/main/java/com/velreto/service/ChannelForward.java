/*
 * Turns a channel, or an article named by an app link, into an Android Intent and starts that
 * screen. Both public redirect methods wrap their work in a Redirect and pass it to run. run calls
 * onStart, builds the intent on an AsyncTask's background thread, and then works on the UI thread.
 * There it either shows a toast and calls onError for a null intent, or starts the activity and
 * calls onComplete. channelIntent picks the activity from the channel's numeric type; the
 * title-list and special-topic types fetch their data first, the title list through a 20-minute
 * cache kept in DBService.
 */
package com.velreto.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.SpecialTopicDto;
import com.velreto.dto.TitleListDto;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.SimpleTitleListActivity;
import com.velreto.view.SpecialTopicActivity;
import com.velreto.view.TehuiListActivity;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.customerstencil.CustomerADSimpleTitleListAcitivy;
import com.velreto.view.customerstencil.CustomerComboFangChanActivity;
import com.velreto.view.customerstencil.CustomerComboImageTitleListActivity;
import com.velreto.view.customerstencil.CustomerComboJINQICHE;
import com.velreto.view.customerstencil.CustomerComboMeishiActivity;
import com.velreto.view.customerstencil.CustomerComboQiCheActivity;
import com.velreto.view.customerstencil.CustomerPicTitleListActivity;
import com.velreto.view.shop.ShopStreetActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the screen for a channel's type, or for a forward item (a channel, or one of its
 * articles, that an app link names). What needs the network runs in the background.
 */
public class ChannelForward {
    /**
     * Channel types: 0-2 title lists, 3 a list with ad banners, 4 a web page, 5 a poster list,
     * 6 two-column picture lists, 7 a special topic, 8 to 11 tabbed lists, 12 the shop
     * street's categories, 13 the special offers.
     */
    public static final int TYPE_NEWS = 0, TYPE_NEWS_1 = 1, TYPE_NEWS_2 = 2, TYPE_AD_LIST = 3,
            TYPE_WEB = 4, TYPE_IMAGE_LIST = 5, TYPE_PIC_LIST = 6, TYPE_SPECIAL_TOPIC = 7,
            TYPE_COMBO_FANGCHAN = 8, TYPE_COMBO_JINQICHE = 9, TYPE_COMBO_MEISHI = 10,
            TYPE_COMBO_QICHE = 11, TYPE_SHOP_STREET = 12, TYPE_TEHUI = 13;
    /** A cached title list younger than this, with at least 4 rows, is shown without fetching. */
    public static final long LIST_CACHE_MS = 20 * 60 * 1000;

    /** Hears how a redirect goes; onError or onComplete ends it, on the UI thread. */
    public static class RedirectCallBack {
        /**
         * Every hook is empty, so a caller overrides only the ones it needs.
         */
        public void onStart() {
        }

        public void onError() {
        }

        public void onComplete() {
        }
    }

    /** What a redirect opens: a channel, and optionally one of its articles. */
    public interface ForwardItem {
        String getSectionId();

        /** The article to open, or null for the channel itself. */
        String getArticleId();
    }

    /** A forward item from an app link: zsyt://app.citynews.example/forward?sectionid=S[&id=A]. */
    public static class ForwardUriAdapter implements ForwardItem {
        private final Uri uri;

        public ForwardUriAdapter(Uri uri) {
            this.uri = uri;
        }

        public String getSectionId() {
            return uri.getQueryParameter("sectionid");
        }

        public String getArticleId() {
            // getQueryParameter gives null when the link lacks the parameter, so a link without id
            // opens the channel itself.
            return uri.getQueryParameter("id");
        }
    }

    /**
     * Starts the screens and shows the toast; when it is not an Activity, or the Activity is
     * finishing, run falls back to its application context.
     */
    private final Context context;
    private final DBService db;

    public ChannelForward(Context context) {
        this.context = context;
        // The process-wide database instance, the same one every other caller of
        // getSharedDBService gets.
        db = DBService.getSharedDBService(context);
    }

    /** Opens the channel's screen. */
    public void redirectByChannelInBackground(final ChannelDataDto channel,
            RedirectCallBack callBack) {
        // channelIntent may hit the network for some types, so even a plain channel goes through
        // the background task.
        run(callBack, new Redirect() {
            public Intent intent() {
                return channelIntent(channel);
            }
        });
    }

    /**
     * Opens the item's article in the reader, or its channel's screen; an unknown channel is an
     * error.
     */
    public void redirectByForwardItemInBackground(final ForwardItem item,
            RedirectCallBack callBack) {
        run(callBack, new Redirect() {
            public Intent intent() {
                // The channel has to be known locally so its type and name can be read.
                ChannelDataDto channel = db.getChannelItem(item.getSectionId());
                if (channel == null) {
                    // An unknown section is retried once: the channel list is fetched from the
                    // server, stored and looked up again. A failed fetch leaves the channel table
                    // as it was, and the redirect then ends as an error.
                    List<ChannelDataDto> list = DataService.getChannelList(clientParams(db));
                    if (list != null) {
                        db.replaceChannels(list);
                        channel = db.getChannelItem(item.getSectionId());
                    }
                }
                // Without an article id the channel screen opens; with one, the reader opens at
                // that article, given the channel's section id and name.
                if (channel == null || item.getArticleId() == null) {
                    return channel == null ? null : channelIntent(channel);
                }
                return new Intent(context, ContentGalleryActivity.class)
                        .putExtra("sectionid", channel.getSectionId())
                        .putExtra("id", item.getArticleId())
                        .putExtra("publicName", channel.getName());
            }
        });
    }

    /**
     * The channel's cached title list when it has at least 4 rows and is younger than 20
     * minutes; otherwise the server's first page, which then replaces the cache. Null when
     * neither can be had.
     */
    public static List<TitleListDto> loadTitleList(DBService db, String sectionid) {
        // Reads at most 20 rows, in the order they were cached. Each row carries its caching time
        // as a millisecond string. get(0) can stand for the whole batch because insertTitleItem
        // stamps a batch with one time.
        List<TitleListDto> cached = db.selectTitleItem(sectionid, 20);
        // Example: 5 cached rows stamped 10 minutes ago give 600,000 ms, under 1,200,000, so they
        // are returned; 3 rows, or rows stamped 25 minutes ago, go to the server instead.
        if (cached.size() >= 4 && System.currentTimeMillis()
                - Long.parseLong(cached.get(0).getLocalDateTime()) < LIST_CACHE_MS) {
            return cached;
        }
        Map<String, String> params = clientParams(db);
        params.put("action", "list");
        params.put("typeid", sectionid);
        params.put("limit", "20");
        List<TitleListDto> list = DataService.getTitleList(params);
        // When the server gives nothing, any cached rows are returned whatever their age, and null
        // comes back only when the cache is empty too.
        if (list == null || list.isEmpty()) {
            return cached.isEmpty() ? null : cached;
        }
        // The old title rows and the channel's cached articles are cleared before the fresh page
        // is stored, so the cache then holds only this page.
        db.removeTitleList(sectionid);
        db.removeContentList(sectionid);
        db.insertTitleItem(list);
        return list;
    }

    /** The intent for the channel's screen (runs in the background); null when it can't open. */
    private Intent channelIntent(ChannelDataDto channel) {
        int type;
        try {
            // A type that is not a number cannot pick a screen and ends as an error like any other
            // null intent.
            type = Integer.parseInt(channel.getType());
        } catch (NumberFormatException e) {
            return null;
        }
        Class<?> screen;
        Intent intent = new Intent();
        switch (type) {
        case TYPE_NEWS:
        case TYPE_NEWS_1:
        case TYPE_NEWS_2:
            // The list types get their rows ready before the screen opens; null here means there
            // was no usable cache and no server reply.
            List<TitleListDto> list = loadTitleList(db, channel.getSectionId());
            if (list == null) {
                return null;
            }
            intent.putExtra("dataList", (Serializable) list);
            screen = SimpleTitleListActivity.class;
            break;
        case TYPE_AD_LIST:
            screen = CustomerADSimpleTitleListAcitivy.class;
            break;
        case TYPE_WEB:
            intent.putExtra("URL", channel.getUrl());
            screen = WebBrowserActivity.class;
            break;
        case TYPE_IMAGE_LIST:
            screen = CustomerComboImageTitleListActivity.class;
            break;
        case TYPE_PIC_LIST:
            screen = CustomerPicTitleListActivity.class;
            break;
        case TYPE_SPECIAL_TOPIC:
            // A special topic is fetched in full and passed as an extra; a failed fetch stops the
            // redirect.
            Map<String, String> params = clientParams(db);
            params.put("action", "special");
            params.put("typeid", channel.getSectionId());
            SpecialTopicDto topic = DataService.getSpecialTopic(params);
            if (topic == null) {
                return null;
            }
            intent.putExtra("specialTopic", topic);
            screen = SpecialTopicActivity.class;
            break;
        case TYPE_COMBO_FANGCHAN:
            screen = CustomerComboFangChanActivity.class;
            break;
        case TYPE_COMBO_JINQICHE:
            screen = CustomerComboJINQICHE.class;
            break;
        case TYPE_COMBO_MEISHI:
            screen = CustomerComboMeishiActivity.class;
            break;
        case TYPE_COMBO_QICHE:
            screen = CustomerComboQiCheActivity.class;
            break;
        case TYPE_SHOP_STREET:
            screen = ShopStreetActivity.class;
            break;
        case TYPE_TEHUI:
            screen = TehuiListActivity.class;
            break;
        // Any other type code has no screen and is reported as an error.
        default:
            return null;
        }
        // Every screen gets the same four extras, whatever its type; type goes as the channel's
        // original string, not the parsed number.
        return intent.setClass(context, screen).putExtra("sectionid", channel.getSectionId())
                .putExtra("publicName", channel.getName())
                .putExtra("imagePic", channel.getImgPic())
                .putExtra("type", channel.getType());
    }

    /** The client facts every request sends. */
    private static Map<String, String> clientParams(DBService db) {
        // Builds a new map on each call, so callers can add action and typeid without touching
        // each other's requests. The values are the config items stored under imei, version and
        // client.
        Map<String, String> params = new HashMap<String, String>();
        params.put("imei", db.getConfigItem("imei"));
        params.put("version", db.getConfigItem("version"));
        params.put("client", db.getConfigItem("client"));
        return params;
    }

    private interface Redirect {
        Intent intent();
    }

    private void run(final RedirectCallBack callBack, final Redirect redirect) {
        // onStart runs on the calling thread before the task is queued.
        callBack.onStart();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Runs off the UI thread, which is where the database and network calls of the
                // redirect belong.
                return redirect.intent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                if (intent == null) {
                    Toast.makeText(context, "网络异常，无法获得数据", Toast.LENGTH_SHORT).show();
                    callBack.onError();
                    return;
                }
                // A finished caller (an app link's handler) starts the screen in a new task.
                Context from = context;
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    from = context.getApplicationContext();
                    // Android refuses startActivity from a non-Activity context unless this flag
                    // is set.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                from.startActivity(intent);
                // onComplete follows startActivity, which only queues the screen, so it does not
                // mean the screen is showing yet.
                callBack.onComplete();
            }
        }.execute();
    }
}
