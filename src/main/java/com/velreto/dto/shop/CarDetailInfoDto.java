package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A cars street product (a car or a service of a 4S, car-wash or car-street shop).
 */
public class CarDetailInfoDto implements Serializable {
    private final String carDetailId, detailName, shorttitle, pice, pice_pro, type, ownerid,
            ownername, ownertel, desc, default_image;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private final ArrayList<String> images = new ArrayList<String>();

    public CarDetailInfoDto(JSONObject o) {
        carDetailId = o.optString("carDetailId");
        detailName = o.optString("detailName");
        shorttitle = o.optString("shorttitle");
        pice = o.optString("pice");
        pice_pro = o.optString("pice_pro");
        type = o.optString("type");
        ownerid = o.optString("ownerid");
        ownername = o.optString("ownername");
        ownertel = o.optString("ownertel");
        desc = o.optString("desc");
        default_image = o.optString("default_image");
        JSONArray array = o.optJSONArray("params");
        for (int i = 0; array != null && i < array.length(); i++) {
            params.put(array.optJSONObject(i).optString("name"),
                    array.optJSONObject(i).optString("value"));
        }
        array = o.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(array.optString(i));
        }
    }

    public String getCarDetailId() {
        return carDetailId;
    }

    public String getDetailName() {
        return detailName;
    }

    public String getShorttitle() {
        return shorttitle;
    }

    public String getPice() {
        return pice;
    }

    public String getPice_pro() {
        return pice_pro;
    }

    public String getType() {
        return type;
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

    public String getDesc() {
        return desc;
    }

    public String getDefault_image() {
        return default_image;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public ArrayList<String> getImages() {
        return images;
    }
}
