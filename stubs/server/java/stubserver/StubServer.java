// Stands in for the app's HTTP backend (/soapi/...) and the payment services (/nspay/api/..., /api/wxpay):
// a small JDK HttpServer answering from the in-memory State seeded from stubserver/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private volatile State state;

    private StubServer(HttpServer server, ExecutorService executor, State state) {
        this.server = server;
        this.executor = executor;
        this.state = state;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh state from seed.json. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            StubServer s = new StubServer(http, executor, State.load());
            http.createContext("/", s::handle);
            http.setExecutor(executor);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 2080);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:port/" — the value for System property "sharedspace.host". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Back to a fresh state from seed.json (tests start each case from it). */
    public void reset() {
        state = State.load();
    }

    /** The live data; synchronize on it while the server runs. */
    public State state() {
        return state;
    }

    /** Payment stand-in: from now on every check of this order answers SUCCESS. */
    public void markPaid(String orderNo) {
        // This call is the only thing that marks an order paid here. No notification or query from
        // a payment provider ever does it, so an order the app pays stays unpaid to payCheck until
        // a test calls this.
        synchronized (state) {
            State.Order o = state.orders.get(orderNo);
            if (o == null) {
                o = new State.Order();
                o.orderNo = orderNo;
                state.orders.put(orderNo, o);
            }
            o.paid = true;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/soapi/oss/get")) {
                State.FileObj f;
                synchronized (state) {
                    f = state.files.get(query.get("fileid"));
                }
                if (f == null) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, f.mimetype, f.bytes);
                }
                return;
            }
            Object reply;
            synchronized (state) {
                reply = route(path, ex, query, body);
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8", GSON.toJson(fail(404, "no such endpoint: " + path)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, HttpExchange ex, Map<String, String> query, byte[] body) {
        switch (path) {
            case "/nspay/api/wxpay":
                return wxOrder(query);
            case "/nspay/api/alipay":
                return "POST".equals(ex.getRequestMethod()) ? aliOrder(form(new String(body, StandardCharsets.UTF_8))) : payCheck(query.get("OrderNo"));
            case "/api/wxpay":
                return payCheck(query.get("OrderNo"));
            default:
                break;
        }
        if (!path.startsWith("/soapi/")) {
            return null;
        }
        String op = path.substring("/soapi/".length());
        String user = state.tokens.get(ex.getRequestHeaders().getFirst("access_token"));
        if (op.startsWith("oss/upload")) {
            return user == null ? unauthorized() : upload(op, user, ex.getRequestHeaders().getFirst("Content-Type"), body);
        }
        JsonObject r = body.length == 0 ? new JsonObject() : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (op.startsWith("idsys/")) {
            return idsys(op, r);
        }
        if (op.equals("clientuser/login2")) {
            return login(r);
        }
        if (user == null) {
            return unauthorized();
        }
        switch (op) {
            case "clientuser/getuserinfo": {
                State.User u = state.user(user);
                return ok(obj("id", u.id, "username", u.username, "avatar", u.avatar));
            }
            case "community/list": {
                int page = Math.max(1, i(r, "page", 1));
                int size = i(r, "size", 10);
                return ok(list(slice(state.communities, (page - 1) * size, size).stream()
                        .map(c -> obj("id", c.id, "name", c.name)).collect(Collectors.toList())));
            }
            case "news/receive2": {
                int type = i(r, "type", 0);
                List<State.News> all = state.news.stream().filter(n -> n.type == type)
                        .sorted(Comparator.comparingLong((State.News n) -> n.createtime).reversed()).collect(Collectors.toList());
                return ok(list(pageDesc(all, n -> n.createtime, i(r, "count", 10), s(r, "deadline")).stream()
                        .map(n -> newsJson(n, user)).collect(Collectors.toList())));
            }
            case "news/publish": {
                State.News n = new State.News();
                n.id = state.newId("n");
                n.type = i(r, "type", 3);
                n.status = i(r, "status", 1);
                n.communityid = s(r, "communityid");
                n.creator = user;
                n.title = str(s(r, "title"));
                n.content = str(s(r, "content"));
                n.venue = str(s(r, "venue"));
                n.contact = str(s(r, "contact"));
                n.imgIDs = strings(r, "imgIDs");
                n.videoIDs = strings(r, "videoIDs");
                n.createtime = state.now();
                n.lastupdatetime = n.createtime;
                state.news.add(n);
                return ok(n.id);
            }
            case "news/join":
            case "news/contact":
            case "upvote/do":
            case "upvote/cancel":
            case "collection/do":
            case "collection/cancel": {
                State.News n = state.newsItem(s(r, "targetid"));
                if (n == null) {
                    return fail(404, "内容不存在");
                }
                if (op.startsWith("news/")) {
                    toggle(op.equals("news/join") ? n.joins : n.contacts, user, i(r, "action", 1) == 1);
                } else if (op.startsWith("upvote/")) {
                    toggle(n.likes, user, op.equals("upvote/do"));
                } else if (op.equals("collection/do")) {
                    n.collects.putIfAbsent(user, state.now());
                } else {
                    n.collects.remove(user);
                }
                return ok("");
            }
            case "collection/getmycollections": {
                int type = i(r, "type", 0);
                int size = i(r, "size", 20);
                int page = Math.max(1, i(r, "page", 1));
                List<State.News> mine = state.news.stream().filter(n -> n.type == type && n.collects.containsKey(user))
                        .sorted(Comparator.comparingLong((State.News n) -> n.collects.get(user)).reversed()).collect(Collectors.toList());
                return ok(list(slice(mine, (page - 1) * size, size).stream()
                        .map(n -> obj("id", n.id, "title", n.title, "content", n.content, "creator", state.user(n.creator).username,
                                "createtime", n.createtime, "lastupdatetime", n.lastupdatetime)).collect(Collectors.toList())));
            }
            case "comments/receive2": {
                String target = s(r, "targetid");
                List<Object> l = state.comments.stream().filter(c -> c.targetid.equals(target))
                        .sorted(Comparator.comparingLong(c -> c.createtime)).map(this::commentJson).collect(Collectors.toList());
                Map<String, Object> reply = ok(list(l));
                if (l.isEmpty()) {
                    reply.put("errMsg", "暂无评论");
                }
                return reply;
            }
            case "comments/do": {
                State.News n = state.newsItem(s(r, "targetid"));
                if (n == null) {
                    return fail(404, "内容不存在");
                }
                if (str(s(r, "content")).trim().isEmpty()) {
                    return fail(400, "评论内容不能为空");
                }
                State.Comment c = new State.Comment();
                c.id = state.newId("m");
                c.targetid = n.id;
                c.type = i(r, "type", 1);
                c.creator = user;
                c.content = s(r, "content");
                c.replytarget = str(s(r, "replytarget"));
                c.createtime = state.now();
                state.comments.add(c);
                return ok(c.id);
            }
            case "comments/delete": {
                String id = s(r, "id");
                State.Comment c = state.comments.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                if (c == null) {
                    return fail(404, "评论不存在");
                }
                if (!c.creator.equals(user)) {
                    return fail(403, "只能删除自己的评论");
                }
                state.comments.remove(c);
                return ok("");
            }
            case "chat/grouplist": {
                String community = s(r, "communityid");
                String keyword = s(r, "keyword");
                List<State.Group> all = state.groups.stream()
                        .filter(g -> g.communityid.equals(community) && (keyword == null || g.groupname.contains(keyword)))
                        .sorted(Comparator.comparingLong((State.Group g) -> g.createtime).reversed()).collect(Collectors.toList());
                return ok(list(pageDesc(all, g -> g.createtime, i(r, "count", 10), s(r, "deadline")).stream()
                        .map(g -> obj("id", g.id, "groupname", g.groupname, "grouplogo", str(g.grouplogo), "communityid", g.communityid,
                                "creator", g.creator, "createtime", g.createtime)).collect(Collectors.toList())));
            }
            case "chat/groupcreate": {
                String name = str(s(r, "groupname")).trim();
                if (name.isEmpty()) {
                    return fail(400, "群名称不能为空");
                }
                State.Group g = new State.Group();
                g.id = state.newId("g");
                g.communityid = s(r, "communityid");
                g.groupname = name;
                g.grouplogo = str(s(r, "grouplogo"));
                g.creator = user;
                g.createtime = state.now();
                state.groups.add(g);
                return ok(g.id);
            }
            case "chat/groupmsglist": {
                String group = s(r, "groupid");
                List<State.Msg> all = state.messages.stream().filter(m -> m.groupid.equals(group))
                        .sorted(Comparator.comparingLong((State.Msg m) -> m.createtime).reversed()).collect(Collectors.toList());
                List<State.Msg> page = new ArrayList<>(pageDesc(all, m -> m.createtime, i(r, "count", 10), s(r, "deadline")));
                Collections.reverse(page); // oldest first: the board shows the newest at the bottom
                return ok(list(page.stream().map(StubServer::msgJson).collect(Collectors.toList())));
            }
            case "chat/groupmsgsubmit": {
                String group = s(r, "groupid");
                if (state.groups.stream().noneMatch(g -> g.id.equals(group))) {
                    return fail(404, "群不存在");
                }
                State.Msg m = new State.Msg();
                m.id = state.newId("a");
                m.groupid = group;
                m.creator = user;
                m.message = str(s(r, "message"));
                m.createtime = state.now();
                state.messages.add(m);
                return ok(msgJson(m));
            }
            case "customermessage/getmessagelist": {
                long time = l(r, "time", Long.MAX_VALUE);
                List<State.CustomerMsg> mine = state.customerMessages.stream().filter(m -> m.userid.equals(user) && m.createtime <= time)
                        .sorted(Comparator.comparingLong((State.CustomerMsg m) -> m.createtime).reversed()).collect(Collectors.toList());
                return ok(list(slice(mine, i(r, "offset", 0), i(r, "count", 50)).stream()
                        .map(m -> obj("id", m.id, "messagetitle", m.messagetitle, "messagecontent", m.messagecontent, "createtime", m.createtime))
                        .collect(Collectors.toList())));
            }
            case "reservation/getReservableResourceInfo": {
                String community = s(r, "communityid");
                int type = i(r, "type", 0);
                return ok(state.resources.stream().filter(x -> x.communityid.equals(community) && x.type == type)
                        .map(x -> obj("id", x.id, "communityid", x.communityid, "type", x.type, "name", x.name, "description", x.description,
                                "capacity", x.capacity, "price", x.price, "totalcount", x.totalcount, "freecount", x.freecount))
                        .collect(Collectors.toList()));
            }
            case "reservation/getReservableResourceState": {
                String id = s(r, "resourceid");
                long start = l(r, "start", 0);
                long end = l(r, "end", 0);
                return ok(state.bookings.stream().filter(b -> b.resourceid.equals(id) && b.startdatetime < end && b.finishdatetime > start)
                        .sorted(Comparator.comparingLong(b -> b.startdatetime))
                        .map(b -> obj("id", b.id, "resourceid", b.resourceid, "startdatetime", b.startdatetime, "finishdatetime", b.finishdatetime))
                        .collect(Collectors.toList()));
            }
            case "reservation/reserveResource":
                return reserve(user, s(r, "resourceid"), l(r, "start", 0), l(r, "end", 0));
            case "reservation/getDynamicprice": {
                String id = s(r, "resourceid");
                return ok(list(state.prices.stream().filter(p -> p.resourceid.equals(id))
                        .map(p -> obj("looptype", p.looptype, "price", p.price, "month", p.month, "day", p.day)).collect(Collectors.toList())));
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ endpoints with more steps

    private Object login(JsonObject r) {
        String account = s(r, "account");
        State.User u = state.users.stream().filter(x -> x.username.equals(account) || x.email.equals(account)).findFirst().orElse(null);
        if (u == null || !u.password.equals(s(r, "password"))) {
            return fail(400, "账号或密码错误");
        }
        String token = State.newToken();
        String ids = State.newToken();
        state.tokens.put(token, u.id);
        state.idsTokens.put(ids, u.id);
        return ok(obj("manageApiToken", obj("token", token, "refreshtoken", State.newToken()),
                "IDSystemToken", obj("access_token", ids, "refresh_token", State.newToken())));
    }

    private Object reserve(String user, String resourceId, long start, long end) {
        State.Resource res = state.resources.stream().filter(x -> x.id.equals(resourceId)).findFirst().orElse(null);
        if (res == null) {
            return fail(404, "资源不存在");
        }
        if (end <= start) {
            return fail(400, "预约时间无效");
        }
        if (res.type == 1 && "会议室".equals(res.description)) {
            boolean taken = state.bookings.stream().anyMatch(b -> b.resourceid.equals(res.id) && b.startdatetime < end && b.finishdatetime > start);
            if (taken) {
                return fail(400, "该时段已被预约");
            }
        } else {
            if (res.freecount <= 0) {
                return fail(400, "已无空余位置");
            }
            res.freecount--;
        }
        State.Booking b = new State.Booking();
        b.id = state.newId("b");
        b.resourceid = res.id;
        b.userid = user;
        b.startdatetime = start;
        b.finishdatetime = end;
        state.bookings.add(b);
        return ok(b.id);
    }

    private Object idsys(String op, JsonObject r) {
        if (op.equals("idsys/forgotpass")) {
            String email = s(r, "email");
            boolean known = state.users.stream().anyMatch(u -> u.email.equals(email));
            return known ? obj("success", true, "message", "重置密码邮件已发送至 " + email)
                    : obj("success", false, "message", "该邮箱未注册");
        }
        State.User u = state.user(state.idsTokens.get(s(r, "token")));
        if (u == null) {
            return obj("success", false, "message", "token 无效或已过期");
        }
        switch (op) {
            case "idsys/userinfo":
                return obj("success", true, "message", "", "email", u.email, "username", u.username);
            case "idsys/newtransaction": {
                int amount = i(r, "amount", 0);
                if (amount > u.points) {
                    return obj("success", false, "message", "余额不足，当前余额 " + u.points);
                }
                u.points -= amount;
                State.HistoryRow h = new State.HistoryRow();
                h.userid = u.id;
                h.tradeDateTime = state.now() / 1000;
                h.point = -amount;
                h.memo = str(s(r, "memo"));
                h.targetName = str(s(r, "target"));
                h.type = "POINT_TRANSACTION";
                state.history.add(h);
                return obj("success", true, "message", "交易成功", "data", obj("balance", u.points));
            }
            case "idsys/gettransactiontoken": {
                String token = State.newToken();
                state.payTokens.put(token, u.id);
                return obj("success", true, "message", "", "data", obj("token", token));
            }
            case "idsys/resetpass": {
                String password = s(r, "password");
                if (password == null || password.isEmpty()) {
                    return obj("success", false, "message", "密码不能为空");
                }
                u.password = password;
                return obj("success", true, "message", "密码修改成功");
            }
            case "idsys/gethistory": {
                List<State.HistoryRow> rows = state.history.stream().filter(h -> h.userid.equals(u.id))
                        .sorted(Comparator.comparingLong((State.HistoryRow h) -> h.tradeDateTime).reversed()).collect(Collectors.toList());
                int totalPage = 1;
                if (r.has("start") || r.has("end")) {
                    long start = l(r, "start", 0);
                    long end = l(r, "end", Long.MAX_VALUE);
                    rows = rows.stream().filter(h -> h.tradeDateTime * 1000 >= start && h.tradeDateTime * 1000 <= end).collect(Collectors.toList());
                } else {
                    String type = s(r, "type");
                    if (type != null) {
                        rows = rows.stream().filter(h -> type.equals(h.type)).collect(Collectors.toList());
                    }
                    int page = Math.max(1, i(r, "page", 1));
                    totalPage = (rows.size() + 9) / 10;
                    rows = slice(rows, (page - 1) * 10, 10);
                }
                return obj("success", true, "message", "", "data", obj("totalPage", totalPage, "history", rows.stream()
                        .map(h -> obj("tradeDateTime", h.tradeDateTime, "point", h.point, "memo", h.memo, "targetName", h.targetName, "type", h.type))
                        .collect(Collectors.toList())));
            }
            default:
                return null;
        }
    }

    private Object upload(String op, String user, String contentType, byte[] body) {
        if (!op.equals("oss/uploadattachedImg") && !op.equals("oss/uploadattachedVideo") && !op.equals("oss/uploaduserAvatar")) {
            return null;
        }
        Map<String, byte[]> parts = multipart(contentType, body);
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) {
            return fail(400, "没有上传文件");
        }
        State.FileObj f = new State.FileObj();
        String mime = parts.containsKey("mimetype") ? new String(parts.get("mimetype"), StandardCharsets.UTF_8).trim() : "";
        f.mimetype = mime.isEmpty() ? "image/png" : mime;
        f.bytes = file;
        String id = state.newId("f");
        state.files.put(id, f);
        if (op.equals("oss/uploaduserAvatar")) {
            state.user(user).avatar = id;
        }
        return ok(id);
    }

    private Object wxOrder(Map<String, String> q) {
        String orderNo = q.get("OrderNo");
        if (orderNo == null || orderNo.isEmpty()) {
            return obj("return_code", "FAIL", "return_msg", "缺少订单号");
        }
        State.Order o = order(orderNo, "wxpay", q.get("TotlePrice"), null);
        Map<String, Object> pay = new LinkedHashMap<>();
        // The appid and partnerid are fixed here, and the prepayid is random. With WeChat Pay,
        // appid and partnerid come from the merchant account, and the prepayid is issued by
        // WeChat's unified order.
        pay.put("appid", "wxstub0000000001");
        pay.put("noncestr", State.newToken());
        pay.put("package", "Sign=WXPay");
        pay.put("partnerid", "1900000001");
        pay.put("prepayid", "wx" + State.newToken().substring(0, 20));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signed = pay.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        Map<String, Object> reply = obj("return_code", "SUCCESS", "return_msg", "OK", "OrderNo", o.orderNo);
        reply.putAll(pay);
        // Signed as WeChat Pay's MD5 scheme does, over the keys in ascending order, but with the
        // fixed key stubserver in place of the merchant's API key.
        reply.put("sign", md5(signed + "&key=stubserver").toUpperCase());
        return reply;
    }

    private Object aliOrder(Map<String, String> f) {
        String orderNo = f.get("OrderNo");
        if (orderNo == null || orderNo.isEmpty()) {
            return obj("return_code", "FAIL", "return_msg", "缺少订单号");
        }
        State.Order o = order(orderNo, "alipay", f.get("TotlePrice"), f.get("Param"));
        String biz = "{\"out_trade_no\":\"" + o.orderNo + "\",\"total_amount\":\"" + String.format("%.2f", o.amount / 100.0) + "\",\"subject\":\"积分充值\"}";
        // This order string has no sign_type, timestamp or version, and it is signed with a plain
        // MD5 of itself. Alipay's app-pay order string carries those fields and an RSA or RSA2
        // signature made with the merchant's private key.
        String unsigned = "app_id=" + enc(str(f.get("App"))) + "&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay";
        return obj("return_code", "SUCCESS", "return_msg", "OK", "data", unsigned + "&sign=" + md5(unsigned));
    }

    private State.Order order(String orderNo, String kind, String amount, String param) {
        State.Order o = state.orders.computeIfAbsent(orderNo, k -> new State.Order());
        o.orderNo = orderNo;
        o.kind = kind;
        o.param = param;
        try {
            o.amount = Integer.parseInt(str(amount));
        } catch (NumberFormatException e) {
            o.amount = 0;
        }
        return o;
    }

    private Object payCheck(String orderNo) {
        State.Order o = orderNo == null ? null : state.orders.get(orderNo);
        return o != null && o.paid ? obj("return_code", "SUCCESS", "return_msg", "已支付") : obj("return_code", "FAIL", "return_msg", "未支付");
    }

    // ------------------------------------------------------------------ JSON rows

    private Map<String, Object> newsJson(State.News n, String user) {
        State.User creator = state.user(n.creator);
        long comments = state.comments.stream().filter(c -> c.targetid.equals(n.id)).count();
        return obj("id", n.id, "type", n.type, "communityid", n.communityid, "creator", n.creator,
                "creatorName", creator == null ? "" : creator.username, "publisherAvatar", creator == null ? "" : str(creator.avatar),
                "createtime", n.createtime, "lastupdatetime", n.lastupdatetime, "title", n.title, "content", n.content,
                "venue", str(n.venue), "contact", str(n.contact), "imgIDs", n.imgIDs, "videoIDs", n.videoIDs,
                "commentCount", comments, "likeCount", n.likes.size(), "joinCount", n.joins.size(),
                "isCollect", n.collects.containsKey(user), "isLike", n.likes.contains(user),
                "isJoined", n.joins.contains(user), "isContacted", n.contacts.contains(user));
    }

    private Object commentJson(State.Comment c) {
        State.User creator = state.user(c.creator);
        State.User target = state.user(c.replytarget);
        return obj("id", c.id, "targetid", c.targetid, "type", c.type, "creator", c.creator,
                "creatorName", creator == null ? "" : creator.username, "content", c.content,
                "replytarget", str(c.replytarget), "replytargetName", target == null ? "" : target.username, "createtime", c.createtime);
    }

    private static Map<String, Object> msgJson(State.Msg m) {
        return obj("id", m.id, "groupid", m.groupid, "message", m.message, "creator", m.creator, "createtime", m.createtime, "isdeleted", m.isdeleted);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * One page of a newest-first list: no cursor = the newest |count|; count > 0 = the |count| next older than the
     * cursor; count < 0 = the |count| next newer than the cursor. The page stays newest first.
     */
    private static <T> List<T> pageDesc(List<T> desc, ToLongFunction<T> time, int count, String cursor) {
        int n = Math.abs(count);
        Long c = null;
        try {
            c = cursor == null || cursor.isEmpty() ? null : Long.parseLong(cursor.trim());
        } catch (NumberFormatException e) {
            // not a time: treated as no cursor
        }
        if (c == null) {
            return slice(desc, 0, n);
        }
        long at = c;
        if (count > 0) {
            return slice(desc.stream().filter(x -> time.applyAsLong(x) < at).collect(Collectors.toList()), 0, n);
        }
        List<T> newer = desc.stream().filter(x -> time.applyAsLong(x) > at).collect(Collectors.toList());
        return slice(newer, newer.size() - n, n);
    }

    private static <T> List<T> slice(List<T> l, int from, int size) {
        int a = Math.max(0, from);
        int b = Math.min(l.size(), from + Math.max(0, size));
        return a >= b ? new ArrayList<>() : new ArrayList<>(l.subList(a, b));
    }

    private static void toggle(List<String> set, String user, boolean on) {
        if (on && !set.contains(user)) {
            set.add(user);
        } else if (!on) {
            set.remove(user);
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("code", 200, "errMsg", "", "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return obj("code", code, "errMsg", msg);
    }

    private static Map<String, Object> unauthorized() {
        return fail(401, "未登录或登录已过期");
    }

    private static Map<String, Object> list(List<?> l) {
        return obj("list", l);
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static String s(JsonObject r, String k) {
        JsonElement e = r.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int i(JsonObject r, String k, int def) {
        JsonElement e = r.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static long l(JsonObject r, String k, long def) {
        JsonElement e = r.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static List<String> strings(JsonObject r, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = r.get(k);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : (JsonArray) e) {
                out.add(x.getAsString());
            }
        }
        return out;
    }

    /** Query string or application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** multipart/form-data body -> part name -> part bytes (binary-safe). */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no leading CRLF: search from a virtual CRLF before the body
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        int delimLen = delim.length - 2;
        while (pos >= 0) {
            int start = pos + delimLen;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = PART_NAME.matcher(head);
            if (nm.find()) {
                parts.put(nm.group(1), Arrays.copyOfRange(body, headEnd + blank.length, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = Math.max(0, from); k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[k + j] != pattern[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
