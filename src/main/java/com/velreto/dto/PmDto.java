/*
 * Reads a page of private messages through PageDto, which calls readItem once per list element to
 * build a Pm. Each Pm carries both the sender's and the receiver's id and name, so the same type
 * serves sent and received messages.
 */
package com.velreto.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the user's forum private messages, sent and received, the latest first.
 */
public class PmDto extends PageDto<PmDto.Pm> {

    public PmDto(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected Pm readItem(JSONObject item) throws JSONException {
        return new Pm(item);
    }

    public static class Pm extends Item {
        private final int msgFromUid;
        private final String msgFromUname;
        private final int msgToUid;
        private final String msgToUname;
        private final String avatar;
        private final String message;

        /**
         * Every key is read with getInt or getString, so one missing or mistyped key throws
         * JSONException and aborts the whole page, not just this message.
         */
        Pm(JSONObject item) throws JSONException {
            super(item);
            msgFromUid = item.getInt("msgfromid");
            msgFromUname = item.getString("msgfrom");
            msgToUid = item.getInt("msgtoid");
            msgToUname = item.getString("msgto");
            avatar = item.getString("avatar");
            message = item.getString("message");
        }

        public int getMsgFromUid() {
            return msgFromUid;
        }

        public String getMsgFromUname() {
            return msgFromUname;
        }

        public int getMsgToUid() {
            return msgToUid;
        }

        public String getMsgToUname() {
            return msgToUname;
        }

        /** The other user's avatar. */
        public String getAvatar() {
            return avatar;
        }

        public String getMessage() {
            return message;
        }
    }
}
