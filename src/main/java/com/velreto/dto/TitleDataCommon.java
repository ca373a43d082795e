/*
 * Mutable pair holding two list rows for one line of the grid. Both start null, and dto2 is left
 * null when there is no second row.
 */
package com.velreto.dto;

/**
 * One row of a two-column picture list: two titles side by side (the second may be null).
 */
public class TitleDataCommon {
    private TitleListDto dto1;
    private TitleListDto dto2;

    public TitleListDto getDto1() {
        return dto1;
    }

    public void setDto1(TitleListDto dto1) {
        this.dto1 = dto1;
    }

    public TitleListDto getDto2() {
        return dto2;
    }

    public void setDto2(TitleListDto dto2) {
        this.dto2 = dto2;
    }
}
