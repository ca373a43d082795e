// Part of the backend stand-in (see StandInServer): the forum server's endpoints. A forum's
// thread list, a thread's pages, new threads and replies with pictures, favourites, and the
// threads and replies of one user, all from the store's forums, threads, posts, attachments and
// favourites.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The class keeps no state of its own: every endpoint reads and changes the JSON arrays in
 * server.store, and the rows that rows and find hand back are the store's own objects, so putting
 * a field into one of them changes the store.
 */
class ForumApi {
    static final String HOST = "bbs.forum.example";
    static final String API = HOST + "/api/forum.php";
    static final String ATTACHMENT_PATH = "/data/attachment/forum/";
    /**
     * Shared by pages and pageOf, so every paged endpoint here pages in tens.
     */
    static final int PAGE_SIZE = 10;

    /**
     * Runs once, before any route is served: it rebuilds each user's thread and reply counters
     * from the stored threads and posts, and later posts keep them current through count.
     */
    static void register(final StandInServer server) throws JSONException {
        // Each user's counts of threads and replies, as their profile shows them.
        for (JSONObject user : rows(server, "users")) {
            // Counters start from zero, so any stored values are replaced, not added to.
            user.put("threads", 0).put("replies", 0);
        }
        for (JSONObject thread : rows(server, "threads")) {
            count(server, thread.getString("authorid"), "threads");
            List<JSONObject> posts = posts(server, thread.getString("tid"));
            // The first post by date is the thread's opening post and counts as a thread, not a
            // reply; this expects each thread to have at least one post.
            for (JSONObject post : posts.subList(1, posts.size())) {
                count(server, post.getString("authorid"), "replies");
            }
        }
        server.route(API + "?action=list", request -> list(server, request));
        server.route(API + "?action=thread", request -> thread(server, request));
        server.route(API + "?action=newthread", request -> newThread(server, request));
        server.route(API + "?action=reply", request -> reply(server, request));
        server.route(API + "?action=favorite", request -> favorite(server, request));
        server.route(API + "?action=userthread", request -> userThreads(server, request));
        server.route(API + "?action=userreply", request -> userReplies(server, request));
    }

