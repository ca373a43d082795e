/*
 * Static calls to two servers, the news API and the wallet API, plus the credit log on the forum
 * host. Each sends one request through NetUtil and turns the JSON answer into DTOs. Most list
 * answers carry their rows in a top-level "list" array. The results follow one pattern: null when
 * no answer came or it could not be parsed, otherwise a list or an object. walletObject and
 * walletList parse the wallet answers and several news-API answers too, so their null rules hold
 * for both servers. Callers put the action and the other query values in the map, except where a
 * method adds them itself.
 */
package com.velreto.service;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.CoinDetailDto;
import com.velreto.dto.CollectionNewDto;
import com.velreto.dto.CommentDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.DuijiangGroupDto;
import com.velreto.dto.SpecialTopicDto;
import com.velreto.dto.TehuiItemDto;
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
        // Copying the map adds "action" without changing the caller's map, so the same params can
        // be reused for other requests.
        Map<String, String> query = new HashMap<String, String>(params);
        query.put("action", "channel");
        String json = NetUtil.httpGet(API_URL, query);
        if (json == null) {
            return null;
        }
        try {
            // getJSONArray throws when "list" is missing or is not an array, so an answer without
            // it gives null rather than an empty list.
            JSONArray array = new JSONObject(json).getJSONArray("list");
            List<ChannelDataDto> list = new ArrayList<ChannelDataDto>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // optString gives "" for a missing field, so an incomplete channel still becomes a
                // DTO.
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
        // Sent as a POST; the caller's map must already hold the c, m and uid values that the
        // constant's comment names.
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
                // getJSONArray throws here as well, so one group without its own "list" makes the
                // whole result null, not just that group.
                JSONArray items = group.getJSONArray("list");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject o = items.getJSONObject(j);
                    // Each record keeps both credit amounts as strings, exactly as the server sent
                    // them.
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
        // The caller's map goes out unchanged, so it must carry "action" and the paging keys
        // itself.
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
            // An answer that parses but has no "id" is treated as no article and gives null, the
            // same as a failed request.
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
        // The action rides in the URL's query, while the submitted fields go in the POST body.
        String json = NetUtil.httpPost(API_URL + "?action=tougao", params);
        try {
            // Short-circuiting means a null answer returns false without parsing; only errorid 1
            // counts as accepted.
            return json != null && new JSONObject(json).optInt("errorid") == 1;
        } catch (JSONException e) {
            return false;
        }
    }

    public static final String WALLET_URL = "http://app.citynews.example/api/wallet.php";

    /** The wallet's prize groups ({action:"list"}); null when the server can't be reached. */
    public static ArrayList<DuijiangGroupDto> getDuijiangGroupList(Map<String, String> params) {
        // walletList returns null for no answer, unparsable JSON or a missing "list", so all three
        // end here as null.
        JSONArray groups = walletList(NetUtil.httpGet(WALLET_URL, params));
        if (groups == null) {
            return null;
        }
        ArrayList<DuijiangGroupDto> list = new ArrayList<DuijiangGroupDto>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject o = groups.optJSONObject(i);
            DuijiangGroupDto group = new DuijiangGroupDto(o.optString("nodename"));
            JSONArray prizes = o.optJSONArray("articlelist");
            // Checking prizes in the loop condition gives a group without "articlelist" an empty
            // prize list instead of skipping it.
            for (int j = 0; prizes != null && j < prizes.length(); j++) {
                JSONObject p = prizes.optJSONObject(j);
                group.getArticleList().add(new DuijiangGroupDto.DuijiangListDto(p.optInt("id"),
                        p.optString("typeid"), p.optString("title"), p.optString("pic"),
                        p.optString("score"), p.optString("worth"), p.optString("number"),
                        p.optInt("assignShare")));
            }
            list.add(group);
        }
        return list;
    }

    /**
     * A page of a prize's comments ({action:"getcomment", articleid[, lastcommentid]}), newest
     * first; empty when there are no more, null when the server can't be reached.
     */
    public static List<CommentDataDto> getDuijiangCommentMsgList(Map<String, String> params) {
        // The same parser as getCommentMsgList; only the server differs.
        return commentList(NetUtil.httpGet(WALLET_URL, params));
    }

    /** The comments in the server's answer; null when it can't be read. */
    private static List<CommentDataDto> commentList(String json) {
        JSONArray comments = walletList(json);
        if (comments == null) {
            return null;
        }
        // An empty "list" array gives an empty list, which callers read as no more pages.
        List<CommentDataDto> list = new ArrayList<CommentDataDto>();
        for (int i = 0; i < comments.length(); i++) {
            JSONObject o = comments.optJSONObject(i);
            CommentDataDto dto = new CommentDataDto();
            dto.setCommentId(o.optString("commentid"));
            dto.setUserId(o.optString("uid"));
            dto.setUserName(o.optString("username"));
            dto.setContent(o.optString("content"));
            dto.setDateTime(o.optString("dateline"));
            dto.setReplyuid(o.optString("replyuid"));
            dto.setReplyuname(o.optString("replyuname"));
            dto.setReplymsg(o.optString("replymsg"));
            list.add(dto);
        }
        return list;
    }

    /** A prize's article ({articleid, action:"content"}); null when it can't be had. */
    public static ContentDto getWalletContentData(Map<String, String> params) {
        JSONObject o = walletObject(NetUtil.httpGet(WALLET_URL, params));
        return o != null && o.has("id") ? new ContentDto(o) : null;
    }

    /** Posts a comment or a reply on a prize ({action:"sendcomment", ...}); true when taken. */
    public static boolean sendDuijiangCommentMsg(Map<String, String> params) {
        JSONObject answer = walletObject(NetUtil.httpPost(WALLET_URL, params));
        // Wallet and comment answers report success in "code", not in the "errorid" that
        // sendNewsPost checks.
        return answer != null && answer.optInt("code") == 1;
    }

    /**
     * Exchanges a prize for coins ({action:"exchange", uid, articleid, realname, phone,
     * address}): the server's answer (code 1 and the coins left, or code 0 and why not), or
     * null when the server can't be reached.
     */
    public static JSONObject sendPriceExchange(Map<String, String> params) {
        // The caller receives the parsed answer itself and reads "code" and the rest of the answer
        // from it.
        return walletObject(NetUtil.httpPost(WALLET_URL, params));
    }

    /** The special offers ({action:"tehui"}) as the server's JSON; null when unreachable. */
    public static String getTehuiListToJson(HashMap<String, String> params) {
        // The raw string is returned so that it can be kept and parsed later by getTehuiList.
        return NetUtil.httpGet(WALLET_URL, params);
    }

    /** The offers in the JSON; empty when there is none or the JSON can't be read. */
    public static ArrayList<TehuiItemDto> getTehuiList(String json) {
        // The list is created before parsing, so unlike the other readers this one never returns
        // null; bad or missing JSON gives an empty list.
        ArrayList<TehuiItemDto> list = new ArrayList<TehuiItemDto>();
        JSONArray offers = walletList(json);
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            list.add(new TehuiItemDto(o.optString("id"), o.optString("sectionid"),
                    o.optString("kind"), o.optString("name"), o.optString("imgurl"),
                    o.optString("youhui_chang"), o.optString("youhui_hong"),
                    o.optInt("assignShare")));
        }
        return list;
    }

    /**
     * Used by both servers' calls despite its name: null input or unparsable JSON both give null.
     */
    private static JSONObject walletObject(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray walletList(String json) {
        JSONObject o = walletObject(json);
        // optJSONArray gives null when "list" is absent or is not an array, so callers cannot tell
        // that apart from a failed request.
        return o == null ? null : o.optJSONArray("list");
    }

    /**
     * The special topic (专题) of a channel (params: action "special", typeid, imei, version,
     * client); null when it can't be had.
     */
    public static SpecialTopicDto getSpecialTopic(Map<String, String> params) {
        // Parsed with the shared helper, so a failed request, bad JSON or an answer without "id"
        // all give null.
        JSONObject o = walletObject(NetUtil.httpGet(API_URL, params));
        return o != null && o.has("id") ? new SpecialTopicDto(o) : null;
    }

    /**
     * A page of an article's comments ({action:"getcomment", articleid[, lastCommentId]}),
     * newest first; empty when there are no more, null when the server can't be reached.
     */
    public static List<CommentDataDto> getCommentMsgList(Map<String, String> params) {
        // Comment pages from the news server use the same field names as the wallet's, so
        // commentList serves both.
        return commentList(NetUtil.httpGet(API_URL, params));
    }

    /** Posts a comment or a reply on an article ({action:"sendcomment", ...}); true when taken. */
    public static boolean sendCommentMsg(Map<String, String> params) {
        // The same rule as sendDuijiangCommentMsg: only code 1 counts as accepted.
        JSONObject answer = walletObject(NetUtil.httpPost(API_URL, params));
        return answer != null && answer.optInt("code") == 1;
    }

    /**
     * An article's summary and picture for keeping it as a favourite ({action:"oneArticle",
     * typeId, articleId, ...}); null when it can't be had.
     */
    public static CollectionNewDto getCollectionNews(Map<String, String> params) {
        JSONObject o = walletObject(NetUtil.httpGet(API_URL, params));
        // There is no "id" check here, so any parsable answer yields a DTO; missing fields come
        // out as "".
        return o == null ? null
                : new CollectionNewDto(o.optString("description"), o.optString("url"));
    }
}
