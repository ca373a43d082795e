package com.velreto.service;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.CoinDetailDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The news server's data: channels, title lists, articles and news submissions (and the credit
 * log). Every call blocks, so it runs off the UI thread.
 */
public class DataService {
    public static final String API_URL = "http://app.citynews.example/api/index.php";

    /** The channels the server offers, in its order; null when the server can't be reached. */
    public static List<ChannelDataDto> getChannelList(Map<String, String> params) {
        Map<String, String> query = new HashMap<String, String>(params);
        query.put("action", "channel");
        String json = NetUtil.httpGet(API_URL, query);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("list");
            List<ChannelDataDto> list = new ArrayList<ChannelDataDto>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new ChannelDataDto(o.optString("sectionid"), o.optString("type"),
                        o.optString("imgpic"), o.optString("name"), o.optString("url")));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Where the user's credit log is asked for (c=credit, m=creditLog, uid). */
    public static final String CREDIT_URL = HttpQuery.BBS_HOST + "/api/mapi.php";

    /**
     * The user's credit log, grouped by note name: empty when there are no records, null when the
     * server can't be reached.
     */
    public static ArrayList<CoinDetailDto> getCionDetail(HashMap<String, String> params) {
        String json = NetUtil.httpPost(CREDIT_URL, params);
        if (json == null) {
            return null;
        }
        try {
            JSONArray groups = new JSONObject(json).getJSONArray("list");
            ArrayList<CoinDetailDto> list = new ArrayList<CoinDetailDto>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                CoinDetailDto dto = new CoinDetailDto(group.optString("notename"));
                JSONArray items = group.getJSONArray("list");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject o = items.getJSONObject(j);
                    dto.getList().add(new CoinDetailDto.CoinDetailItem(o.optString("dateline"),
                            o.optString("optname"), o.optString("extcredits2"),
                            o.optString("extcredits4")));
                }
                list.add(dto);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A page of a channel's title list (params: action "list", typeid, limit, lastArticleId for
     * the rows after that one, imei, version, client). Null when the server can't be reached;
     * empty when there is no more.
     */
    public static List<TitleListDto> getTitleList(Map<String, String> params) {
        String json = NetUtil.httpGet(API_URL, params);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("list");
            List<TitleListDto> list = new ArrayList<TitleListDto>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new TitleListDto(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * One article (params: action "content", typeid, articleId, imei, version, client); null when
     * it can't be had.
     */
    public static ContentDto getContentData(Map<String, String> params) {
        String json = NetUtil.httpGet(API_URL, params);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return o.has("id") ? new ContentDto(o) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Submits a reader's news (params: typeid, title, content, and uid and uname unless it is
     * anonymous); true when the server took it.
     */
    public static boolean sendNewsPost(Map<String, String> params) {
        String json = NetUtil.httpPost(API_URL + "?action=tougao", params);
        try {
            return json != null && new JSONObject(json).optInt("errorid") == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
