package com.velreto.service;

import com.velreto.dto.ChannelDataDto;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The news server's data: channels. Every call blocks, so it runs off the UI thread.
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
}
