/*
 * Owns the app's one SQLite database through a shared SQLiteOpenHelper and gives the rest of the
 * app typed reads and writes over its tables. Besides settings and channels, it caches title lists
 * and articles as serialized Java objects and keeps the user's collected articles. When the
 * database is created, it fills the region and vnews_kuaidi tables from string-array resources.
 * Most writes use replace, so a row with an existing primary key is overwritten, not duplicated,
 * and every cursor is closed in a finally block.
 */
package com.velreto.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.Collection;
import com.velreto.dto.ContentDto;
import com.velreto.dto.DataTypeDto;
import com.velreto.dto.TitleListDto;
import com.velreto.dto.shop.RegionVal;
import com.velreto.view.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite store: config items, the channels the server offers and the channels
 * the user subscribed to (the "map").
 */
public class DBService extends SQLiteOpenHelper {
    private static final String DB_NAME = "velreto.db";
    /**
     * Any increase triggers onUpgrade, which drops all data, including config, subscriptions and
     * collections.
     */
    private static final int DB_VERSION = 1;
    private static DBService shared;
    /**
     * Always the application context, kept so getSharedDBService can tell whether the instance
     * belongs to the current application.
     */
    private final Context context;

    private DBService(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** The one instance of the running application. */
    public static synchronized DBService getSharedDBService(Context context) {
        // Keying on the application context keeps the static instance from holding on to an
        // Activity.
        Context app = context.getApplicationContext();
        // synchronized makes concurrent first calls build one instance; a different application
        // context closes the old helper before a new one replaces it.
        if (shared == null || shared.context != app) {
            if (shared != null) {
                shared.close();
            }
            shared = new DBService(app);
        }
        return shared;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Key/value settings; replace on the primary key keeps one value per key.
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        // channel mirrors the server's list and map holds the subscriptions; both have one column
        // set, so channelValues and readChannels serve both tables.
        db.execSQL("CREATE TABLE channel (sectionid TEXT PRIMARY KEY, type TEXT, imgpic TEXT,"
                + " name TEXT, url TEXT, ordernum INTEGER)");
        db.execSQL("CREATE TABLE map (sectionid TEXT PRIMARY KEY, type TEXT, imgpic TEXT,"
                + " name TEXT, url TEXT, ordernum INTEGER)");
        // Title rows are unique per channel and id, so caching the same item again replaces it.
        // data holds the serialized TitleListDto and localdatetime the caching time in
        // milliseconds.
        db.execSQL("CREATE TABLE title (sectionid TEXT, id INTEGER, localdatetime INTEGER,"
                + " data BLOB, PRIMARY KEY (sectionid, id))");
        db.execSQL("CREATE TABLE content (sectionid TEXT, id TEXT, data BLOB,"
                + " PRIMARY KEY (sectionid, id))");
        // One row per collected item, keyed by its typeid, so collecting an item twice keeps one
        // row.
        db.execSQL("CREATE TABLE collection (typeid TEXT PRIMARY KEY, title TEXT, content TEXT,"
                + " date TEXT, img TEXT, type TEXT, channeltype TEXT, intenttype TEXT,"
                + " contents TEXT, linkcontent TEXT, oldsectionid TEXT)");
        db.execSQL("CREATE TABLE shop_collection_goods (goods_id TEXT PRIMARY KEY, shorttitle TEXT,"
                + " type TEXT, default_image TEXT, goods_starttime TEXT, goods_endtime TEXT,"
                + " tags TEXT)");
        db.execSQL("CREATE TABLE shop_collection_store (store_id TEXT PRIMARY KEY, type TEXT,"
                + " store_logo TEXT, store_name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE region (regionid TEXT PRIMARY KEY, name TEXT, parentid TEXT)");
        // Each resource row must split on commas into regionid, parentid and name, in that order,
        // to match the bind arguments.
        for (String row : context.getResources().getStringArray(R.array.regions)) {
            db.execSQL("INSERT INTO region (regionid, parentid, name) VALUES (?, ?, ?)",
                    row.split(","));
        }
        db.execSQL("CREATE TABLE vnews_kuaidi (kd_name TEXT PRIMARY KEY, kd_code TEXT)");
        for (String row : context.getResources().getStringArray(R.array.kuaidi)) {
            // Each row splits into kd_name and kd_code, in that order.
            db.execSQL("INSERT INTO vnews_kuaidi (kd_name, kd_code) VALUES (?, ?)", row.split(","));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Lists every table the app created, skipping SQLite's internal tables and Android's
        // metadata table, which must stay.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        List<String> tables = new ArrayList<String>();
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // The names are collected, and the cursor closed, before any DROP, so the schema does not
        // change while it is being read.
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreating from scratch also refills the region and vnews_kuaidi tables; no row from the
        // old version survives.
        onCreate(db);
    }

    /** The value stored under the key, or null. */
    public String getConfigItem(String key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM config WHERE key = ?",
                new String[] { key });
        try {
            // A missing key and a stored null both give null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Stores the value under the key, replacing an old one. */
    public void addConfigItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace deletes any row with the same key and then inserts this one.
        getWritableDatabase().replace("config", null, values);
    }

    /**
     * Same as addConfigItem, since replace covers both a new and an existing key.
     */
    public void modifyConfigItem(String key, String value) {
        addConfigItem(key, value);
    }

    /** Replaces the channel table with the server's list, in its order. */
    public void replaceChannels(List<ChannelDataDto> channels) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction: a failure before setTransactionSuccessful rolls back to the old channel
        // rows.
        db.beginTransaction();
        try {
            db.delete("channel", null, null);
            // ordernum records the server's order, starting at 0, so selectChannelItems can read
            // it back.
            int order = 0;
            for (ChannelDataDto dto : channels) {
                // The map table is left alone, so subscriptions survive a refresh, even for a
                // channel the server no longer lists.
                db.insert("channel", null, channelValues(dto.getSectionId(), dto.getType(),
                        dto.getImgPic(), dto.getName(), dto.getUrl(), order++));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** All channels: the subscribed ones first in their order, then the rest in server order. */
    public List<ChannelDataDto> selectChannelItems() {
        List<ChannelDataDto> list = new ArrayList<ChannelDataDto>();
        // Subscribed rows are read from map, not channel, so their name, type and url are the ones
        // stored when the user subscribed.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT sectionid, type, imgpic, name, url FROM map ORDER BY ordernum", null);
        readChannels(c, list);
        // Example: with map holding B (0) and channel holding A, B, C (0, 1, 2), the result is B,
        // A, C.
        c = getReadableDatabase().rawQuery("SELECT sectionid, type, imgpic, name, url FROM channel"
                + " WHERE sectionid NOT IN (SELECT sectionid FROM map) ORDER BY ordernum", null);
        readChannels(c, list);
        return list;
    }

    /** The channel row, or null when the server never listed it. */
    public ChannelDataDto getChannelItem(String sectionId) {
        List<ChannelDataDto> list = new ArrayList<ChannelDataDto>();
        // Only the channel table is searched, so a subscribed channel the server has dropped reads
        // as unknown here.
        readChannels(getReadableDatabase().rawQuery("SELECT sectionid, type, imgpic, name, url"
                + " FROM channel WHERE sectionid = ?", new String[] { sectionId }), list);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The channel's type code, or -1 for an unknown channel. */
    public int getChannelTypeBySectionid(String sectionId) {
        ChannelDataDto dto = getChannelItem(sectionId);
        try {
            // A stored type that is not a number gets the same -1 as a missing channel.
            return dto == null ? -1 : Integer.parseInt(dto.getType());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean hasMapItem(String sectionId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM map WHERE sectionid = ?",
                new String[] { sectionId });
        try {
            // True when the channel is subscribed.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public int selectMapItemNumber() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM map", null);
        try {
            // COUNT(*) always yields one row, so moveToFirst always finds it.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Subscribes the channel, at the given place in the user's list. */
    public void insertMapItem(String sectionId, String type, String imgPic, String name,
            String url, int order) {
        // replace keeps one row per channel: subscribing again moves the channel to the new order
        // and refreshes its fields.
        getWritableDatabase().replace("map", null,
                channelValues(sectionId, type, imgPic, name, url, order));
    }

    private static ContentValues channelValues(String sectionId, String type, String imgPic,
            String name, String url, int order) {
        ContentValues values = new ContentValues();
        values.put("sectionid", sectionId);
        values.put("type", type);
        values.put("imgpic", imgPic);
        values.put("name", name);
        values.put("url", url);
        values.put("ordernum", order);
        return values;
    }

    /**
     * Column order must be sectionid, type, imgpic, name, url, which every channel query here
     * selects; the cursor is closed even if building a row throws.
     */
    private static void readChannels(Cursor c, List<ChannelDataDto> into) {
        try {
            while (c.moveToNext()) {
                into.add(new ChannelDataDto(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4)));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Caches the rows of a title list under their channel (typeid), in their order, stamped with
     * the time (read back as their getLocalDateTime). A row cached before is replaced. Null is
     * ignored.
     */
    public void insertTitleItem(List<TitleListDto> titles) {
        if (titles == null) {
            return;
        }
        // One timestamp for the whole batch, so the first row's time dates the batch for
        // loadTitleList.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (TitleListDto dto : titles) {
                ContentValues values = new ContentValues();
                values.put("sectionid", dto.getTypeid());
                values.put("id", dto.getId());
                values.put("localdatetime", now);
                values.put("data", toBytes(dto));
                // replace deletes the old row and inserts a new one, so a re-cached row takes a
                // new rowid and moves to the end of the order selectTitleItem reads.
                db.replace("title", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The channel's cached rows, in the order they were cached; empty when none. */
    public List<TitleListDto> selectTitleItem(String sectionid, int limit) {
        // rowid order is insertion order, which for a batch stored by insertTitleItem is the
        // list's own order.
        return readTitles(getReadableDatabase().rawQuery("SELECT data, localdatetime FROM title"
                + " WHERE sectionid = ? ORDER BY rowid LIMIT ?",
                new String[] { sectionid, String.valueOf(limit) }));
    }

    /** The cached row with this id in any channel, or null. */
    public TitleListDto selectOneTitleById(String id) {
        // Searches every channel; if two channels cached the same id, either one may be returned.
        List<TitleListDto> list = readTitles(getReadableDatabase().rawQuery(
                "SELECT data, localdatetime FROM title WHERE id = ? LIMIT 1", new String[] { id }));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Title rows with the time they were cached; a row that no longer reads is left out. */
    private static List<TitleListDto> readTitles(Cursor c) {
        List<TitleListDto> list = new ArrayList<TitleListDto>();
        try {
            while (c.moveToNext()) {
                // A blob that no longer deserializes, for example after the DTO class changed,
                // gives null and is skipped instead of failing the whole read.
                TitleListDto dto = (TitleListDto) fromBytes(c.getBlob(0));
                if (dto != null) {
                    // The stored millisecond value is read as a string, the form loadTitleList
                    // parses.
                    dto.setLocalDateTime(c.getString(1));
                    list.add(dto);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Clears the channel's cached titles; its articles are cleared separately by
     * removeContentList.
     */
    public void removeTitleList(String sectionid) {
        getWritableDatabase().delete("title", "sectionid = ?", new String[] { sectionid });
    }

    /** The cached article, or null when it was never fetched. */
    public ContentDto selectContext(String sectionid, String articleId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT data FROM content WHERE sectionid = ?"
                + " AND id = ?", new String[] { sectionid, articleId });
        try {
            // A row that no longer deserializes also gives null, the same as a missing row.
            return c.moveToFirst() ? (ContentDto) fromBytes(c.getBlob(0)) : null;
        } finally {
            c.close();
        }
    }

    /** Caches the article under its channel (typeid), replacing an older copy. */
    public void insertContent(ContentDto dto) {
        // Keyed by channel and article id; the whole object is stored serialized.
        ContentValues values = new ContentValues();
        values.put("sectionid", dto.getTypeid());
        values.put("id", dto.getId());
        values.put("data", toBytes(dto));
        getWritableDatabase().replace("content", null, values);
    }

    public void removeContentList(String sectionid) {
        getWritableDatabase().delete("content", "sectionid = ?", new String[] { sectionid });
    }

    /**
     * A field that can't be serialized surfaces as an IllegalStateException from the write that
     * called this.
     */
    private static byte[] toBytes(Serializable dto) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(dto);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object serialized in the bytes; null for an outdated row. */
    private static Object fromBytes(byte[] data) {
        try {
            // Any read or class failure gives null, so callers treat a broken row like an absent
            // one.
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /** The delivery cities: the regions under the top region "0". */
    public ArrayList<RegionVal> getRegionCity() {
        // Cities are the rows whose parentid is "0", as filled from the regions resource.
        return getRegionArea("0");
    }

    /** The areas of a city, in the order they were stored. */
    public ArrayList<RegionVal> getRegionArea(String cityKey) {
        ArrayList<RegionVal> list = new ArrayList<RegionVal>();
        // rowid order follows the resource's row order, since onCreate fills the table once, in
        // array order.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT regionid, name FROM region WHERE parentid = ? ORDER BY rowid",
                new String[] { cityKey });
        try {
            while (c.moveToNext()) {
                RegionVal region = new RegionVal();
                region.setKey(c.getString(0));
                region.setValue(c.getString(1));
                list.add(region);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The subscribed channels in their order, for the channel picker; a channel that only links
     * to Sina Weibo (weibo.com) is left out.
     */
    public List<DataTypeDto> selectMapItemExcludeSinaWeiBo() {
        List<DataTypeDto> list = new ArrayList<DataTypeDto>();
        // The pattern is bound, not concatenated. Rows with a null url are kept by the explicit IS
        // NULL test, because NOT LIKE on NULL matches nothing.
        Cursor c = getReadableDatabase().rawQuery("SELECT ordernum, sectionid, type, imgpic, name,"
                + " url FROM map WHERE url IS NULL OR url NOT LIKE ? ORDER BY ordernum",
                new String[] { "%weibo.com%" });
        try {
            while (c.moveToNext()) {
                // Columns go to DataTypeDto in select order, ordernum first, all as text.
                list.add(new DataTypeDto(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Keeps the article in the user's collection ("我的收藏"), replacing an older copy. */
    public void insertCollection(Collection item) {
        ContentValues values = new ContentValues();
        values.put("typeid", item.getTypeid());
        values.put("title", item.getTitle());
        values.put("content", item.getContent());
        values.put("date", item.getDate());
        values.put("img", item.getImg());
        values.put("type", item.getType());
        values.put("channeltype", item.getChanneltype());
        values.put("intenttype", item.getIntenttype());
        values.put("contents", item.getContents());
        values.put("linkcontent", item.getLinkcontent());
        values.put("oldsectionid", item.getOldsectionid());
        // replace keys on typeid, so collecting an item again overwrites it with a new rowid and
        // moves it to the front of selectCollectionList.
        getWritableDatabase().replace("collection", null, values);
    }

    /**
     * True when an item with this typeid is in the collection.
     */
    public boolean hasSelectCollection(String typeId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM collection WHERE typeid = ?",
                new String[] { typeId });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void removeCollection(String typeId) {
        getWritableDatabase().delete("collection", "typeid = ?", new String[] { typeId });
    }

    /** The collected articles, the last kept first. */
    public List<Collection> selectCollectionList() {
        List<Collection> list = new ArrayList<Collection>();
        // rowid DESC puts the most recently inserted or replaced item first.
        Cursor c = getReadableDatabase().rawQuery("SELECT typeid, title, content, date, img,"
                + " type, channeltype, intenttype, contents, linkcontent, oldsectionid"
                + " FROM collection ORDER BY rowid DESC", null);
        try {
            while (c.moveToNext()) {
                Collection item = new Collection();
                item.setTypeid(c.getString(0));
                item.setTitle(c.getString(1));
                item.setContent(c.getString(2));
                item.setDate(c.getString(3));
                item.setImg(c.getString(4));
                item.setType(c.getString(5));
                item.setChanneltype(c.getString(6));
                item.setIntenttype(c.getString(7));
                item.setContents(c.getString(8));
                item.setLinkcontent(c.getString(9));
                item.setOldsectionid(c.getString(10));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
