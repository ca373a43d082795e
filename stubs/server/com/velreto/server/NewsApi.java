// Part of the backend stand-in (see StandInServer): the news server's endpoints.
package com.velreto.server;

import org.json.JSONObject;

class NewsApi {
    static final String API = "app.citynews.example/api/index.php";

    static void register(final StandInServer server) {
        // The channel list the app fetches at start.
        server.route(API + "?action=channel", request ->
                new JSONObject().put("list", server.store.getJSONArray("channels")));
    }
}
