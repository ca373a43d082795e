// Part of the backend stand-in (see StandInServer): the forum server's credits endpoint. An award
// follows the action's rule in the store (its name, coins extcredits2, growth extcredits4, and how
// many times it pays: a day, or ever) and the user's log of earlier awards; the double path pays
// twice the rule, once per article. Awards go into the log and the user's totals.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

class CreditsApi {
    static final String API = "bbs.forum.example/api/credits.php";

    static void register(final StandInServer server) {
        server.route(API + "?action=signinstatus", request -> new JSONObject().put("status",
                server.store.getJSONObject("credits").getJSONObject("rules").has("signin") ? 1 : 0));
        server.route(API, request -> award(server, request));
    }

    private static JSONObject award(StandInServer server, StandInServer.Request request)
            throws Exception {
        JSONObject credits = server.store.getJSONObject("credits");
        String action = request.param("action");
        JSONObject rule = credits.getJSONObject("rules").optJSONObject(String.valueOf(action));
        JSONObject user = null;
        JSONArray users = server.store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(request.param("uid"))) {
                user = users.getJSONObject(i);
            }
        }
        if (rule == null || user == null) {
            return new JSONObject().put("errorid", 0);
        }
        String article = request.param("articleid");
        String period = article != null ? "article " + article
                : "day".equals(rule.getString("cycle")) ? LocalDate.now().toString() : "ever";
        int times = 0;
        JSONArray log = credits.getJSONArray("log");
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.getJSONObject(i);
            if (entry.getString("uid").equals(user.getString("uid"))
                    && entry.getString("action").equals(action)
                    && entry.getString("period").equals(period)) {
                times++;
            }
        }
        JSONObject answer = new JSONObject().put("errorid", 1)
                .put("rulename", rule.getString("rulename"));
        if (times >= (article != null ? 1 : rule.getInt("times"))) {
            return answer.put("updatecredit", false).put("extcredits2", "0").put("extcredits4", "0");
        }
        int factor = article != null ? 2 : 1;
        JSONObject entry = new JSONObject().put("uid", user.getString("uid")).put("action", action)
                .put("period", period).put("date", LocalDate.now().toString());
        for (String key : new String[] { "extcredits2", "extcredits4" }) {
            int amount = rule.getInt(key) * factor;
            user.put(key, String.valueOf(Integer.parseInt(user.getString(key)) + amount));
            entry.put(key, amount);
            answer.put(key, String.valueOf(amount));
        }
        log.put(entry);
        return answer.put("updatecredit", true);
    }
}
