package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A car or car service on sale in a car shop, as the cars street server describes it: prices,
 * pictures, the parameter table and the shop owner to contact.
 */
public class CarDetailInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String carDetailId;
    private String type;
    private String shorttitle;
    private String detailName;
    private String pice;
    private String pice_pro;
    private String default_image;
    private String desc;
    private String ownerid;
    private String ownername;
    private String ownertel;
    private ArrayList<String> images = new ArrayList<String>();
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    /** Reads the server's goods object; its "params" is a list of name/value pairs, in order. */
    public CarDetailInfoDto(JSONObject o) {
        carDetailId = o.optString("goods_id");
        type = o.optString("type");
        shorttitle = o.optString("shorttitle");
        detailName = o.optString("detailname");
        pice = o.optString("price");
        pice_pro = o.optString("preferential_price");
        default_image = o.optString("default_image");
        desc = o.optString("desc");
        ownerid = o.optString("ownerid");
        ownername = o.optString("ownername");
        ownertel = o.optString("ownertel");
        JSONArray array = o.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(array.optString(i));
        }
        array = o.optJSONArray("params");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject param = array.optJSONObject(i);
            params.put(param.optString("name"), param.optString("value"));
        }
    }

    public String getCarDetailId() {
        return carDetailId;
    }

    public String getType() {
        return type;
    }

    public String getShorttitle() {
        return shorttitle;
    }

    public String getDetailName() {
        return detailName;
    }

    public String getPice() {
        return pice;
    }

    public String getPice_pro() {
        return pice_pro;
    }

    public String getDefault_image() {
        return default_image;
    }

    public String getDesc() {
        return desc;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public String getOwnername() {
        return ownername;
    }

    public String getOwnertel() {
        return ownertel;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }
}
