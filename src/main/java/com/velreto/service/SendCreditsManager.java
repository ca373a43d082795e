/*
 * One shared instance takes an action, a SendCreditsTo plus either a "from" part of the app or an
 * article's share key, and builds the request map. send reads the signed-in uid from DBService and
 * adds the action, uid and MAC address. It then calls CreditsService on a new thread. Only an
 * answer with errorid 1 that says the credits were updated is posted back through the main-thread
 * handler to showAward, which builds the toast text and increases the stored totals.
 */
package com.velreto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.CreditsDto;
import com.velreto.util.MACUtil;
import com.velreto.view.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Earns the signed-in user credits for a share, a comment or a post: reports the action to
 * CreditsService off the calling thread, and on an award shows the rule and the amounts in the
 * credit toast and adds them to the stored totals. Nobody signed in earns nothing.
 */
public class SendCreditsManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one mainHandler.
     */
    private static final SendCreditsManager instance = new SendCreditsManager();
    /**
     * Bound to the main looper, so showAward runs on the UI thread even though the request
     * finishes on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the user did something; each is the server's action. */
    public enum SendCreditsTo {
        SEND_WEIXIN("shareweixin"), SEND_WEIXINCIRCEL("shareweixincircle"),
        SEND_SINAWEIBO("sharesinaweibo"), SEND_COMMENT("comment"), SEND_POST_BBS("post"),
        SEND_REPLY_BBS("reply");

        /**
         * Sent as the request's "action" value.
         */
        final String action;

        SendCreditsTo(String action) {
            this.action = action;
        }
    }

    /** The part of the app it was done in: news (资讯) or the forum. */
    public enum SendCreditsFrom {
        SEND_ZIXUN("zixun"), SEND_BBS("bbs");

        final String from;

        SendCreditsFrom(String from) {
            this.from = from;
        }
    }

    /**
     * Holds only the action; sendCreditsWithType decides by subclass which award to ask for.
     */
    public abstract static class SendTypeDto {
        final SendCreditsTo to;

        SendTypeDto(SendCreditsTo to) {
            this.to = to;
        }
    }

    /** The plain award of the action's rule. */
    public static class SendTypeDefaultDto extends SendTypeDto {
        final SendCreditsFrom from;

        public SendTypeDefaultDto(SendCreditsTo to, SendCreditsFrom from) {
            super(to);
            this.from = from;
        }
    }

    /** The double award for sharing an article that offers it, once per article. */
    public static class SendTypeDoubleDto extends SendTypeDto {
        final String id;
        final String title;
        final String shareKey;

        public SendTypeDoubleDto(SendCreditsTo to, String id, String title, String shareKey) {
            super(to);
            this.id = id;
            this.title = title;
            this.shareKey = shareKey;
        }
    }

    public static SendCreditsManager getInstance() {
        return instance;
    }

    public void sendCreditsWithType(Context context, DBService db, SendTypeDto type) {
        if (type instanceof SendTypeDoubleDto) {
            SendTypeDoubleDto dto = (SendTypeDoubleDto) type;
            sendDoubleCredits(context, db, dto.to, dto.id, dto.title, dto.shareKey);
        } else {
            // Any type that is not a SendTypeDoubleDto must be a SendTypeDefaultDto, or this cast
            // throws.
            sendDefaultCredits(context, db, type.to, ((SendTypeDefaultDto) type).from);
        }
    }

    public void sendDefaultCredits(Context context, DBService db, SendCreditsTo to,
            SendCreditsFrom from) {
        Map<String, String> params = new HashMap<String, String>();
        // The plain award carries only the part of the app, not an article.
        params.put("from", from.from);
        send(context, db, to, params);
    }

    public void sendDoubleCredits(Context context, DBService db, SendCreditsTo to,
            String articleId, String title, String shareKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("articleid", articleId);
        params.put("title", title);
        // The article id, title and share key let the server tell whether this article's double
        // award was already given.
        params.put("sharekey", shareKey);
        send(context, db, to, params);
    }

    private void send(final Context context, final DBService db, SendCreditsTo to,
            final Map<String, String> params) {
        // With no uid stored, or an empty one, it returns before any request, so a signed-out user
        // causes no network traffic.
        String uid = db.getConfigItem("uid");
        if (uid == null || uid.length() == 0) {
            return;
        }
        // The caller's map is filled in place; both senders pass a new map, so no two calls share
        // one.
        params.put("action", to.action);
        params.put("uid", uid);
        params.put("mac", MACUtil.getLocalMacAddress(context));
        new Thread() {
            public void run() {
                final CreditsDto dto = CreditsService.getInstance().sendCredits(params);
                // Any other answer, such as an error or an action that gave no credits, ends
                // silently with nothing shown.
                if (dto.getErrorid() == 1 && dto.isUpdatecredit()) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            showAward(context, db, dto);
                        }
                    });
                }
            }
        }.start();
    }

    /** Shows the award in the credit toast and adds it to the stored totals. */
    void showAward(Context context, DBService db, CreditsDto dto) {
        // For example, a rule name R with extcredits2 "5" and extcredits4 "0" gives "R成功  金币增加
        // +5", and a stored extcredits2 of "20" becomes "25".
        String info = dto.getRulename() + "成功";
        String[] keys = { "extcredits2", "extcredits4" };
        String[] names = { "  金币增加   +", "  成长增加   +" };
        String[] amounts = { dto.getExtcredits2(), dto.getExtcredits4() };
        for (int i = 0; i < keys.length; i++) {
            int amount = Integer.parseInt(amounts[i]);
            // A zero amount adds no text and leaves its stored total unchanged.
            if (amount != 0) {
                info += names[i] + amount;
                String total = db.getConfigItem(keys[i]);
                // The stored total is raised only when it is all digits; a missing or non-numeric
                // total stays as it was, while the toast still shows the amount.
                if (total != null && total.matches("\\d+")) {
                    db.addConfigItem(keys[i], "" + (Integer.parseInt(total) + amount));
                }
            }
        }
        View layout = LayoutInflater.from(context).inflate(R.layout.credit_toast, null);
        ((TextView) layout.findViewById(R.id.TextViewInfo)).setText(info);
        // The toast is built on the application context with the inflated credit_toast layout as
        // its custom view.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
