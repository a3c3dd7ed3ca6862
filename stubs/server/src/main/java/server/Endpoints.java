// Stand-in for the app's server, which cannot be had: the answers of the 27 endpoints that the
// app's Api classes post to, each computed from the request and the stored state, under the field
// names of the app's result classes.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import server.Store.Comment;
import server.Store.Gun;
import server.Store.Order;
import server.Store.Pile;
import server.Store.Price;
import server.Store.Progress;
import server.Store.Record;
import server.Store.Station;
import server.Store.User;

final class Endpoints {

    static final int CODES_PER_DAY = 10;
    static final long CODE_VALID_MS = 5 * 60000;
    static final int WRONG_PASSWORDS_TO_LOCK = 5;
    static final long LOCK_MS = 30 * 60000;
    static final BigDecimal MIN_BALANCE = new BigDecimal("30");

    final Map<String, Function<JsonObject, Object>> routes = new LinkedHashMap<>();
    private final Store store;
    private final String operatorId, operatorSecret;
    private final SecureRandom random = new SecureRandom();

    Endpoints(Store store, String operatorId, String operatorSecret) {
        this.store = store;
        this.operatorId = operatorId;
        this.operatorSecret = operatorSecret;
        routes.put("/query_token.ChDee", this::token);
        routes.put("/get_securityCode.ChDee", this::securityCode);
        routes.put("/user_register.ChDee", this::register);
        routes.put("/login_by_securityCode.ChDee", this::codeLogin);
        routes.put("/user_login.ChDee", this::passwordLogin);
        routes.put("/reset_password.ChDee", this::resetPassword);
        routes.put("/query_userInfo.ChDee", this::userInfo);
        routes.put("/query_sumInfo.ChDee", this::summary);
        routes.put("/real_name_auth.ChDee", this::certification);
        routes.put("/query_user_real_info.ChDee", this::realInfo);
        routes.put("/add_suggestion.ChDee", this::feedback);
        routes.put("/query_stations.ChDee", this::stations);
        routes.put("/query_station_byId.ChDee", this::stationDetail);
        routes.put("/query_gun_status.ChDee", this::guns);
        routes.put("/query_station_comments.ChDee", this::comments);
        routes.put("/add_comment.ChDee", this::addComment);
        routes.put("/collect_station.ChDee", this::collect);
        routes.put("/remove_collected_station.ChDee", this::removeCollected);
        routes.put("/query_collected_stations.ChDee", this::collected);
        routes.put("/query_charging_orderId.ChDee", this::chargingOrderId);
        routes.put("/query_start_charge.ChDee", this::startCharge);
        routes.put("/query_charging_status.ChDee", this::chargingStatus);
        routes.put("/query_stop_charge.ChDee", this::stopCharge);
        routes.put("/query_order_byUserPhone.ChDee", this::orders);
        routes.put("/query_order_detail.ChDee", this::orderDetail);
        routes.put("/query_consumption_detail.ChDee", this::wallet);
        routes.put("/recharge_forApp.ChDee", this::recharge);
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> result(int succStat, Object failReason, Object... kv) {
        Map<String, Object> map = m(kv);
        map.put("SuccStat", succStat);
        map.put("FailReason", failReason);
        return map;
    }

    static String s(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer i(JsonObject q, String key) {
        String v = s(q, key);
        return v == null ? null : Integer.valueOf(v);
    }

    static Double d(JsonObject q, String key) {
        String v = s(q, key);
        return v == null ? null : Double.valueOf(v);
    }

    /** The page asked for; without page and rows, everything. */
    static <T> List<T> page(List<T> all, JsonObject q) {
        Integer page = i(q, "page"), rows = i(q, "rows");
        if (page == null || rows == null) return all;
        if (page < 1 || rows < 1) return new ArrayList<>();
        long from = (long) (page - 1) * rows;
        return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + rows));
    }

    User user(JsonObject q) {
        return store.users.get(s(q, "userPhone"));
    }