    /** One page of a forum's threads; pinned first unless an order is asked for. */
    private static JSONObject list(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject forum = find(server, "forums", "fid", request.param("fid"));
        if (forum == null) {
            return failure("版块不存在");
        }
        // Any filter value, even an empty one, turns pinning off; orderby=dateline orders by the
        // thread's own creation time instead of its latest post.
        final boolean pinnedFirst = request.param("filter") == null;
        final boolean byDateline = "dateline".equals(request.param("orderby"));
        List<JSONObject> threads = new ArrayList<JSONObject>();
        // Each thread's latest post time is worked out once here, then used by the comparator and
        // for dbdateline.
        final Map<JSONObject, Long> lastpost = new HashMap<JSONObject, Long>();
        for (JSONObject thread : rows(server, "threads")) {
            if (thread.getString("fid").equals(forum.getString("fid"))) {
                List<JSONObject> posts = posts(server, thread.getString("tid"));
                // posts returns oldest first, so the last element is the latest post.
                lastpost.put(thread, posts.get(posts.size() - 1).getLong("dateline"));
                threads.add(thread);
            }
        }
        // Order: higher displayorder first (only when pinning), then the newer time, then the
        // larger tid. Example: thread A with displayorder 1 stays above B with 0 however new B's
        // last post is; with a filter both count as 0 and B may come first.
        Collections.sort(threads, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int order = pinnedFirst ? b.optInt("displayorder") - a.optInt("displayorder") : 0;
                if (order == 0) {
                    order = byDateline ? Long.compare(b.optLong("dateline"), a.optLong("dateline"))
                            : Long.compare(lastpost.get(b), lastpost.get(a));
                }
                return order != 0 ? order : b.optInt("tid") - a.optInt("tid");
            }
        });
        JSONArray list = new JSONArray();
        int page = page(request);
        for (JSONObject thread : pageOf(threads, page)) {
            List<JSONObject> posts = posts(server, thread.getString("tid"));
            JSONObject first = posts.get(0);
            JSONArray pictures = attachments(server, first.getString("pid"));
            // Only the opening post's first three pictures are listed; later ones are dropped one
            // by one.
            while (pictures.length() > 3) {
                pictures.remove(3);
            }
            // Face codes become [表情] before cutting, so the 40 characters count the replacement
            // text; a 50-character text gives its first 40 plus "…".
            String text = text(first.getString("message"));
            list.put(new JSONObject().put("tid", thread.getInt("tid"))
                    .put("subject", thread.getString("subject"))
                    .put("message", text.length() > 40 ? text.substring(0, 40) + "…" : text)
                    .put("author", userName(server, thread.getString("authorid")))
                    .put("dbdateline", lastpost.get(thread))
                    .put("views", thread.optInt("views"))
                    .put("replies", posts.size() - 1)
                    .put("displayorder", thread.optInt("displayorder"))
                    .put("highlight", thread.optInt("highlight"))
                    .put("assignshare", thread.optInt("assignshare"))
                    .put("attachments", pictures));
        }
        // pages counts every thread of the forum: 23 threads give 3 pages.
        return new JSONObject().put("forumname", forum.getString("name")).put("page", page)
                .put("pages", pages(threads.size())).put("list", list);
    }

    /**
     * One page of a thread's posts, numbered by floor; authorid keeps one author's posts,
     * ordertype 1 puts the newest first. Reading the first page counts a view.
     */
    private static JSONObject thread(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject thread = find(server, "threads", "tid", request.param("tid"));
        if (thread == null) {
            return failure("帖子不存在");
        }
        int page = page(request);
        // Only page 1 counts a view; a missing or unreadable page becomes 1 and counts too.
        if (page == 1) {
            thread.put("views", thread.optInt("views") + 1);
        }
        List<JSONObject> all = posts(server, thread.getString("tid"));
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject post = all.get(i);
            String authorid = request.param("authorid");
            if (authorid == null || authorid.equals(post.getString("authorid"))) {
                // The floor is the post's place in the whole thread, set before the author filter,
                // so one author's posts keep floors such as 1, 4 and 7; the copy keeps "number"
                // out of the stored post.
                posts.add(new JSONObject(post.toString()).put("number", i + 1));
            }
        }
        // Reversed after numbering, so floors stay as written and page 1 holds the newest posts.
        if ("1".equals(request.param("ordertype"))) {
            Collections.reverse(posts);
        }
        JSONArray list = new JSONArray();
        for (JSONObject post : pageOf(posts, page)) {
            JSONObject user = UserApi.profile(find(server, "users", "uid",
                    post.getString("authorid")));
            JSONObject row = new JSONObject().put("tid", thread.getString("tid"))
                    .put("pid", post.getString("pid"))
                    .put("authorid", post.getString("authorid"))
                    .put("author", user.getString("username"))
                    .put("number", post.getInt("number"))
                    .put("dbdateline", post.getLong("dateline"))
                    .put("message", html(post.getString("message")))
                    .put("realavatar", user.getString("avatar"))
                    .put("groupicon", user.getString("groupicon"))
                    .put("attachments", attachments(server, post.getString("pid")));
            // A post with no reppid looks up null, which find never matches, so no quote is added.
            JSONObject quoted = find(server, "posts", "pid", post.optString("reppid", null));
            if (quoted != null) {
                row.put("repmessage", userName(server, quoted.getString("authorid")) + ": "
                        + html(quoted.getString("message")));
            }
            // ratelog is optional; when present, its username, score and reason must all be there.
            JSONObject rate = post.optJSONObject("ratelog");
            if (rate != null) {
                row.put("ratelog_username", rate.getString("username"))
                        .put("ratelog_score", rate.getString("score"))
                        .put("ratelog_reason", rate.getString("reason"));
            }
            // Only floor 1 carries the subject, counts and share fields; with ordertype 1 or an
            // authorid that skips the opening post it comes on a later page or not at all.
            if (post.getInt("number") == 1) {
                row.put("subject", thread.getString("subject"))
                        .put("views", thread.optInt("views")).put("replies", all.size() - 1)
                        .put("assignshare", thread.optInt("assignshare"))
                        .put("sharesinaweibo", thread.optString("sharesinaweibo"))
                        .put("shareweixinfriends", thread.optString("shareweixinfriends"))
                        .put("shareweixinfriendcircle",
                                thread.optString("shareweixinfriendcircle"));
            }
            list.put(row);
        }
        JSONObject forum = find(server, "forums", "fid", thread.getString("fid"));
        // pages counts the posts left after the author filter, not the whole thread.
        return new JSONObject().put("forumname", forum.getString("name")).put("page", page)
                .put("pages", pages(posts.size())).put("list", list);
    }

    private static JSONObject newThread(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject user = author(server, request);
        JSONObject forum = find(server, "forums", "fid", request.param("fid"));
        if (user == null || forum == null) {
            // A user that fails author is reported before a missing forum.
            return failure(user == null ? "请先登录" : "版块不存在");
        }
        // Text of only spaces counts as empty.
        if (empty(request.param("subject")) || empty(request.param("message"))) {
            return failure("标题和内容不能为空");
        }
        // Ids are numeric strings one above the largest: tids 1, 2 and 5 give "6"; gaps are not
        // reused.
        String tid = nextId(server, "threads", "tid");
        // Datelines are whole seconds since the epoch, which time turns back into milliseconds.
        long now = System.currentTimeMillis() / 1000;
        server.store.getJSONArray("threads").put(new JSONObject().put("tid", tid)
                .put("fid", forum.getString("fid")).put("authorid", user.getString("uid"))
                .put("subject", request.param("subject")).put("dateline", now).put("views", 0));
        // The opening post is stored with the thread's own time, and as the thread's only post it
        // becomes floor 1.
        addPost(server, request, tid, user, now);
        count(server, user.getString("uid"), "threads");
        return new JSONObject().put("code", 1).put("tid", tid);
    }

    /** A reply; reply_pid names the floor it answers. */
    private static JSONObject reply(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject user = author(server, request);
        JSONObject thread = find(server, "threads", "tid", request.param("tid"));
        if (user == null || thread == null) {
            return failure(user == null ? "请先登录" : "帖子不存在");
        }
        if (empty(request.param("message"))) {
            return failure("内容不能为空");
        }
        // Written with the current time and the highest pid, the reply sorts as the thread's last
        // floor and sets its last-post time.
        String pid = addPost(server, request, thread.getString("tid"), user,
                System.currentTimeMillis() / 1000);
        count(server, user.getString("uid"), "replies");
        return new JSONObject().put("code", 1).put("pid", pid);
    }

    /** Stores the post and its pictures, which are then served at their addresses. */
    private static String addPost(StandInServer server, StandInServer.Request request, String tid,
            JSONObject user, long now) throws JSONException {
        String pid = nextId(server, "posts", "pid");
        JSONObject post = new JSONObject().put("pid", pid).put("tid", tid)
                .put("authorid", user.getString("uid")).put("dateline", now)
                .put("message", request.param("message"));
        // reply_pid is kept only if it names a stored post; any post in the store matches, not
        // only one of this thread.
        if (find(server, "posts", "pid", request.param("reply_pid")) != null) {
            post.put("reppid", request.param("reply_pid"));
        }
        server.store.getJSONArray("posts").put(post);
        // Each uploaded file gets its own aid and two routes, big and small, that both serve the
        // same bytes; the file's key is not stored.
        for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
            final byte[] picture = file.getValue();
            String aid = nextId(server, "attachments", "aid");
            server.store.getJSONArray("attachments")
                    .put(new JSONObject().put("aid", aid).put("pid", pid));
            server.route(HOST + ATTACHMENT_PATH + aid + ".png", r -> picture);
            server.route(HOST + ATTACHMENT_PATH + aid + "_s.png", r -> picture);
        }
        return pid;
    }

    private static JSONObject favorite(StandInServer server, StandInServer.Request request)
            throws JSONException {
        // Unlike author, only the uid is checked here.
        JSONObject user = find(server, "users", "uid", request.param("uid"));
        JSONObject thread = find(server, "threads", "tid", request.param("tid"));
        if (user == null || thread == null) {
            return failure(user == null ? "请先登录" : "帖子不存在");
        }
        // Each user can keep a thread once; a repeat is refused before anything is stored.
        for (JSONObject favourite : rows(server, "favourites")) {
            if (favourite.getString("uid").equals(user.getString("uid"))
                    && favourite.getString("tid").equals(thread.getString("tid"))) {
                return failure("您已收藏过此帖");
            }
        }
        server.store.getJSONArray("favourites").put(new JSONObject()
                .put("uid", user.getString("uid")).put("tid", thread.getString("tid")));
        return new JSONObject().put("code", 1);
    }

    /** The threads a user started, newest first. */
    private static JSONObject userThreads(StandInServer server, StandInServer.Request request)
            throws JSONException {
        List<JSONObject> threads = new ArrayList<JSONObject>();
        for (JSONObject thread : rows(server, "threads")) {
            if (thread.getString("authorid").equals(request.param("uid"))) {
                threads.add(thread);
            }
        }
        JSONArray list = new JSONArray();
        // Threads are ordered by creation time, while lastpost_time shows the thread's latest
        // post.
        for (JSONObject thread : pageOf(newestFirst(threads), page(request))) {
            List<JSONObject> posts = posts(server, thread.getString("tid"));
            list.put(threadRow(server, thread).put("lastpost_time",
                    time(posts.get(posts.size() - 1).getLong("dateline"))));
        }
        return new JSONObject().put("list", list);
    }

    /** The replies a user wrote (first posts left out), newest first. */
    private static JSONObject userReplies(StandInServer server, StandInServer.Request request)
            throws JSONException {
        List<JSONObject> replies = new ArrayList<JSONObject>();
        for (JSONObject post : rows(server, "posts")) {
            // The identity test works because posts returns the same store objects as rows: a post
            // counts as a reply unless it is the earliest post of its thread.
            if (post.getString("authorid").equals(request.param("uid"))
                    && posts(server, post.getString("tid")).get(0) != post) {
                replies.add(post);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject post : pageOf(newestFirst(replies), page(request))) {
            JSONObject thread = find(server, "threads", "tid", post.getString("tid"));
            // Here dateline is a formatted time, not the seconds that list and thread send.
            list.put(threadRow(server, thread).put("dateline", time(post.getLong("dateline")))
                    .put("message", text(post.getString("message"))));
        }
        return new JSONObject().put("list", list);
    }

    private static JSONObject threadRow(StandInServer server, JSONObject thread)
            throws JSONException {
        JSONObject forum = find(server, "forums", "fid", thread.getString("fid"));
        return new JSONObject().put("tid", thread.getString("tid"))
                .put("fid", thread.getString("fid")).put("forumname", forum.getString("name"))
                .put("subject", thread.getString("subject"));
    }

    /** The signed-in author of a post: uid and, when sent, username must match a user. */
    private static JSONObject author(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject user = find(server, "users", "uid", request.param("uid"));
        String name = request.param("username");
        // && binds before ||: null when the uid matches no user, or when a username is sent that
        // differs from the user's.
        return user == null || name != null && !name.equals(user.getString("username")) ? null
                : user;
    }

    /** One more thread or reply of the user. */
    private static void count(StandInServer server, String uid, String what)
            throws JSONException {
        // The uid must name a user; the count is written into the stored user row.
        JSONObject user = find(server, "users", "uid", uid);
        user.put(what, user.getInt(what) + 1);
    }

    /** A thread's posts in the order they were written. */
    private static List<JSONObject> posts(StandInServer server, String tid) throws JSONException {
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (JSONObject post : rows(server, "posts")) {
            if (post.getString("tid").equals(tid)) {
                posts.add(post);
            }
        }
        // Ties on the same second fall back to the numeric pid, so floors follow writing order.
        Collections.sort(posts, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int order = Long.compare(a.optLong("dateline"), b.optLong("dateline"));
                return order != 0 ? order : a.optInt("pid") - b.optInt("pid");
            }
        });
        return posts;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        // Sorts the given list in place and returns it; the sort is stable, so rows with equal
        // times keep their earlier order.
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("dateline"), a.optLong("dateline"));
            }
        });
        return rows;
    }

    private static JSONArray attachments(StandInServer server, String pid) throws JSONException {
        JSONArray pictures = new JSONArray();
        for (JSONObject attachment : rows(server, "attachments")) {
            if (attachment.getString("pid").equals(pid)) {
                // The address has no extension; the two forms below match the routes addPost adds.
                String url = "http://" + HOST + ATTACHMENT_PATH + attachment.getString("aid");
                pictures.put(new JSONObject().put("small", url + "_s.png").put("big", url + ".png"));
            }
        }
        return pictures;
    }

    /** The post's text as HTML: escaped, line breaks kept, face codes shown as their pictures. */
    private static String html(String message) {
        // & is escaped first so the entities made for < and > aren't escaped again; {:smiley_3:}
        // becomes an img of /static/image/smiley/smiley_3.png.
        return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>").replaceAll("\\{:(smiley_\\d+):\\}",
                        "<img class=\"face\" src=\"http://" + HOST
                                + "/static/image/smiley/$1.png\">");
    }

    /** The post's plain text, a face code shown as [表情]. */
    private static String text(String message) {
        // Unlike html, the text is not escaped and line breaks stay as they are.
        return message.replaceAll("\\{:smiley_\\d+:\\}", "[表情]");
    }

    private static String userName(StandInServer server, String uid) throws JSONException {
        JSONObject user = find(server, "users", "uid", uid);
        return user == null ? "" : user.getString("username");
    }

    private static String time(long seconds) {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
    }

    private static int page(StandInServer.Request request) {
        try {
            // A missing page makes parseInt throw and gives 1; "0" or a negative number also gives
            // 1.
            return Math.max(1, Integer.parseInt(request.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static int pages(int count) {
        // Rounds up and never gives less than one: 0 or 10 rows give 1 page, 11 give 2.
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static List<JSONObject> pageOf(List<JSONObject> rows, int page) {
        // A page past the end gives an empty view: 12 rows, page 3, start at min(12, 20) = 12 and
        // take subList(12, 12).
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    static List<JSONObject> rows(StandInServer server, String key) throws JSONException {
        JSONArray array = server.store.getJSONArray(key);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    /** The row of store[key] whose field equals the value, or null. */
    static JSONObject find(StandInServer server, String key, String field, String value)
            throws JSONException {
        for (JSONObject row : rows(server, key)) {
            // The first matching row wins; a missing field reads as "", and a null value matches
            // nothing.
            if (value != null && value.equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    private static String nextId(StandInServer server, String key, String field)
            throws JSONException {
        // An empty table gives "1".
        int max = 0;
        for (JSONObject row : rows(server, key)) {
            max = Math.max(max, row.optInt(field));
        }
        return String.valueOf(max + 1);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static JSONObject failure(String message) throws JSONException {
        // code 0 marks the failure, and the empty list lets callers that read list find an array.
        return new JSONObject().put("code", 0).put("msg", message).put("list", new JSONArray());
    }
}
