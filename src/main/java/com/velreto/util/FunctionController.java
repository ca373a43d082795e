/*
 * Decides per channel id whether the news-submission function is offered, by looking the id up in
 * a fixed list.
 */
package com.velreto.util;

import java.util.Arrays;
import java.util.List;

/**
 * Which of the app's optional functions a channel offers.
 */
public class FunctionController {
    /** The channels whose readers may submit news (投稿). */
    private static final List<String> TOUGAO_SECTIONS = Arrays.asList("1");

    /**
     * This is an exact string match, so null or any unlisted id gives false.
     */
    public static boolean showTouGao(String sectionid) {
        return TOUGAO_SECTIONS.contains(sectionid);
    }
}
