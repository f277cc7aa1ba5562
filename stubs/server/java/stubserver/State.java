// Stands in for the app's HTTP backend (and the payment services): the in-memory data behind StubServer,
// loaded fresh from the classpath resource stubserver/seed.json for each server.
package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain public data; tests may read and change it (synchronize on the State object while the server runs).
 * All times are epoch milliseconds except HistoryRow.tradeDateTime (epoch seconds).
 */
public final class State {

    public List<User> users = new ArrayList<>();
    public List<Community> communities = new ArrayList<>();
    public List<Resource> resources = new ArrayList<>();
    public List<PriceRow> prices = new ArrayList<>();
    public List<Booking> bookings = new ArrayList<>();
    public List<News> news = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    public List<Msg> messages = new ArrayList<>();
    public List<CustomerMsg> customerMessages = new ArrayList<>();
    public List<HistoryRow> history = new ArrayList<>();
    /** file id -> stored file (seed: base64; uploads: bytes). */
    public Map<String, FileObj> files = new HashMap<>();
    /** access_token -> user id (issued by clientuser/login2). */
    public Map<String, String> tokens = new HashMap<>();
    /** IDS access_token -> user id (issued by clientuser/login2). */
    public Map<String, String> idsTokens = new HashMap<>();
    /** transaction token (idsys/gettransactiontoken) -> user id. */
    public Map<String, String> payTokens = new HashMap<>();
    /** payment order number -> order (nspay stand-ins). */
    public Map<String, Order> orders = new HashMap<>();

    private long lastId;
    private long lastTime;

    public static class User {
        public String id, username, password, email, avatar;
        public int points;
    }

    public static class Community {
        public String id, name;
    }

    public static class Resource {
        public String id, communityid, name, description;
        public int type, capacity, price, totalcount, freecount;
    }

    public static class PriceRow {
        public String resourceid, price;
        public int looptype, month, day;
    }

    public static class Booking {
        public String id, resourceid, userid;
        public long startdatetime, finishdatetime;
    }

    public static class News {
        public String id, communityid, creator, title, content, venue, contact;
        public int type, status;
        public long createtime, lastupdatetime;
        public List<String> imgIDs = new ArrayList<>(), videoIDs = new ArrayList<>();
        public List<String> likes = new ArrayList<>(), joins = new ArrayList<>(), contacts = new ArrayList<>();
        /** user id -> time collected. */
        public Map<String, Long> collects = new HashMap<>();
    }

    public static class Comment {
        public String id, targetid, creator, content, replytarget;
        public int type;
        public long createtime;
    }

    public static class Group {
        public String id, communityid, groupname, grouplogo, creator;
        public long createtime;
    }

    public static class Msg {
        public String id, groupid, creator, message;
        public long createtime;
        public int isdeleted;
    }

    public static class CustomerMsg {
        public String id, userid, messagetitle, messagecontent;
        public long createtime;
    }

    public static class HistoryRow {
        public String userid, memo, targetName, type;
        public long tradeDateTime;
        public int point;
    }

    public static class FileObj {
        public String mimetype, base64;
        public transient byte[] bytes;
    }

    public static class Order {
        public String orderNo, kind, param;
        public int amount;
        public boolean paid;
    }

    /** Reads seed.json; its times are offsets from local midnight of today. */
    static State load() {
        State s;
        try (Reader in = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, State.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubserver/seed.json", e);
        }
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (Booking b : s.bookings) {
            b.startdatetime += midnight;
            b.finishdatetime += midnight;
        }
        for (News n : s.news) {
            n.createtime += midnight;
            n.lastupdatetime += midnight;
            n.collects.replaceAll((k, v) -> v + midnight);
        }
        for (Comment c : s.comments) {
            c.createtime += midnight;
        }
        for (Group g : s.groups) {
            g.createtime += midnight;
        }
        for (Msg m : s.messages) {
            m.createtime += midnight;
        }
        for (CustomerMsg m : s.customerMessages) {
            m.createtime += midnight;
        }
        for (HistoryRow h : s.history) {
            h.tradeDateTime += midnight / 1000;
        }
        for (FileObj f : s.files.values()) {
            f.bytes = Base64.getDecoder().decode(f.base64);
        }
        return s;
    }

    public User user(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    public News newsItem(String id) {
        for (News n : news) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    String newId(String prefix) {
        return prefix + "x" + (++lastId);
    }

    /** Current time in ms, strictly increasing so cursors never tie. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
