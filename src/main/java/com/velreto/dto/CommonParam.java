package com.velreto.dto;

/**
 * The app's fixed parameters with outside services.
 */
public class CommonParam {
    /** The app's id with WeChat. */
    public static final String weixinAPP_ID = "wx5a1c7e3d9b2f4860";
}
