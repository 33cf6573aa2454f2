// Stand-in for the app's server (no real server can be had): a small in-memory HTTP server on this machine
// that answers every path app/api posts to from the request and its own state,
// seeded from stubs/data/seed.json, and serves stubs/data/media plus uploads under /media/<name>.
// Face merging is not rebuilt: a finished task points at the template video, a merged picture at the
// uploaded frame. No HTTP path grants coins or VIP; only a test's call of markPaid does.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    /** A JSON object / request's params, with typed reads. */
    static final class Row extends LinkedHashMap<String, Object> {
        int n(String k) {
            Object o = get(k);
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        }

        String s(String k) {
            Object o = get(k);
            return o == null ? "" : o.toString();
        }

        Row with(Object... kv) {
            for (int j = 0; j < kv.length; j += 2) put((String) kv[j], kv[j + 1]);
            return this;
        }
    }

    /** A refusal: rs 0 with eid and msg. */
    static final class Err extends RuntimeException {
        final String eid;

        Err(String eid, String msg) {
            super(msg);
            this.eid = eid;
        }
    }

    private final HttpServer http;
    private final File dir;
    private final Row price, pay, wx;
    private final List<Row> cats = new ArrayList<>(), videos = new ArrayList<>(), users = new ArrayList<>(),
            avatars = new ArrayList<>(), favs = new ArrayList<>(), orders = new ArrayList<>(),
            pics = new ArrayList<>(), questions = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Random random = new Random();
    private int next = 1;

    private StubServer(int port) throws IOException {
        dir = dataDir();
        Row seed = of(Json.read(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), UTF_8)));
        price = of(seed.get("user"));
        pay = of(seed.get("pay"));
        wx = of(seed.get("wx"));
        for (Object o : (List<?>) seed.get("cats")) {
            Row c = of(o);
            cats.add(row("id", c.n("id"), "name", c.s("name")));
            for (Object v : (List<?>) c.get("videos")) videos.add(of(v).with("id", videos.size() + 1, "cid", c.n("id")));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base());
    }

    /** Base of the API and media URLs, e.g. http://127.0.0.1:8080/ */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Test-only billing: marks uid paid and credits coins and (when vip) a year of VIP. */
    public synchronized void markPaid(int uid, int coins, boolean vip) {
        Row u = find(users, -1, uid);
        if (u == null) throw new IllegalArgumentException("no user " + uid);
        u.with("paid", 1, "coin", u.n("coin") + coins);
        if (vip) u.with("vip", 1, "vip_day", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 86400000)));
    }

    /** Id of the account, or -1. */
    public synchronized int uid(String account) {
        Row u = account(account);
        return u == null ? -1 : u.n("id");
    }

    /** Coins of uid, or -1 when there is no such user. */
    public synchronized int coins(int uid) {
        Row u = find(users, -1, uid);
        return u == null ? -1 : u.n("coin");
    }

    /** Video ids that uid has as favorites. */
    public synchronized List<Integer> favorites(int uid) {
        List<Integer> r = new ArrayList<>();
        for (Row f : mine(favs, uid, false)) r.add(f.n("fid"));
        return r;
    }

    /** Copies of uid's orders (id, process_id, coin, avt_id, vdo_id, state, ...), oldest first. */
    public synchronized List<Map<String, Object>> orders(int uid) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Row o : mine(orders, uid, false)) r.add(new LinkedHashMap<>(o));
        return r;
    }

    private static File dataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) return new File(prop);
        File f = new File("stubs/data");
        if (f.isDirectory()) return f;
        try { // run from elsewhere: target/classes -> ../../stubs/data
            return new File(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "../../stubs/data");
        } catch (Exception e) {
            return f;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1), type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("media/")) {
            out = media(path.substring(6));
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
                    : path.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        } else {
            Row p = new Row();
            Map<String, byte[]> files = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(x.getRequestBody());
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct, p, files);
            else form(new String(body, UTF_8), p);
            boolean page = path.matches("pay/(wx|ali)_h5");
            if (page) type = "text/html; charset=utf-8";
            out = (page ? payPage(path, p) : reply(path, p, files)).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
    }

    private byte[] media(String name) throws IOException {
        synchronized (this) {
            if (uploads.containsKey(name)) return uploads.get(name);
        }
        File f = new File(dir, "media/" + name);
        return name.matches("\\w[\\w.-]*") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private synchronized String reply(String path, Row p, Map<String, byte[]> files) {
        Row r = row("rs", 1);
        try {
            Object data = api(path, p, files);
            if (data != null) r.put("data", data);
        } catch (Err e) {
            r = row("rs", 0, "eid", e.eid, "msg", e.getMessage());
        } catch (RuntimeException e) { // missing or malformed params
            r = row("rs", 0, "eid", "arg", "msg", "参数错误");
        }
        return Json.write(r);
    }

    private Object api(String path, Row p, Map<String, byte[]> files) {
        if (path.equals("u/info") && p.s("uid").isEmpty()) return null; // logged out: no user to report
        Row u = path.matches("u/(wx_)?login|vd/(cats|list|info)") ? null : user(p);
        List<Object> out = new ArrayList<>();
        switch (path) {
            case "u/login": {
                String acc = p.s("account"), pwd = p.s("pwd");
                if (acc.isEmpty() || pwd.isEmpty()) throw new Err("arg", "请输入账号和密码");
                u = account(acc);
                if (u == null) u = newUser(acc, pwd);
                else if (!pwd.equals(u.get("pwd"))) throw new Err("pwd", "密码错误");
                return userJson(u);
            }
            case "u/wx_login": {
                if (p.s("code").isEmpty()) throw new Err("arg", "微信授权失败");
                u = account("wx_" + p.s("code"));
                return userJson(u == null ? newUser("wx_" + p.s("code"), null) : u);
            }
            case "u/info":
                return userJson(u);
            case "u/logout":
                return null;
            case "u/del": {
                users.remove(u);
                for (List<Row> l : Arrays.asList(avatars, favs, orders, pics, questions)) l.removeAll(mine(l, u.n("id"), false));
                return null;
            }
            case "vd/cats":
                return cats;
            case "vd/list": {
                List<Row> l = new ArrayList<>();
                for (Row v : videos) if (p.n("cid") == -1 || v.n("cid") == p.n("cid")) l.add(v);
                for (Row v : page(l, p)) out.add(video(v));
                return out;
            }
            case "vd/info": {
                int uid = p.s("uid").matches("\\d+") ? p.n("uid") : 0;
                return video(video(p.n("id"))).with("fav", fav(uid, p.n("id"), -1) == null ? 0 : 1);
            }
            case "u/head": {
                int id = next++;
                String url = upload("h" + id, p, files);
                avatars.add(row("id", id, "uid", u.n("id"), "avatar", url, "sex", 0, "ctime", now()));
                return row("id", id, "avatar", url, "sex", 0);
            }
            case "u/avts":
                return mine(avatars, u.n("id"), false);
            case "u/dhd": {
                Row a = own(avatars, u, p.n("id"));
                avatars.remove(a);
                uploads.remove(a.s("avatar").substring(a.s("avatar").lastIndexOf('/') + 1));
                return null;
            }
            case "u/adf": {
                int vid = video(p.n("fidx")).n("id");
                if (fav(u.n("id"), vid, p.n("tx")) == null) favs.add(row("id", next++, "uid", u.n("id"), "fid", vid, "type", p.n("tx")));
                return null;
            }
            case "u/dfav": {
                Row f = fav(u.n("id"), p.n("id"), p.n("type"));
                if (f == null) throw new Err("id", "记录不存在");
                favs.remove(f);
                return null;
            }
            case "u/fav": {
                List<Row> l = new ArrayList<>();
                for (Row f : mine(favs, u.n("id"), true)) if (f.n("type") == p.n("type")) l.add(f);
                for (Row f : page(l, p)) out.add(of(f).with("video", video(video(f.n("fid")))));
                return out;
            }
            case "vd/merge": {
                Row v = video(p.n("vid"));
                own(avatars, u, p.n("avatar_id"));
                int cost = vip(u) ? 0 : Math.round(v.n("coin") * Float.parseFloat(price.s("price_ratio")));
                if (u.n("coin") < cost) throw new Err("coin", "金币不足");
                u.put("coin", u.n("coin") - cost);
                int id = next++;
                String pid = "P" + id + "T" + now();
                orders.add(row("id", id, "uid", u.n("id"), "process_id", pid, "coin", cost, "avt_id", p.n("avatar_id"),
                        "vdo_id", v.n("id"), "state", 0, "ctime", now()));
                return row("pid", pid);
            }
            case "vd/res": {
                Row o = null;
                for (Row r : mine(orders, u.n("id"), false)) if (r.s("process_id").equals(p.s("pid"))) o = r;
                if (o == null) throw new Err("pid", "任务不存在");
                o.put("state", Math.min(2, o.n("state") + 1)); // each poll advances the task
                Row r = row("state", o.n("state"));
                if (o.n("state") == 2) {
                    Row v = video(video(o.n("vdo_id")));
                    r.put("info", row("uid", o.n("uid"), "process_id", o.s("process_id"), "avt_id", o.n("avt_id"),
                            "vdo_id", o.n("vdo_id"), "ctime", o.n("ctime"), "oss_url", v.s("url"), "cover", v.s("cover")));
                }
                return r;
            }
            case "u/os": {
                for (Row o : page(mine(orders, u.n("id"), true), p)) {
                    Row v = video(video(o.n("vdo_id")));
                    out.add(of(o).with("url", o.n("state") == 2 ? v.s("url") : "", "video", v));
                }
                return out;
            }
            case "u/osd":
                orders.remove(own(orders, u, p.n("id")));
                return null;
            case "pic/merge": {
                own(avatars, u, p.n("avt_id"));
                int cost = vip(u) ? 0 : price.n("pic_coin");
                if (!vip(u) && (u.n("coin") < price.n("min_coin") || u.n("coin") < cost)) throw new Err("coin", "金币不足");
                int id = next++;
                String url = upload("p" + id, p, files);
                u.put("coin", u.n("coin") - cost);
                pics.add(row("id", id, "uid", u.n("id"), "ident", "F" + id + "T" + now(), "coin", cost,
                        "avt_id", p.n("avt_id"), "oss_url", url, "state", 2));
                return row("url", url);
            }
            case "pic/list":
                return page(mine(pics, u.n("id"), true), p);
            case "u/psd": {
                Row pic = own(pics, u, p.n("id"));
                pics.remove(pic);
                uploads.remove(pic.s("oss_url").substring(pic.s("oss_url").lastIndexOf('/') + 1));
                return null;
            }
            case "u/q":
                if (p.s("txt").trim().isEmpty()) throw new Err("txt", "请输入内容");
                questions.add(row("id", next++, "state", 0, "ctime", now(), "uid", u.n("id"), "type", 0, "answer", "", "txt", p.s("txt")));
                return null;
            case "u/ql":
                return mine(questions, u.n("id"), false);
            case "pay/info": {
                Row r = new Row();
                for (String k : new String[]{"cfg", "buys", "zs", "tips", "sec_coin"}) r.put(k, pay.get(k));
                return r.with("pic_coin", price.s("pic_coin"), "coin", u.n("coin"), "vip", u.s("vip_day"), "tj", pay.n("tj"));
            }
            case "pay/wx_app": {
                if (!of(pay.get("cfg")).containsKey(p.s("money"))) throw new Err("money", "金额错误");
                String ts = String.valueOf(now());
                Map<String, Object> r = new TreeMap<>();
                r.put("appid", wx.s("appid"));
                r.put("partnerid", wx.s("partnerid"));
                r.put("prepayid", "wx" + ts + "u" + u.n("id") + "m" + p.n("money") + "t" + p.n("type"));
                r.put("package", "Sign=WXPay");
                r.put("noncestr", Long.toHexString(random.nextLong()));
                r.put("timestamp", ts);
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> e : r.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
                r.put("sign", md5(sb + "key=" + wx.s("key")).toUpperCase());
                r.put("signType", "MD5");
                return r;
            }
            case "pay/rs": // unpaid is a refusal, as PayApi.getPayResult reads only success
                if (u.n("paid") != 1) throw new Err("unpaid", "订单未支付");
                return row("paid", 1);
            default:
                throw new Err("path", "未知接口");
        }
    }

    private synchronized String payPage(String path, Row p) {
        String name = path.equals("pay/wx_h5") ? "微信支付" : "支付宝支付";
        Row u = p.s("uid").matches("\\d+") ? find(users, -1, p.n("uid")) : null;
        String state = u == null ? "用户不存在" : u.n("paid") == 1 ? "已支付" : "未支付";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>" + name
                + "</h3><p>用户：" + esc(p.s("uid")) + "</p><p>金额：" + esc(p.s("money")) + " 元，类型：" + esc(p.s("type"))
                + "</p><p>状态：" + state + "</p></body></html>";
    }

    private Row newUser(String account, String pwd) {
        Row u = row("id", next++, "account", account, "pwd", pwd, "nickname", account, "coin", 0, "vip", 0, "vip_day", "", "paid", 0);
        users.add(u);
        return u;
    }

    private Row userJson(Row u) {
        Row r = of(u);
        r.remove("pwd");
        r.remove("paid");
        r.putAll(price);
        return r;
    }

    private Row user(Row p) {
        Row u = p.s("uid").matches("\\d+") ? find(users, -1, p.n("uid")) : null;
        if (u == null) throw new Err("uid", "用户不存在");
        return u;
    }

    private Row account(String account) {
        for (Row u : users) if (u.s("account").equals(account)) return u;
        return null;
    }

    private static boolean vip(Row u) {
        return u.n("vip") == 1;
    }

    private Row video(int id) {
        Row v = find(videos, -1, id);
        if (v == null) throw new Err("vid", "视频不存在");
        return v;
    }

    private Row video(Row v) {
        return row("id", v.n("id"), "vno", String.format("V%04d", v.n("id")), "cover", base() + "media/" + v.s("cover"),
                "title", v.s("title"), "sec", v.n("sec"), "state", 1, "url", base() + "media/" + v.s("video"), "coin", v.n("coin"));
    }

    /** The favorite of uid for video fid, of type (-1 = any type), or null. */
    private Row fav(int uid, int fid, int type) {
        for (Row f : mine(favs, uid, false)) if (f.n("fid") == fid && (type == -1 || f.n("type") == type)) return f;
        return null;
    }

    private Row own(List<Row> l, Row u, int id) {
        Row r = find(l, u.n("id"), id);
        if (r == null) throw new Err("id", "记录不存在");
        return r;
    }

    private String upload(String name, Row p, Map<String, byte[]> files) {
        if (!files.containsKey("file")) throw new Err("file", "请选择图片");
        Matcher m = Pattern.compile("\\.\\w+$").matcher(p.s("file.name"));
        name += m.find() ? m.group().toLowerCase() : ".jpg";
        uploads.put(name, files.get("file"));
        return base() + "media/" + name;
    }

    private static Row find(List<Row> l, int uid, int id) {
        for (Row r : l) if (r.n("id") == id && (uid == -1 || r.n("uid") == uid)) return r;
        return null;
    }

    private static List<Row> mine(List<Row> l, int uid, boolean newestFirst) {
        List<Row> r = new ArrayList<>();
        for (Row x : l) if (x.n("uid") == uid) r.add(x);
        if (newestFirst) Collections.reverse(r);
        return r;
    }

    /** 10 a page, pages from 1; out of range gives an empty list. */
    private static List<Row> page(List<Row> l, Row p) {
        int from = (p.n("page") - 1) * 10;
        return from < 0 || from >= l.size() ? new ArrayList<Row>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + 10)));
    }

    private static Row row(Object... kv) {
        return new Row().with(kv);
    }

    @SuppressWarnings("unchecked")
    private static Row of(Object map) {
        Row r = new Row();
        r.putAll((Map<String, ?>) map);
        return r;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void form(String s, Row p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to p, file parts to files (their file name to p as name + ".name"). */
    private static void multipart(byte[] b, String ct, Row p, Map<String, byte[]> files) {
        byte[] sep = ("--" + ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(ISO_8859_1);
        for (int i = indexOf(b, sep, 0), next; i >= 0; i = next) {
            int s = i + sep.length, h = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), s);
            next = indexOf(b, sep, s);
            if (next < 0 || h < 0 || h > next) break;
            String head = new String(b, s, h - s, UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = Arrays.copyOfRange(b, h + 4, next - 2); // less the CRLF before the boundary
            if (name == null) continue;
            if (file == null) p.put(name, new String(data, UTF_8));
            else {
                files.put(name, data);
                p.put(name + ".name", file);
            }
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] t, int from) {
        outer:
        for (int i = from; i <= b.length - t.length; i++) {
            for (int j = 0; j < t.length; j++) if (b[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }
}
