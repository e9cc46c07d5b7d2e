/* Backend replacement (stubs/, in memory, for tests and the start example): the data and what each endpoint does. */
package com.quabelor.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    /** English name, Chinese name, province, country, country code, latitude, longitude. */
    private static final String[][] CITIES = {
            {"Beijing", "北京", "Beijing", "China", "CN", "39.9042", "116.4074"},
            {"Shanghai", "上海", "Shanghai", "China", "CN", "31.2304", "121.4737"},
            {"Guangzhou", "广州", "Guangdong", "China", "CN", "23.1291", "113.2644"},
            {"Shenzhen", "深圳", "Guangdong", "China", "CN", "22.5431", "114.0579"},
            {"Hangzhou", "杭州", "Zhejiang", "China", "CN", "30.2741", "120.1551"},
            {"Nanjing", "南京", "Jiangsu", "China", "CN", "32.0603", "118.7969"},
            {"Chengdu", "成都", "Sichuan", "China", "CN", "30.5728", "104.0668"},
            {"Wuhan", "武汉", "Hubei", "China", "CN", "30.5928", "114.3055"},
            {"Xi'an", "西安", "Shaanxi", "China", "CN", "34.3416", "108.9398"},
            {"Chongqing", "重庆", "Chongqing", "China", "CN", "29.5630", "106.5516"},
            {"Hong Kong", "香港", "Hong Kong", "Hong Kong", "HK", "22.3193", "114.1694"},
            {"Taipei", "台北", "Taipei City", "Taiwan", "TW", "25.0330", "121.5654"},
            {"Tokyo", "东京", "Tokyo", "Japan", "JP", "35.6762", "139.6503"},
            {"Singapore", "新加坡", "Singapore", "Singapore", "SG", "1.3521", "103.8198"},
            {"London", "伦敦", "England", "United Kingdom", "GB", "51.5074", "-0.1278"},
            {"Paris", "巴黎", "Île-de-France", "France", "FR", "48.8566", "2.3522"},
            {"New York", "纽约", "New York", "United States", "US", "40.7128", "-74.0060"},
            {"San Francisco", "旧金山", "California", "United States", "US", "37.7749", "-122.4194"},
            {"Los Angeles", "洛杉矶", "California", "United States", "US", "34.0522", "-118.2437"},
            {"Sydney", "悉尼", "New South Wales", "Australia", "AU", "-33.8688", "151.2093"},
    };
    private static final String API = "/appWeb/api";

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, User> tokens = new HashMap<String, User>();
    public final Map<String, Word> words = new LinkedHashMap<String, Word>();
    public final List<Say> says = new ArrayList<Say>();
    /** uploaded images by file name under /img/ */
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** chat messages waiting for /im/inbox, by upper-case user */
    public final Map<String, List<Object>> inboxes = new HashMap<String, List<Object>>();
    /** the mails the server sent: address and new password */
    public final List<String[]> mails = new ArrayList<String[]>();
    /** reporter and reported uuid */
    public final List<String[]> reports = new ArrayList<String[]>();
    /** Requests that carry an older mversion are answered 666 (update the app); null serves every version. */
    public String minVersion;
    private int nextId = 1;

    public static class User {
        public String uuid, email, password, user_from, from_id, union_id, login_time, time, country, province, city;
        public String nickname = "", sex = "", head_img = "";
        public int age;
        public double latitude, longitude;
        /** words of the check-ins, oldest first */
        public final List<String> ideas = new ArrayList<String>();
        public final List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
        public final Set<String> likers = new HashSet<String>();
        public final Set<String> blacklist = new HashSet<String>();
        /** friend uuid to the time of their last message */
        public final Map<String, String> friends = new LinkedHashMap<String, String>();
        /** oldest first */
        public final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    }

    /** A word everybody shares, with its chat room. */
    public static class Word {
        public String id, word, room_id;
        public final Set<String> members = new HashSet<String>();
    }

    /** A text a user posted into a word's chat room. */
    public static class Say {
        public String id, uuid, word, content, time;
        public final Set<String> likers = new HashSet<String>();
    }

    /** The answer for a path, or null when there is no such endpoint. */
    Object call(String path, Map<String, String> p, Map<String, byte[]> files, String imgBase) {
        // The stub serves Google's reverse geocoding path itself but reads only latlng. It ignores
        // every other parameter, including the API key Google requires. A missing latlng throws
        // here, where Google answers with the status INVALID_REQUEST.
        if (path.equals("/maps/api/geocode/json")) {
            return geocode(p.get("latlng").split(","));
        }
        if (path.startsWith("/im/")) {
            return im(path.substring(4), p);
        }
        if (!path.startsWith(API)) {
            return null;
        }
        path = path.substring(API.length());
        if (minVersion != null && p.getOrDefault("mversion", minVersion).compareTo(minVersion) < 0) {
            return err("666", "请升级到最新版本");
        }
        switch (path) {
            case "/user/emailregister": {
                if (byEmail(p.get("email")) != null) {
                    return err("409", "该邮箱已被注册");
                }
                User u = newUser(p);
                u.email = p.get("email");
                u.password = p.get("password");
                if (files.containsKey("head_img")) {
                    u.head_img = addImage(u, files.get("head_img"), imgBase);
                }
                return login(u);
            }
            case "/user/emaillogin": {
                User u = byEmail(p.get("email"));
                if (u == null) {
                    return err("404", "该邮箱未注册");
                }
                return Objects.equals(u.password, p.get("password")) ? login(u) : err("401", "密码错误");
            }
            case "/user/login": {
                User u = null;
                for (User x : users.values()) {
                    if (p.get("user_from").equals(x.user_from) && p.get("from_id").equals(x.from_id)) {
                        u = x;
                    }
                }
                if (u == null) {
                    u = newUser(p);
                    u.user_from = p.get("user_from");
                    u.from_id = p.get("from_id");
                    u.union_id = p.get("union_id");
                    if (!p.getOrDefault("head_img", "").isEmpty()) {
                        u.head_img = p.get("head_img");
                        u.images.add(map("id", id(), "image_url", u.head_img));
                    }
                }
                return login(u);
            }
            case "/user/forgetPassword": {
                User u = byEmail(p.get("email"));
                if (u == null) {
                    return err("404", "该邮箱未注册");
                }
                u.password = UUID.randomUUID().toString().substring(0, 8);
                mails.add(new String[] {u.email, u.password});
                return ok();
            }
            case "/user/closelyCity": {
                String[] c = city(p.get("city"));
                return c != null ? ok("closely", c[0]) : err("404", "没有相近的城市");
            }
            case "/idea/getRoomAmount": {
                Word w = word(p.get("room_id"), p.get("id"));
                return w != null ? ok("room_amount", w.members.size()) : err("404", "聊天室不存在");
            }
            default:
        }
        User me = tokens.get(p.get("token"));
        if (me == null || !me.uuid.equalsIgnoreCase(p.getOrDefault("uuid", p.get("from")))) {
            return err("402", "登录已过期，请重新登录");
        }
        switch (path) {
            case "/user/profile": {
                User s = users.get(upper(p.get("s_uuid")));
                if (s == null) {
                    return err("404", "用户不存在");
                }
                List<Object> chat = new ArrayList<Object>();
                for (Say say : says) {
                    if (say.uuid.equals(s.uuid)) {
                        chat.add(sayJson(say, me));
                    }
                }
                // another user's profile lists the ideas the two share; one's own lists all
                return ok("user", userJson(s, me), "images", s.images, "ideas", ideasJson(s == me ? s.ideas : common(s, me)),
                        "chat", chat);
            }
            case "/user/updateProfile":
                me.nickname = p.getOrDefault("nickname", me.nickname);
                me.sex = p.getOrDefault("sex", me.sex);
                me.age = num(p.get("age"), me.age);
                if (p.containsKey("head_id")) {
                    me.head_img = "";
                    for (Map<String, Object> img : me.images) {
                        if (img.get("id").equals(p.get("head_id"))) {
                            me.head_img = (String) img.get("image_url");
                        }
                    }
                }
                return ok("user", userJson(me, me));
            case "/user/uploadPic":
                addImage(me, files.get("pic"), imgBase);
                return ok("image", me.images.get(me.images.size() - 1));
            case "/user/delPhoto":
                for (Map<String, Object> img : me.images) {
                    if (img.get("id").equals(p.get("photoid"))) {
                        me.images.remove(img);
                        images.remove(img.get("id") + ".jpg");
                        if (img.get("image_url").equals(me.head_img)) {
                            me.head_img = "";
                        }
                        return ok();
                    }
                }
                return err("404", "图片不存在");
            case "/user/delIdea": {
                Word w = word(null, p.get("wordid"));
                return w != null && me.ideas.remove(w.word) ? ok("room_id", w.room_id) : err("404", "想法不存在");
            }
            case "/user/like": {
                if (p.containsKey("chat_id")) {
                    for (Say say : says) {
                        if (say.id.equals(p.get("chat_id"))) {
                            say.likers.add(me.uuid);
                            return ok("c_like", String.valueOf(say.likers.size()));
                        }
                    }
                    return err("404", "内容不存在");
                }
                User f = users.get(upper(p.get("f_uuid")));
                if (f == null) {
                    return err("404", "用户不存在");
                }
                if (f.likers.add(me.uuid)) {
                    note(f, me, 1, "");
                }
                return ok("like", f.likers.size());
            }
            case "/user/logout":
                tokens.remove(p.get("token"));
                return ok();
            case "/user/notification": {
                List<Object> list = new ArrayList<Object>(me.notifications);
                Collections.reverse(list);
                return paged("notification", list, p);
            }
            case "/user/friendlist":
                return ok("friends", friends(me));
            case "/user/addToBlackList":
                me.blacklist.add(upper(p.get("f_uuid")));
                return ok();
            case "/user/report":
                reports.add(new String[]{me.uuid, upper(p.get("report_uuid"))});
                return ok();
            case "/idea/chatList":
                return checkIn(me, p);
            case "/idea/ideasList": {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Word w : words.values()) {
                    Map<String, Object> m = ideaJson(w.word);
                    m.put("head_img", "");
                    for (User u : users.values()) {
                        if (u.ideas.contains(w.word) && !u.head_img.isEmpty()) {
                            m.put("head_img", u.head_img);
                        }
                    }
                    if ((int) m.get("total") > 0) {
                        list.add(m);
                    }
                }
                list.sort(Comparator.comparingInt(m -> -(int) m.get("total")));
                return paged("ideas", list, p);
            }
            case "/idea/ideachats": {
                List<Object> list = new ArrayList<Object>();
                for (int i = says.size() - 1; i >= 0; i--) {
                    Say say = says.get(i);
                    if (say.uuid.equals(upper(p.get("s_uuid"))) && say.word.equals(p.get("word"))) {
                        list.add(sayJson(say, me));
                    }
                }
                return paged("chats", list, p);
            }
            case "/idea/commons": {
                User best = null;
                List<String> common = new ArrayList<String>();
                for (User u : users.values()) {
                    if (u != me && common(me, u).size() > common.size()) {
                        best = u;
                        common = common(me, u);
                    }
                }
                if (best == null) {
                    return err("404", "还没有和你有共同想法的人");
                }
                return ok("soulmates", map("nickname", best.nickname, "uuid", best.uuid, "common", String.valueOf(common.size()),
                        "image", best.head_img, "ideas", ideasJson(common)));
            }
            case "/chatroom/quitRoom": {
                Word w = word(p.get("room_id"), p.get("id"));
                if (w != null) {
                    w.members.remove(me.uuid);
                }
                return ok();
            }
            case "/message/send": {
                User to = users.get(upper(p.get("to")));
                if (to == null) {
                    return err("404", "用户不存在");
                }
                deliver(to.uuid, map("from", me.uuid, "to", to.uuid, "chatType", "Chat", "body", p.get("content"),
                        "time", System.currentTimeMillis(), "nickname", me.nickname));
                String t = now();
                me.friends.put(to.uuid, t);
                to.friends.put(me.uuid, t);
                return ok();
            }
            default:
                return null;
        }
    }

    /** Records the position and the word (unless it is everyone), and answers the people near who share it. */
    private Object checkIn(User me, Map<String, String> p) {
        me.latitude = dbl(p.get("latitude"), me.latitude);
        me.longitude = dbl(p.get("longitude"), me.longitude);
        me.country = p.getOrDefault("country", me.country);
        me.province = p.getOrDefault("province", me.province);
        me.city = p.getOrDefault("city", me.city);
        me.time = now();
        String word = p.getOrDefault("word", "");
        boolean everyone = word.isEmpty() || word.equalsIgnoreCase("EVERYONE") || word.equals("大家");
        if (!everyone && !me.ideas.contains(word)) {
            addWord(word);
            me.ideas.add(word);
            for (User u : users.values()) {
                if (u != me && u.ideas.contains(word)) {
                    note(u, me, 2, String.join(",", common(me, u)));
                }
            }
        }
        List<User> near = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != me && u.time != null && !me.blacklist.contains(u.uuid) && (everyone || u.ideas.contains(word))) {
                near.add(u);
            }
        }
        near.sort(Comparator.comparingDouble(u -> km(me.latitude, me.longitude, u.latitude, u.longitude)));
        List<Object> list = new ArrayList<Object>();
        for (User u : near) {
            Map<String, Object> m = userJson(u, me);
            m.put("ideas", ideasJson(u.ideas));
            if (!everyone || !u.ideas.isEmpty()) {
                m.put("idea", ideaJson(everyone ? u.ideas.get(u.ideas.size() - 1) : word));
            }
            list.add(m);
        }
        return paged("users", list, p);
    }

    /** The people one exchanged messages with (by their shared or latest word) and the rooms one joined. */
    private List<Map<String, Object>> friends(User me) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, String> e : me.friends.entrySet()) {
            User f = users.get(e.getKey());
            List<String> common = common(me, f);
            String word = !common.isEmpty() ? common.get(0) : f.ideas.isEmpty() ? null : f.ideas.get(f.ideas.size() - 1);
            Map<String, Object> m = userJson(f, me);
            m.put("ideas", ideasJson(f.ideas));
            m.put("idea", word == null ? map("id", "", "word", "") : ideaJson(word));
            m.put("room_id", word == null ? "" : words.get(word).room_id);
            m.put("update_time", e.getValue());
            list.add(m);
        }
        for (Word w : words.values()) {
            if (w.members.contains(me.uuid)) {
                String time = "";
                for (Say say : says) {
                    time = say.word.equals(w.word) ? say.time : time;
                }
                list.add(map("uuid", me.uuid, "nickname", w.word, "head_img", "", "sex", "", "idea", ideaJson(w.word),
                        "room_id", w.room_id, "update_time", time));
            }
        }
        list.sort(Comparator.comparing(m -> (String) m.get("update_time"), Comparator.reverseOrder()));
        return list;
    }

    private Object im(String op, Map<String, String> p) {
        String user = upper(p.get("user"));
        switch (op) {
            case "login": {
                if (!users.containsKey(user)) {
                    return err("404", "用户不存在");
                }
                // the password is the user's own live token from the app's login
                User owner = tokens.get(p.get("password"));
                return owner != null && owner.uuid.equals(user) ? ok() : err("402", "登录已过期，请重新登录");
            }
            case "join":
            case "leave": {
                Word w = word(p.get("room"), null);
                if (w == null) {
                    return err("404", "聊天室不存在");
                }
                if (op.equals("join")) {
                    w.members.add(user);
                } else {
                    w.members.remove(user);
                }
                return ok();
            }
            case "inbox": {
                List<Object> list = inboxes.remove(user);
                return map("messages", list == null ? new ArrayList<Object>() : list);
            }
            case "send": {
                String from = upper(p.get("from"));
                Map<String, Object> msg = map("from", p.get("from"), "to", p.get("to"), "chatType", p.get("chatType"),
                        "body", p.get("body"), "time", System.currentTimeMillis(), "nickname", p.get("nickname"));
                if (!"ChatRoom".equals(p.get("chatType"))) {
                    deliver(upper(p.get("to")), msg);
                    return ok();
                }
                Word w = word(p.get("to"), null);
                if (w == null) {
                    return err("404", "聊天室不存在");
                }
                for (String member : w.members) {
                    if (!member.equals(from)) {
                        deliver(member, msg);
                    }
                }
                if (users.containsKey(from)) {
                    Say say = new Say();
                    say.id = id();
                    say.uuid = from;
                    say.word = w.word;
                    say.content = p.get("body");
                    say.time = now();
                    says.add(say);
                }
                return ok();
            }
            default:
                return null;
        }
    }

    /** Google's reverse geocoding answer for the nearest city of the table within 100 km. */
    private Object geocode(String[] latlng) {
        // Only the twenty cities of the table can be found, and only within 100 km of the point.
        // Google finds an address for most points, so elsewhere this stub answers ZERO_RESULTS
        // where Google would give results.
        String[] best = null;
        double bestKm = 100;
        for (String[] c : CITIES) {
            double d = km(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), Double.parseDouble(c[5]), Double.parseDouble(c[6]));
            if (d < bestKm) {
                best = c;
                bestKm = d;
            }
        }
        if (best == null) {
            return map("status", "ZERO_RESULTS", "results", new ArrayList<Object>());
        }
        // The stub gives one result with only address_components and formatted_address, and that
        // address is just city and country. Google usually returns several results, from street
        // address up to country, each also carrying geometry, place_id and types.
        List<Object> parts = Arrays.asList(
                map("long_name", best[0], "short_name", best[0], "types", Arrays.asList("locality", "political")),
                map("long_name", best[2], "short_name", best[2], "types", Arrays.asList("administrative_area_level_1", "political")),
                map("long_name", best[3], "short_name", best[4], "types", Arrays.asList("country", "political")));
        return map("status", "OK", "results", Arrays.asList(map("address_components", parts,
                "formatted_address", best[0] + ", " + best[3])));
    }

    private User newUser(Map<String, String> p) {
        User u = new User();
        u.uuid = UUID.randomUUID().toString().toUpperCase();
        u.nickname = p.getOrDefault("nickname", "");
        u.sex = p.getOrDefault("sex", "");
        users.put(u.uuid, u);
        return u;
    }

    /** Issues a token and answers the user with it. */
    private Object login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        u.login_time = now();
        Map<String, Object> m = userJson(u, u);
        m.put("token", token);
        m.put("email", u.email);
        return ok("user", m);
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    /** Keeps the image under /img/ and in the user's images; answers its url. */
    private String addImage(User u, byte[] data, String imgBase) {
        String id = id();
        images.put(id + ".jpg", data);
        u.images.add(map("id", id, "image_url", imgBase + id + ".jpg"));
        return imgBase + id + ".jpg";
    }

    private void addWord(String word) {
        if (!words.containsKey(word)) {
            Word w = new Word();
            w.id = id();
            w.word = word;
            w.room_id = "room" + w.id;
            words.put(word, w);
        }
    }

    /** The word with this room id or this id. */
    private Word word(String roomId, String id) {
        for (Word w : words.values()) {
            if (w.room_id.equals(roomId) || w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    /** a's words that b has too, in a's order */
    private static List<String> common(User a, User b) {
        List<String> list = new ArrayList<String>(a.ideas);
        list.retainAll(b.ideas);
        return list;
    }

    private void note(User to, User from, int type, String content) {
        to.notifications.add(map("uuid", from.uuid, "nickname", from.nickname, "head_img", from.head_img, "sex", from.sex,
                "type", type, "content", content, "time", now()));
    }

    private void deliver(String user, Map<String, Object> msg) {
        inboxes.computeIfAbsent(user, k -> new ArrayList<Object>()).add(msg);
    }

    private Map<String, Object> userJson(User u, User asker) {
        String[] c = city(u.city);
        return map("uuid", u.uuid, "nickname", u.nickname, "sex", u.sex, "age", u.age, "like", u.likers.size(),
                "is_like", u.likers.contains(asker.uuid) ? 1 : 0, "head_img", u.head_img, "login_time", u.login_time,
                "time", u.time, "latitude", u.latitude, "longitude", u.longitude, "country", u.country,
                "province", u.province, "city", u.city, "city_en", c != null ? c[0] : u.city);
    }

    private Map<String, Object> sayJson(Say say, User asker) {
        User u = users.get(say.uuid);
        return map("id", say.id, "uuid", say.uuid, "nickname", u.nickname, "head_img", u.head_img, "sex", u.sex,
                "content", say.content, "time", say.time, "c_like", String.valueOf(say.likers.size()),
                "is_like", say.likers.contains(asker.uuid) ? 1 : 0, "idea", ideaJson(say.word));
    }

    /** newest first */
    private List<Object> ideasJson(List<String> ideas) {
        List<Object> list = new ArrayList<Object>();
        for (int i = ideas.size() - 1; i >= 0; i--) {
            list.add(ideaJson(ideas.get(i)));
        }
        return list;
    }

    private Map<String, Object> ideaJson(String word) {
        Word w = words.get(word);
        int total = 0;
        for (User u : users.values()) {
            total += u.ideas.contains(word) ? 1 : 0;
        }
        return map("id", w.id, "word", w.word, "room_id", w.room_id, "total", total);
    }

    private static Map<String, Object> paged(String key, List<?> all, Map<String, String> p) {
        int size = Math.max(1, num(p.get("pageSize"), 20));
        int page = Math.max(1, num(p.get("page"), 1));
        int from = Math.min(all.size(), (page - 1) * size);
        return ok(key, new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))),
                "page", map("currentPage", page, "totalPage", Math.max(1, (all.size() + size - 1) / size)));
    }

    private static String[] city(String name) {
        for (String[] c : CITIES) {
            if (c[0].equalsIgnoreCase(name) || c[1].equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private static String upper(String s) {
        return String.valueOf(s).toUpperCase();
    }

    /** server time, GMT+8 */
    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date());
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double dbl(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("code", "200");
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> err(String code, String message) {
        return map("code", code, "message", message);
    }
}
