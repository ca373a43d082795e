/*
 * Groups credit records under one note name. A group is created with just its name, and records
 * are added through the list the getter returns, since there is no add method. Each record keeps
 * its time, operation name and two credit amounts as unparsed strings.
 */
package com.velreto.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One group of the user's credit log: the records that share a note name.
 */
public class CoinDetailDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String noteName;
    /**
     * Starts empty and is never replaced. Callers add to it directly, and a group with no records
     * gives an empty list, not null.
     */
    private final List<CoinDetailItem> list = new ArrayList<CoinDetailItem>();

    public CoinDetailDto(String noteName) {
        this.noteName = noteName;
    }

    public String getNoteName() {
        return noteName;
    }

    public List<CoinDetailItem> getList() {
        return list;
    }

    /** One record: when, what for, and the gold (extcredits2) and growth (extcredits4) it gave. */
    public static class CoinDetailItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String dateline;
        private final String optname;
        private final String extcredits2;
        private final String extcredits4;

        public CoinDetailItem(String dateline, String optname, String extcredits2,
                String extcredits4) {
            this.dateline = dateline;
            this.optname = optname;
            this.extcredits2 = extcredits2;
            this.extcredits4 = extcredits4;
        }

        public String getDateline() {
            return dateline;
        }

        public String getOptname() {
            return optname;
        }

        public String getExtcredits2() {
            return extcredits2;
        }

        public String getExtcredits4() {
            return extcredits4;
        }
    }
}