    static boolean isMobile(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /** Checks the phone's last code, which is good for one use within its validity. */
    boolean takeCode(String phone, String code) {
        Store.Sms sms = phone == null ? null : store.sms.get(phone);
        if (sms == null || sms.code == null || code == null || !sms.code.equals(code.trim())
                || System.currentTimeMillis() - sms.sentAt > CODE_VALID_MS) return false;
        sms.code = null;
        return true;
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static double round2(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Distance in metres on the sphere. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
    }

    static int count(Station st, String type, boolean idleOnly) {
        int n = 0;
        for (Pile p : st.piles) {
            for (Gun g : p.guns) {
                if ((type == null || type.equals(p.type)) && (!idleOnly || "1".equals(g.status))) n++;
            }
        }
        return n;
    }

    List<Comment> commentsOf(int stationId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : store.comments) if (c.station() == stationId) list.add(c);
        list.sort(Comparator.comparingLong(Comment::time).reversed());
        return list;
    }

    int star(int stationId) {
        List<Comment> list = commentsOf(stationId);
        if (list.isEmpty()) return 0;
        double sum = 0;
        for (Comment c : list) sum += c.star();
        return (int) Math.round(sum / list.size());
    }

    static List<Map<String, Object>> prices(Station st) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Price p : st.prices) {
            list.add(m("elePrice", p.ele(), "endTime", p.end(), "serPrice", p.ser(), "startTime", p.start()));
        }
        return list;
    }

    // ---- token and account ----

    Object token(JsonObject q) {
        if (!operatorId.equals(s(q, "OperatorID")) || !operatorSecret.equals(s(q, "OperatorSecret"))) {
            return m("token", "", "SuccStat", "1", "FailReason", "1");
        }
        return m("token", UUID.randomUUID().toString().replace("-", ""), "SuccStat", "0", "FailReason", "0");
    }

    /** FailReason 2: not a mobile number; 1: past the daily limit. The code goes to the SMS gateway. */
    Object securityCode(JsonObject q) {
        String phone = s(q, "userPhone");
        if (!isMobile(phone)) return result(1, 2);
        Store.Sms sms = store.sms.computeIfAbsent(phone, k -> new Store.Sms());
        String today = LocalDate.now().toString();
        if (!today.equals(sms.day)) {
            sms.day = today;
            sms.sentToday = 0;
        }
        if (sms.sentToday >= CODES_PER_DAY) return result(1, 1);
        sms.sentToday++;
        sms.code = String.format("%06d", random.nextInt(1000000));
        sms.sentAt = System.currentTimeMillis();
        SmsGateway.send(phone, sms.code);
        return result(0, 0);
    }

    /** FailReason 1: not a mobile number or no password; 2: already registered; 3: wrong code. */
    Object register(JsonObject q) {
        String phone = s(q, "userPhone"), password = s(q, "password");
        if (!isMobile(phone) || password == null || password.isEmpty()) return result(1, 1);
        if (store.users.containsKey(phone)) return result(1, 2);
        if (!takeCode(phone, s(q, "securityCode"))) return result(1, 3);
        store.addUser(phone, password, Store.now());
        return result(0, 0);
    }

    /** SuccStat 2: unregistered; 3: wrong code. */
    Object codeLogin(JsonObject q) {
        User u = user(q);
        if (u == null) return result(2, 2);
        if (!takeCode(u.phone, s(q, "securityCode"))) return result(3, 3);
        u.lastLoginTime = Store.now();
        return result(0, 0);
    }

    /** SuccStat 1: wrong password; 2: locked after repeated wrong passwords; 3: unregistered. */
    Object passwordLogin(JsonObject q) {
        User u = user(q);
        if (u == null) return result(3, 3);
        long now = System.currentTimeMillis();
        if (u.lockedUntil > now) return result(2, 2);
        if (!u.password.equals(s(q, "password"))) {
            if (++u.wrongPasswords >= WRONG_PASSWORDS_TO_LOCK) {
                u.wrongPasswords = 0;
                u.lockedUntil = now + LOCK_MS;
                return result(2, 2);
            }
            return result(1, 1);
        }
        u.wrongPasswords = 0;
        u.lastLoginTime = Store.now();
        return result(0, 0);
    }

    /** FailReason 1: unregistered; 3: wrong code; 4: no password. A new password lifts a lock. */
    Object resetPassword(JsonObject q) {
        User u = user(q);
        String password = s(q, "password");
        if (u == null) return result(1, 1);
        if (password == null || password.isEmpty()) return result(1, 4);
        if (!takeCode(u.phone, s(q, "securityCode"))) return result(1, 3);
        u.password = password;
        u.wrongPasswords = 0;
        u.lockedUntil = 0;
        return result(0, 0);
    }

    Object userInfo(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1);
        return result(0, 0, "user", m("decryptPassword", "", "lastLoginTime", u.lastLoginTime, "realNameId", u.realNameId,
                "registerDate", u.registerDate, "userId", u.userId, "userPhone", u.phone, "userPwd", "******"));
    }

    /** Count, money (yuan), energy (kWh) and time (hours) over the user's finished orders. */
    Object summary(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1, "count", 0, "toMSum", 0.0, "usedPowerSum", 0.0, "usedTimeSum", 0.0);
        int count = 0;
        BigDecimal money = BigDecimal.ZERO;
        double power = 0, minutes = 0;
        for (Order o : store.ordersOf(u)) {
            if (o.fin == null) continue;
            count++;
            money = money.add(o.fin.total());
            power += o.fin.kwh;
            minutes += o.fin.minutes;
        }
        return result(0, 0, "count", count, "toMSum", round2(money), "usedPowerSum", round2(BigDecimal.valueOf(power)),
                "usedTimeSum", round2(BigDecimal.valueOf(minutes / 60)));
    }

    /** Name in Chinese characters and an 18-digit resident ID number with a valid birth date and check digit. */
    Object certification(JsonObject q) {
        User u = user(q);
        String name = s(q, "userRealName"), id = s(q, "userIdNo");
        if (u == null) return result(1, "用户不存在，请先登录");
        if (u.realNameId != 0) return result(1, "该账号已完成实名认证");
        if (name == null || !name.trim().matches("[\\u4e00-\\u9fa5·]{2,20}")) return result(1, "姓名格式不正确");
        id = id == null ? "" : id.trim().toUpperCase();
        if (!validId(id)) return result(1, "身份证号不正确");
        if (store.idNumbers.contains(id)) return result(1, "该身份证号已被其他账号认证");
        store.idNumbers.add(id);
        u.realName = name.trim();
        u.idNo = id;
        u.realNameId = store.idNumbers.size();
        return result(0, "");
    }

    static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            if (birth.isAfter(LocalDate.now()) || birth.getYear() < 1900) return false;
        } catch (DateTimeParseException e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int k = 0; k < 17; k++) sum += (id.charAt(k) - '0') * weights[k];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /** Whether the user named by userPhone passed the real-name check; the app's request names none. */
    Object realInfo(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1);
        return u.realNameId != 0 ? result(0, 0) : result(1, 2);
    }

    Object feedback(JsonObject q) {
        User u = user(q);
        String content = s(q, "content");
        if (u == null) return result(1, "请先登录后再提交反馈");
        if (content == null || content.trim().isEmpty()) return result(1, "反馈内容不能为空");
        if (content.length() > 500) return result(1, "反馈内容不能超过500字");
        Integer type = i(q, "type");
        store.feedback.add(new Store.Feedback(u.phone, type == null ? 0 : type, content, Store.now()));
        return result(0, "");
    }

    // ---- stations ----

    /** Paged by distance from the given point; countDC/countAC idle guns, countDCV/countACV all guns, per pile. */
    Object stations(JsonObject q) {
        Double lat = d(q, "latitude"), lng = d(q, "longitude");
        List<Station> all = new ArrayList<>(store.stations.values());
        if (lat != null && lng != null) all.sort(Comparator.comparingDouble(st -> distance(lat, lng, st.lat, st.lng)));
        List<Object> list = new ArrayList<>();
        for (Station st : page(all, q)) {
            List<Object> piles = new ArrayList<>();
            for (Pile p : st.piles) {
                int idle = 0;
                for (Gun g : p.guns) if ("1".equals(g.status)) idle++;
                boolean dc = "DC".equals(p.type);
                piles.add(m("countAC", dc ? 0 : idle, "countACV", dc ? 0 : p.guns.size(),
                        "countDC", dc ? idle : 0, "countDCV", dc ? p.guns.size() : 0));
            }
            list.add(m("commentCount", commentsOf(st.id).size(), "commentStar", star(st.id), "latitude", st.lat,
                    "longitude", st.lng, "openTimeEnd", st.openEnd, "openTimeStart", st.openStart, "operator", st.operator,
                    "pileInfoList", piles, "chargingTimeList", prices(st), "stationId", st.id,
                    "stationLocation", st.address, "stationName", st.name, "stationType", st.type,
                    "vacantLockCount", count(st, null, true)));
        }
        return m("stationList", list);
    }

    Object stationDetail(JsonObject q) {
        Integer id = i(q, "stationId");
        Station st = store.stations.get(id);
        if (st == null) {
            return result(1, 1, "chargingTime", List.of(), "commentStar", 0, "gunCount", 0, "ifCollected", false,
                    "latitude", 0.0, "longitude", 0.0, "openTimeEnd", "", "openTimeStart", "", "operator", "",
                    "picList", List.of(), "stationLocation", "", "stationName", "");
        }
        User u = user(q);
        return result(0, 0, "chargingTime", prices(st), "commentStar", star(st.id), "gunCount", count(st, null, false),
                "ifCollected", u != null && u.collected.contains(st.id), "latitude", st.lat, "longitude", st.lng,
                "openTimeEnd", st.openEnd, "openTimeStart", st.openStart, "operator", st.operator, "picList", st.pics,
                "stationLocation", st.address, "stationName", st.name);
    }

    /** Piles of the station, paged, each with its guns: "0" offline, "1" idle, "3" charging, "255" fault. */
    Object guns(JsonObject q) {
        Integer id = i(q, "stationId");
        Station st = store.stations.get(id);
        if (st == null) return result(1, 1, "statusList", List.of());
        List<Object> piles = new ArrayList<>();
        for (Pile p : page(st.piles, q)) {
            List<Object> guns = new ArrayList<>();
            for (Gun g : p.guns) {
                Progress pr = g.order == null ? null : store.progress(g.order);
                guns.add(m("connectorId", g.id, "gunNum", g.num, "gunStatus", g.status,
                        "soc", pr == null ? "0" : String.valueOf(pr.soc),
                        "curr", pr == null ? "0" : String.valueOf(pr.current),
                        "volt", pr == null ? "0" : String.valueOf((int) pr.voltage)));
            }
            piles.add(m("gunCount", String.valueOf(p.guns.size()), "gunStatusList", guns, "pileSn", p.sn, "pileType", p.type));
        }
        return result(0, 0, "statusList", piles);
    }

    /** Newest first; commentTime in epoch milliseconds, userName the commenter's phone. */
    Object comments(JsonObject q) {
        Integer id = i(q, "stationId");
        if (id == null || !store.stations.containsKey(id)) return result(1, 1, "commentsList", List.of());
        List<Object> list = new ArrayList<>();
        for (Comment c : page(commentsOf(id), q)) {
            list.add(m("commentTime", String.valueOf(c.time()), "content", c.content(), "star", String.valueOf(c.star()),
                    "userName", c.phone()));
        }
        return result(0, 0, "commentsList", list);
    }

    /** FailReason 1: unknown user; 2: unknown station; 3: star not 1-5; 4: no content. */
    Object addComment(JsonObject q) {
        User u = user(q);
        Integer id = i(q, "stationId"), star = i(q, "star");
        String content = s(q, "content");
        if (u == null) return result(1, 1);
        if (id == null || !store.stations.containsKey(id)) return result(1, 2);
        if (star == null || star < 1 || star > 5) return result(1, 3);
        if (content == null || content.trim().isEmpty()) return result(1, 4);
        store.comments.add(new Comment(id, u.phone, star, content, Store.parse(s(q, "commitTime"))));
        return result(0, 0);
    }

    /** FailReason 1: unknown user; 2: unknown station; 3: already collected. */
    Object collect(JsonObject q) {
        User u = user(q);
        Integer id = i(q, "stationId");
        if (u == null) return result(1, 1);
        if (id == null || !store.stations.containsKey(id)) return result(1, 2);
        if (u.collected.contains(id)) return result(1, 3);
        u.collected.add(id);
        return result(0, 0);
    }

    /** FailReason 1: unknown user; 3: not collected. */
    Object removeCollected(JsonObject q) {
        User u = user(q);
        Integer id = i(q, "stationId");
        if (u == null) return result(1, 1);
        if (id == null || !u.collected.remove(id)) return result(1, 3);
        return result(0, 0);
    }

    /** Last collected first; countDC/countAC idle guns, countV all guns of the station. */
    Object collected(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1, "stationList", List.of());
        List<Integer> ids = new ArrayList<>(u.collected);
        Collections.reverse(ids);
        List<Object> list = new ArrayList<>();
        for (Integer id : page(ids, q)) {
            Station st = store.stations.get(id);
            list.add(m("commentCount", commentsOf(id).size(), "commentStar", star(id), "countAC", count(st, "AC", true),
                    "countDC", count(st, "DC", true), "countV", count(st, null, false), "latitude", st.lat,
                    "longitude", st.lng, "openTimeEnd", st.openEnd, "openTimeStart", st.openStart,
                    "operator", st.operator, "stationId", String.valueOf(id), "stationLocation", st.address,
                    "stationName", st.name, "stationType", st.type));
        }
        return result(0, 0, "stationList", list);
    }

    // ---- charging and orders ----

    /** SuccStat 0 with the id of the user's ongoing order; 1 with an empty id when there is none. */
    Object chargingOrderId(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 2, "orderId", "");
        Order o = store.ongoing(u);
        return o == null ? result(1, 1, "orderId", "") : result(0, 0, "orderId", o.id);
    }

    /**
     * FailReason 0: unknown user; 11: unknown connector; 10: connector not of the given station;
     * 2: offline; 8: gun fault; 7: the user or the gun already charging; 3: wallet never
     * recharged and below 30; 4: nothing left; 5: below 30.
     */
    Object startCharge(JsonObject q) {
        User u = user(q);
        String connector = s(q, "connectorId");
        Gun g = store.guns.get(connector);
        Integer stationId = i(q, "stationId");
        if (u == null) return result(1, 0);
        if (g == null) return result(1, 11);
        if (stationId != null && stationId != g.pile.station.id) return result(1, 10);
        if ("0".equals(g.status)) return result(1, 2);
        if ("255".equals(g.status)) return result(1, 8);
        if (store.ongoing(u) != null || g.order != null) return result(1, 7);
        if (u.balance.compareTo(MIN_BALANCE) < 0) {
            boolean recharged = false;
            for (Record r : u.records) recharged |= "R".equals(r.type());
            if (!recharged) return result(1, 3);
            return result(1, u.balance.signum() <= 0 ? 4 : 5);
        }
        store.startOrder(u, g, System.currentTimeMillis(), 20 + random.nextInt(21));
        return result(0, 0);
    }

    /** Progress of an order; SuccStat 1 with FailReason 1 unknown order, 2 order already ended (final figures). */
    Object chargingStatus(JsonObject q) {
        String id = s(q, "orderId");
        Order o = store.orders.get(id);
        if (o == null) return result(1, 1, "orderId", id == null ? "" : id);
        Progress p = store.progress(o);
        List<Object> detail = new ArrayList<>();
        List<String> elePrices = new ArrayList<>();
        for (Map.Entry<Price, double[]> e : p.detail.entrySet()) {
            double[] d = e.getValue();
            detail.add(m("detailEleMoney", money(Store.money(d[1])), "detailPower", money(BigDecimal.valueOf(d[0])),
                    "detailSerMoney", money(Store.money(d[2])), "elePrice", e.getKey().ele(), "serPrice", e.getKey().ser()));
            elePrices.add(e.getKey().ele());
        }
        return result(o.fin == null ? 0 : 1, o.fin == null ? 0 : 2, "allElePrice", elePrices, "chargeDetail", detail,
                "current", String.valueOf(p.current), "eleMoney", round2(p.ele), "orderId", o.id,
                "serMoney", round2(p.ser), "soc", String.valueOf(p.soc), "sumPeriod", detail.size(),
                "totalMoney", round2(p.total()), "usedPower", p.kwh, "usedTime", String.valueOf(p.minutes),
                "voltage", String.valueOf((int) p.voltage));
    }

    /**
     * Ends the order, charges the wallet and frees the gun. FailReason 1: unknown order; 2: not
     * the user's; 3: not on that connector; 4: already ended.
     */
    Object stopCharge(JsonObject q) {
        String id = s(q, "orderId"), connector = s(q, "connectorId");
        Order o = store.orders.get(id);
        if (o == null) return result(1, 1, "orderId", id == null ? "" : id);
        if (user(q) != o.user) return result(1, 2, "orderId", id);
        if (connector != null && !connector.equals(o.gun.id)) return result(1, 3, "orderId", id);
        if (o.fin != null) return result(1, 4, "orderId", id);
        store.finish(o, System.currentTimeMillis(), store.elapsed(o));
        return result(0, 0, "orderId", id);
    }

    /** Newest first; "UNPAYED" while charging, "PAYED" once stopped and charged to the wallet. */
    Object orders(JsonObject q) {
        User u = user(q);
        List<Object> list = new ArrayList<>();
        if (u != null) {
            for (Order o : page(store.ordersOf(u), q)) {
                list.add(m("orderId", o.id, "orderStatus", o.fin == null ? "UNPAYED" : "PAYED",
                        "startTime", Store.format(o.startMs), "stationName", o.gun.pile.station.name,
                        "toM", money(store.progress(o).total())));
            }
        }
        return m("orderList", list);
    }

    Object orderDetail(JsonObject q) {
        String id = s(q, "orderId");
        Order o = store.orders.get(id);
        if (o == null) {
            return result(1, 1, "eleM", "", "location", "", "orderId", id == null ? "" : id, "pileSn", "", "serM", "",
                    "stationName", "", "toM", "", "usedPower", "", "usedTime", "", "stationId", 0);
        }
        Progress p = store.progress(o);
        Station st = o.gun.pile.station;
        return result(0, 0, "eleM", money(p.ele), "location", st.address, "orderId", o.id, "pileSn", o.gun.pile.sn,
                "serM", money(p.ser), "stationName", st.name, "toM", money(p.total()),
                "usedPower", money(BigDecimal.valueOf(p.kwh)), "usedTime", String.valueOf(p.minutes), "stationId", st.id);
    }

    // ---- wallet ----

    /** Balance and records, newest first: consumType "R" recharge, "C" charge. */
    Object wallet(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1, "balance", "", "consumeList", List.of());
        List<Record> records = new ArrayList<>(u.records);
        Collections.reverse(records);
        List<Object> list = new ArrayList<>();
        for (Record r : page(records, q)) {
            list.add(m("consumType", r.type(), "money", money(r.money()), "payTime", r.time(), "payType", r.payType()));
        }
        return result(0, 0, "balance", money(u.balance), "consumeList", list);
    }

    /**
     * Returns the order text the payment SDK takes; nothing is credited, as no payment service
     * confirms a payment here. FailReason 1: unknown user; 2: amount not 0.01-10000 in yuan and
     * fen; 3: unknown pay type.
     */
    Object recharge(JsonObject q) {
        User u = user(q);
        if (u == null) return result(1, 1);
        BigDecimal amount;
        try {
            amount = new BigDecimal(s(q, "money").trim());
        } catch (RuntimeException e) {
            return result(1, 2);
        }
        if (amount.scale() > 2 || amount.compareTo(new BigDecimal("0.01")) < 0 || amount.compareTo(new BigDecimal("10000")) > 0) {
            return result(1, 2);
        }
        String payType = s(q, "payType");
        if (!"AliPAY".equals(payType) && !"WXPAY".equals(payType)) return result(1, 3);
        String tradeNo = "R" + System.currentTimeMillis() + String.format("%04d", random.nextInt(10000));
        String order = "AliPAY".equals(payType)
                ? "biz_content=" + enc("{\"out_trade_no\":\"" + tradeNo + "\",\"total_amount\":\"" + money(amount)
                + "\",\"subject\":\"钱包充值\",\"product_code\":\"QUICK_MSECURITY_PAY\"}")
                + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + enc(Store.now()) + "&version=1.0"
                : "out_trade_no=" + tradeNo + "&total_fee=" + amount.movePointRight(2).intValue();
        return result(0, 0, "data", order);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
