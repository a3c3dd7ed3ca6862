// Stand-in for the app's server, which cannot be had: the server's stored state (users, SMS codes,
// stations and guns, comments, collections, orders, wallets, feedback), loaded from stations.json,
// and the charging progress computed from the time since an order started.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Battery of the car on the gun, in kWh. */
    static final double CAPACITY = 60;

    static final class User {
        int userId;
        String phone, password, registerDate, lastLoginTime = "";
        int realNameId, wrongPasswords;
        long lockedUntil;
        String realName, idNo;
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        final List<Record> records = new ArrayList<>();
        /** Collected station ids, oldest first. */
        final List<Integer> collected = new ArrayList<>();
    }

    /** A wallet record: "R" recharge or "C" consumption. */
    record Record(String type, BigDecimal money, String time, String payType) { }

    record Price(String start, String end, String ele, String ser) { }

    static final class Station {
        int id, type;
        String name, address, operator, openStart, openEnd;
        double lat, lng;
        List<String> pics = new ArrayList<>();
        List<Price> prices = new ArrayList<>();
        List<Pile> piles = new ArrayList<>();
    }

    static final class Pile {
        String sn, type;
        double power;
        Station station;
        final List<Gun> guns = new ArrayList<>();
    }

    /** Gun states: "0" offline, "1" idle, "3" charging, "255" fault. */
    static final class Gun {
        String id, status;
        int num;
        Pile pile;
        Order order;
    }

    record Comment(int station, String phone, int star, String content, long time) { }

    static final class Order {
        String id;
        User user;
        Gun gun;
        long startMs, endMs;
        double startSoc;
        Progress fin;
    }

    static final class Progress {
        double kwh;
        BigDecimal ele = BigDecimal.ZERO.setScale(2), ser = BigDecimal.ZERO.setScale(2);
        int soc;
        long minutes;
        double current, voltage;
        /** Per price period crossed: [kWh, ele money, ser money], in the order first reached. */
        final Map<Price, double[]> detail = new LinkedHashMap<>();

        BigDecimal total() { return ele.add(ser); }
    }

    record Feedback(String phone, int type, String content, String time) { }

    static final class Sms {
        String code;
        long sentAt;
        String day;
        int sentToday;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final Map<String, Gun> guns = new HashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Feedback> feedback = new ArrayList<>();
    final Map<String, Sms> sms = new HashMap<>();
    final List<String> idNumbers = new ArrayList<>();
    /** Multiplies the time since a charge started. */
    final double speed;
    private int orderSeq;

    Store(double speed) {
        this.speed = speed;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String format(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TIME);
    }

    static long parse(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    /** Loads stations.json from the classpath. */
    static Store load(double speed) {
        Store s = new Store(speed);
        JsonObject data;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/stations.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stations.json cannot be read", e);
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            User u = s.addUser(a.get("phone").getAsString(), a.get("password").getAsString(), a.get("registered").getAsString());
            for (JsonElement r : a.getAsJsonArray("recharges")) {
                JsonArray x = r.getAsJsonArray();
                s.credit(u, new BigDecimal(x.get(0).getAsString()), x.get(1).getAsString(), x.get(2).getAsString());
            }
        }
        JsonObject tariffs = data.getAsJsonObject("tariffs");
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject o = e.getAsJsonObject();
            Station st = new Station();
            st.id = o.get("id").getAsInt();
            st.type = o.get("type").getAsInt();
            st.name = o.get("name").getAsString();
            st.address = o.get("address").getAsString();
            st.operator = o.get("operator").getAsString();
            st.lat = o.get("lat").getAsDouble();
            st.lng = o.get("lng").getAsDouble();
            st.openStart = o.getAsJsonArray("open").get(0).getAsString();
            st.openEnd = o.getAsJsonArray("open").get(1).getAsString();
            o.getAsJsonArray("pics").forEach(p -> st.pics.add(p.getAsString()));
            for (JsonElement p : tariffs.getAsJsonArray(o.get("tariff").getAsString())) {
                JsonArray x = p.getAsJsonArray();
                st.prices.add(new Price(x.get(0).getAsString(), x.get(1).getAsString(), x.get(2).getAsString(), x.get(3).getAsString()));
            }
            for (JsonElement p : o.getAsJsonArray("piles")) {
                JsonArray x = p.getAsJsonArray();
                Pile pile = new Pile();
                pile.sn = x.get(0).getAsString();
                pile.type = x.get(1).getAsString();
                pile.power = x.get(2).getAsDouble();
                pile.station = st;
                for (JsonElement g : x.get(3).getAsJsonArray()) {
                    Gun gun = new Gun();
                    gun.num = pile.guns.size() + 1;
                    gun.id = pile.sn + String.format("%02d", gun.num);
                    gun.status = g.getAsString();
                    gun.pile = pile;
                    pile.guns.add(gun);
                    s.guns.put(gun.id, gun);
                }
                st.piles.add(pile);
            }
            s.stations.put(st.id, st);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonArray x = e.getAsJsonArray();
            s.comments.add(new Comment(x.get(0).getAsInt(), x.get(1).getAsString(), x.get(2).getAsInt(),
                    x.get(3).getAsString(), parse(x.get(4).getAsString())));
        }
        // Finished orders: connector, phone, start, minutes charged, start SOC.
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonArray x = e.getAsJsonArray();
            Order o = s.startOrder(s.users.get(x.get(1).getAsString()), s.guns.get(x.get(0).getAsString()),
                    parse(x.get(2).getAsString()), x.get(4).getAsDouble());
            long elapsed = x.get(3).getAsLong() * 60000;
            s.finish(o, o.startMs + elapsed, elapsed);
        }
        return s;
    }

    User addUser(String phone, String password, String registerDate) {
        User u = new User();
        u.userId = users.size() + 1;
        u.phone = phone;
        u.password = password;
        u.registerDate = registerDate;
        users.put(phone, u);
        return u;
    }

    void credit(User u, BigDecimal money, String time, String payType) {
        u.balance = u.balance.add(money);
        u.records.add(new Record("R", money, time, payType));
    }

    Order startOrder(User user, Gun gun, long startMs, double startSoc) {
        Order o = new Order();
        o.id = gun.id + LocalDateTime.ofInstant(Instant.ofEpochMilli(startMs), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++orderSeq % 10000);
        o.user = user;
        o.gun = gun;
        o.startMs = startMs;
        o.startSoc = startSoc;
        gun.status = "3";
        gun.order = o;
        orders.put(o.id, o);
        return o;
    }

    /** Ends the order at the given time: fixes its figures, charges the wallet, frees the gun. */
    void finish(Order o, long endMs, long elapsed) {
        o.fin = compute(o, elapsed);
        o.endMs = endMs;
        BigDecimal cost = o.fin.total().min(o.user.balance);
        o.user.balance = o.user.balance.subtract(cost);
        o.user.records.add(new Record("C", cost, format(endMs), "BALANCE"));
        o.gun.status = "1";
        o.gun.order = null;
    }

    Order ongoing(User u) {
        for (Order o : orders.values()) {
            if (o.user == u && o.fin == null) return o;
        }
        return null;
    }

    List<Order> ordersOf(User u) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.user == u) list.add(0, o);
        }
        return list;
    }

    Progress progress(Order o) {
        return o.fin != null ? o.fin : compute(o, elapsed(o));
    }

    /** Time charged so far, sped up by the speed setting. */
    long elapsed(Order o) {
        return (long) ((System.currentTimeMillis() - o.startMs) * speed);
    }

    /** The price period for a clock time; the last one holding its minute, as the app picks it. */
    static Price priceAt(Station st, long ms) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
        int minute = t.getHour() * 60 + t.getMinute();
        Price found = st.prices.get(0);
        for (Price p : st.prices) {
            if (minute >= minutes(p.start()) && minute <= minutes(p.end())) found = p;
        }
        return found;
    }

    static int minutes(String hhmm) {
        String[] x = hhmm.split(":");
        return Integer.parseInt(x[0].trim()) * 60 + Integer.parseInt(x[1].trim());
    }

    /**
     * Charges at the pile's power minute by minute of (sped-up) time from the start until the
     * battery is full or the wallet is spent, pricing each minute by the period it falls in.
     */
    Progress compute(Order o, long elapsed) {
        Pile pile = o.gun.pile;
        Progress p = new Progress();
        p.voltage = "DC".equals(pile.type) ? 400 : 220;
        double room = CAPACITY * (100 - o.startSoc) / 100;
        double limit = o.user.balance.doubleValue();
        double kwh = 0, spent = 0;
        boolean charging = true;
        long t = 0;
        while (t < elapsed && charging) {
            long clock = o.startMs + t;
            long step = Math.min(60000 - Math.floorMod(clock, 60000L), elapsed - t);
            Price price = priceAt(pile.station, clock);
            double ele = Double.parseDouble(price.ele()), ser = Double.parseDouble(price.ser());
            double e = Math.min(pile.power * step / 3600000.0, room - kwh);
            if (spent + e * (ele + ser) >= limit) {
                e = Math.max(0, (limit - spent) / (ele + ser));
                charging = false;
            }
            if (kwh + e >= room - 1e-9) charging = false;
            kwh += e;
            spent += e * (ele + ser);
            double[] d = p.detail.computeIfAbsent(price, k -> new double[3]);
            d[0] += e;
            d[1] += e * ele;
            d[2] += e * ser;
            t += step;
        }
        for (double[] d : p.detail.values()) {
            p.ele = p.ele.add(money(d[1]));
            p.ser = p.ser.add(money(d[2]));
        }
        p.kwh = BigDecimal.valueOf(kwh).setScale(2, RoundingMode.HALF_UP).doubleValue();
        p.soc = (int) Math.min(100, Math.floor(o.startSoc + kwh / CAPACITY * 100));
        p.minutes = elapsed / 60000;
        p.current = charging && elapsed > 0 ? Math.round(pile.power * 10000 / p.voltage) / 10.0 : 0;
        return p;
    }
}
