// Part of the backend stand-in (see StandInServer): the mall server's orders. An order is made
// from a product and a shipping method of the store ("shop_goods", "shop_shippings") and kept in
// "shop_orders"; the buyer lists, reads, cancels (unpaid), confirms (shipped), refunds (shipped
// or received, with the uploaded photos counted) and reviews (received or done) it. The payment
// service is not rebuilt: its page only shows the order as unpaid, and only a test's own change
// to the store marks an order paid. The courier's tracking service answers with the trail of the
// order of the waybill number, from its shipping time, courier and address.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class OrderApi {
    static final String API = "mall.shop.example/mapi/2.2/mapi.base.php?m=order&c=";
    static final int PAGE_SIZE = 20;

    static void register(final StandInServer server) {
        server.route(API + "add", request -> add(server, request));
        server.route(API + "list", request -> list(server, request));
        server.route(API + "info", request -> {
            JSONObject order = own(server, request);
            return order == null ? failure("订单不存在") : order;
        });
        server.route(API + "pay", request -> payPage(own(server, request)));
        server.route(API + "cancel", request -> change(server, request, "11", "0"));
        server.route(API + "receive", request -> change(server, request, "30", "31"));
        server.route(API + "refund", request -> refund(server, request));
        server.route(API + "comment", request -> comment(server, request));
        server.route("kuaidi.track.example/query", request -> trail(server, request));
    }

    private static JSONObject add(StandInServer server, StandInServer.Request request)
            throws Exception {
        String[] goods = String.valueOf(request.param("goods")).split(",");
        JSONObject item = ForumApi.find(server, "shop_goods", "goods_id", goods[0]);
        JSONObject shipping = ForumApi.find(server, "shop_shippings", "shippingid",
                request.param("shippingid"));
        int count = goods.length == 2 && goods[1].matches("\\d{1,4}")
                ? Integer.parseInt(goods[1]) : 0;
        String user = request.param("userid");
        if (user == null || user.isEmpty() || item == null || shipping == null || count < 1
                || !item.getString("store_id").equals(request.param("storeid"))
                || !shipping.getString("store_id").equals(request.param("storeid"))) {
            return failure("订单信息有误");
        }
        JSONArray orders = server.store.getJSONArray("shop_orders");
        int id = 0;
        for (JSONObject order : ForumApi.rows(server, "shop_orders")) {
            id = Math.max(id, order.getInt("order_id"));
        }
        id++;
        Date now = new Date();
        BigDecimal amount = new BigDecimal(item.getString("price_pro"))
                .multiply(new BigDecimal(count))
                .add(new BigDecimal(shipping.getString("shipping_fee")));
        JSONObject order = new JSONObject().put("order_id", String.valueOf(id))
                .put("order_sn", new SimpleDateFormat("yyyyMMdd").format(now)
                        + String.format("%04d", id))
                .put("buyer_id", user).put("store_id", request.param("storeid"))
                .put("status", "11").put("evaluation_status", "0")
                .put("add_time", String.valueOf(now.getTime() / 1000)).put("ship_time", "0")
                .put("invoice_no", "").put("payment_name", "")
                .put("order_amount", amount.toPlainString())
                .put("all_quantity", String.valueOf(count))
                .put("order_extm", new JSONObject().put("consignee", request.param("consignee"))
                        .put("region_id", request.param("region_id"))
                        .put("region_name", request.param("region_name"))
                        .put("address", request.param("address"))
                        .put("phone_mob", request.param("phone"))
                        .put("shipping_name", shipping.getString("shippingname"))
                        .put("shipping_fee", shipping.getString("shipping_fee")))
                .put("goods_list", new JSONArray().put(new JSONObject()
                        .put("goods_id", item.getString("goods_id"))
                        .put("goods_name", item.getString("goods_name"))
                        .put("goods_image", item.getString("default_image"))
                        .put("price", item.getString("price_pro"))
                        .put("quantity", String.valueOf(count)).put("evaluation", "0")));
        orders.put(order);
        return new JSONObject(order.toString()).put("code", 1);
    }

    /** A page of the buyer's orders, the newest first, each with its goods as order_goods. */
    private static JSONObject list(StandInServer server, StandInServer.Request request)
            throws Exception {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject order : ForumApi.rows(server, "shop_orders")) {
            if (order.getString("buyer_id").equals(request.param("userid"))) {
                mine.add(0, new JSONObject(order.toString())
                        .put("order_goods", order.getJSONArray("goods_list")));
            }
        }
        String page = request.param("page");
        int n = page == null || page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
        JSONArray result = new JSONArray();
        for (int i = (n - 1) * PAGE_SIZE; i < mine.size() && i < n * PAGE_SIZE; i++) {
            result.put(mine.get(i));
        }
        return new JSONObject().put("list", result);
    }

    /** The stand-in payment page: it takes no payment, so the order stays unpaid. */
    private static String payPage(JSONObject order) throws Exception {
        if (order == null || !"11".equals(order.getString("status"))) {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>订单支付</h3>"
                + "<p>订单号：" + order.getString("order_sn") + "</p>"
                + "<p>应付金额：￥" + order.getString("order_amount") + "</p>"
                + "<p>支付服务暂不可用，订单未支付。</p>"
                + "<p><a href=\"javascript:javatojs.showOrder('" + order.getString("order_id")
                + "')\">查看订单</a></p></body></html>";
    }

    /** Moves the buyer's order from one status to the next. */
    private static JSONObject change(StandInServer server, StandInServer.Request request,
            String from, String to) throws Exception {
        JSONObject order = own(server, request);
        if (order == null || !from.equals(order.getString("status"))) {
            return failure("订单状态不允许此操作");
        }
        order.put("status", to);
        if (request.param("remark") != null) {
            order.put("remark", request.param("remark"));
        }
        return new JSONObject().put("code", 1);
    }

    private static JSONObject refund(StandInServer server, StandInServer.Request request)
            throws Exception {
        JSONObject order = own(server, request);
        String remark = request.param("remark");
        if (order == null || !order.getString("status").matches("30|31") || remark == null
                || remark.isEmpty()) {
            return failure("订单无法退款");
        }
        order.put("status", "1").put("refund_remark", remark)
                .put("refund_pics", request.files.size());
        return new JSONObject().put("code", 1);
    }

    /** Reviews one unreviewed goods line; the review joins the product's comments. */
    private static JSONObject comment(StandInServer server, StandInServer.Request request)
            throws Exception {
        JSONObject order = own(server, request);
        if (order == null || !order.getString("status").matches("31|40")
                || !String.valueOf(request.param("evaluation")).matches("[123]")) {
            return failure("订单无法评论");
        }
        JSONArray goods = order.getJSONArray("goods_list");
        JSONObject line = null;
        boolean all = true;
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            if (line == null && "0".equals(g.getString("evaluation"))
                    && g.getString("goods_id").equals(request.param("goodsid"))) {
                line = g.put("evaluation", request.param("evaluation"));
            }
            all &= !"0".equals(g.getString("evaluation"));
        }
        if (line == null) {
            return failure("该商品已评论");
        }
        order.put("evaluation_status", all ? "1" : "0");
        if (!server.store.has("shop_comments")) {
            server.store.put("shop_comments", new JSONArray());
        }
        server.store.getJSONArray("shop_comments").put(new JSONObject()
                .put("goods_id", line.getString("goods_id"))
                .put("buyer_name", request.param("username"))
                .put("comment", request.param("comment")).put("anonymous", "0")
                .put("evaluation_time", String.valueOf(System.currentTimeMillis() / 1000)));
        return new JSONObject().put("code", 1);
    }

    /**
     * The courier's answer for the order with this waybill number, latest first: picked up when
     * shipped, at the address's sorting centre half a day later, out for delivery after a day,
     * as far as that time has come.
     */
    private static JSONObject trail(StandInServer server, StandInServer.Request request)
            throws Exception {
        JSONObject order = ForumApi.find(server, "shop_orders", "invoice_no",
                request.param("postid"));
        if (order == null || order.getString("invoice_no").isEmpty()) {
            return new JSONObject().put("status", "201").put("message", "没有物流信息")
                    .put("data", new JSONArray());
        }
        JSONObject extm = order.getJSONObject("order_extm");
        String to = extm.getString("region_name");
        String[] steps = { "商家已发货，" + extm.getString("shipping_name") + "已揽件",
                "快件已到达" + to + "转运中心", to + "派件员正在派件" };
        long shipped = Long.parseLong(order.getString("ship_time"));
        JSONArray data = new JSONArray();
        for (int i = steps.length - 1; i >= 0; i--) {
            long at = (shipped + i * 43200L) * 1000;
            if (at <= System.currentTimeMillis()) {
                data.put(new JSONObject().put("context", steps[i]).put("time",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at))));
            }
        }
        return new JSONObject().put("status", "200").put("message", "ok").put("data", data);
    }

    /** The order of the request's orderid, when it is the requesting user's. */
    private static JSONObject own(StandInServer server, StandInServer.Request request)
            throws Exception {
        JSONObject order = ForumApi.find(server, "shop_orders", "order_id",
                request.param("orderid"));
        return order != null && order.getString("buyer_id").equals(request.param("userid"))
                ? order : null;
    }

    private static JSONObject failure(String msg) throws Exception {
        return new JSONObject().put("code", 0).put("msg", msg);
    }
}
