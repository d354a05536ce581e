// Stand-in for the battery-lease REST server, which can't be had: it serves every call the app
// makes, with all state in memory (seeded from stubs/server/seed.json, lost when the JVM exits).
package stubserver;

import cn.privitra.batterylease.app.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server answers every request with HTTP 200 and a JSON Result {code, msg, data, count}:
 * code 200 on success, 500 with a Chinese msg when refused, 404 for an unknown path. Requests
 * are handled one at a time under the instance's lock; tests reading the public state from
 * another thread should synchronize on the instance too.
 */
public class LeaseServer {

    /** Field names match the app's ClientUser bean. */
    public static class User {
        public int id;
        public String username;
        public String mobile;
        public String cardno;
        public int status;          // 1 registered, 2 deposit paid, 3 verified, 5 refund requested
        public double deposit;
        public double balance;
        public Double surcharge;    // late fee owed, null when none
        public int order;           // id of the rental the late fee is for, 0 when none
    }

    /** Field names match the app's Order bean; the transient fields stay on the server. */
    public static class Order {
        public int id;
        public String sn;
        public int type;            // 1 rental, 2 recharge, 3 deposit, 4 deposit refund, 6 late fee
        public int status;          // 1 unpaid, 2 paid (rental running), 3 rental finished
        public double price;
        public int siteStart;
        public int siteEnd;
        public String siteStartName;
        public String siteEndName;
        public long startTime;
        public long endTime;
        public long time;
        public transient int user;
        public transient String mcode;
        public transient String prepayId;
    }

    public static class Device {
        public String mcode;
        public int depotId;
        public int siteId;
        public boolean taken;
    }

    public static class Site {
        public int id;
        public String name;
    }

    public static class Crash {
        public int id;
        public String content;
    }

    public static class Settings {
        public double price;        // rental price
        public double deposit;      // deposit amount
    }

    private static class Seed {
        Settings settings;
        List<Site> sites;
        List<Device> devices;
    }

    private static class Result {
        final int code;
        final String msg;
        final Object data;
        final Integer count;

        Result(int code, String msg, Object data, Integer count) {
            this.code = code;
            this.msg = msg;
            this.data = data;
            this.count = count;
        }
    }

    /** Thrown by a handler to refuse a request with a message for the app to show. */
    private static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private static void refuseIf(boolean refused, String msg) {
        if (refused) {
            throw new Refusal(msg);
        }
    }

    private interface Action {
        Result run(List<String> args, HttpExchange ex, byte[] body);
    }

    /** pattern: path segments, "*" standing for one argument segment. */
    private record Route(String method, String[] pattern, Action action) {
    }

    private record Part(String name, byte[] bytes) {
    }

    private static final Path SEED = Path.of("stubs", "server", "seed.json");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static LeaseServer running;

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();     // by sn
    public final Map<Integer, byte[]> files = new LinkedHashMap<>();
    public final List<Crash> crashes = new ArrayList<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();   // by mcode
    public final Map<Integer, Site> sites = new LinkedHashMap<>();
    public Settings settings;

    private final Map<String, String> codes = new HashMap<>();
    private int nextUser, nextOrder, nextFile, nextCrash;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String basePath = URI.create(Constants.BASE_URL).getPath();
    private final List<Route> routes = List.of(
            route("POST clientuser/code/*", (a, ex, b) -> sendCode(a.get(0))),
            route("POST clientuser/login/*/*/*", (a, ex, b) -> login(a.get(0), a.get(1))),
            route("POST clientuser/info/*", (a, ex, b) -> ok(userOf(a.get(0)))),
            route("POST clientuser/mortgage/*/*", (a, ex, b) -> mortgage(a.get(0), a.get(1))),
            route("POST clientuser/authen/*/*/*/*/*", (a, ex, b) -> authen(a)),
            route("POST file/upload", (a, ex, b) -> upload(ex, b)),
            route("GET device/devices/*/*/*/*", (a, ex, b) -> devices(a)),
            route("GET device/minfo/*", (a, ex, b) -> ok(deviceView(deviceOf(a.get(0))))),
            route("GET site/sites", (a, ex, b) -> sitesWithToken(ex.getRequestHeaders().getFirst("token"))),
            route("GET site/sites/0", (a, ex, b) -> sitesNamed("")),
            route("GET site/*", (a, ex, b) -> sitesNamed(a.get(0))),
            route("POST clientCrash/add", (a, ex, b) -> addCrash(b)),
            route("POST order/createOrder/*/*", (a, ex, b) -> createRental(a.get(0), a.get(1))),
            route("POST order/createRechargeOrder/*/*", (a, ex, b) -> createRecharge(a.get(0), a.get(1))),
            route("POST order/createDepositOrder/*", (a, ex, b) -> createDeposit(a.get(0))),
            route("POST order/createSurchargeOrder/*", (a, ex, b) -> createSurcharge(a.get(0))),
            route("POST order/preRefund/*", (a, ex, b) -> preRefund(a.get(0))),
            route("POST order/prePay/*", (a, ex, b) -> prePay(a.get(0))),
            route("POST order/sitePay/*", (a, ex, b) -> sitePay(a.get(0))),
            route("POST order/yuePay/*", (a, ex, b) -> yuePay(a.get(0))),
            route("POST order/payFinish/*", (a, ex, b) -> payFinish(a.get(0))),
            route("POST order/payCancel/*", (a, ex, b) -> payCancel(a.get(0))),
            route("POST order/orders/*/*", (a, ex, b) -> listOrders(a.get(0), a.get(1))));

    private LeaseServer() {
        loadSeed();
    }

    /** Starts the server on Constants.BASE_URL's host and port, once per JVM. */
    public static synchronized LeaseServer start() {
        if (running != null) {
            return running;
        }
        LeaseServer server = new LeaseServer();
        URI base = URI.create(Constants.BASE_URL);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "lease-server");
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", server::handle);
            http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = server;
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("LeaseServer listening on " + Constants.BASE_URL);
        Thread.currentThread().join();
    }

    /** Reloads the seed and forgets all users, orders, codes, files and crash records. */
    public synchronized void reset() {
        users.clear();
        orders.clear();
        files.clear();
        crashes.clear();
        codes.clear();
        nextUser = nextOrder = nextFile = nextCrash = 0;
        loadSeed();
    }

    /** The last code sent to mobile (what the SMS would have said), or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /**
     * Ends a running rental at a station: status 3, return site and time, device free at that
     * site. A rental longer than a day owes 5 per started day after the first, as the app's
     * OrdersAdapter shows it; the fee becomes the user's surcharge for this order.
     */
    public synchronized Order endRental(String sn, int siteId, long endTime) {
        Order o = orders.get(sn);
        Site site = sites.get(siteId);
        if (o == null || site == null) {
            throw new IllegalArgumentException("unknown order " + sn + " or site " + siteId);
        }
        if (o.type != 1 || o.status != 2) {
            throw new IllegalStateException("order " + sn + " is not a running rental");
        }
        o.status = 3;
        o.siteEnd = site.id;
        o.siteEndName = site.name;
        o.endTime = endTime;
        Device d = devices.get(o.mcode);
        d.taken = false;
        d.siteId = site.id;
        long minutes = (endTime - o.startTime) / 60000;
        long days = minutes <= 1440 ? 0 : minutes % 1440 == 0 ? minutes / 1440 - 1 : minutes / 1440;
        if (days > 0) {
            User u = users.get(o.user);
            u.surcharge = 5.0 * days;
            u.order = o.id;
        }
        return o;
    }

    // ---- users ----

    private Result sendCode(String mobile) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("[SMS] " + mobile + " 验证码: " + code);
        return new Result(200, "验证码已发送", null, null);
    }

    private Result login(String mobile, String code) {
        refuseIf(!code.equals(codes.get(mobile)), "验证码错误");
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return ok(u);
            }
        }
        User u = new User();
        u.id = ++nextUser;
        u.mobile = mobile;
        u.status = 1;
        users.put(u.id, u);
        return ok(u);
    }

    private Result mortgage(String id, String deposit) {
        User u = userOf(id);
        double amount = Double.parseDouble(deposit);
        refuseIf(!(amount > 0), "押金金额错误");
        depositPaid(u, amount);
        return ok(u);
    }

    private Result authen(List<String> a) {
        User u = userOf(a.get(0));
        refuseIf(a.get(1).isBlank() || a.get(2).isBlank(), "请填写姓名和身份证号");
        refuseIf(!isFile(a.get(3)) || !isFile(a.get(4)), "身份证照片不存在，请重新上传");
        u.username = a.get(1);
        u.cardno = a.get(2);
        if (u.deposit > 0) {
            u.status = 3;
        }
        return ok(u);
    }

    private boolean isFile(String id) {
        return id.matches("\\d{1,9}") && files.containsKey(Integer.parseInt(id));
    }

    /** A paid deposit: verified (3) when the identity is on file already, else deposit paid (2). */
    private static void depositPaid(User u, double amount) {
        u.deposit = amount;
        u.status = u.cardno != null && !u.cardno.isEmpty() ? 3 : 2;
    }

    private User userOf(String id) {
        User u = users.get(Integer.parseInt(id));
        refuseIf(u == null, "用户不存在");
        return u;
    }

    // ---- files, devices, sites, crashes ----

    private Result upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Integer id = null;
        for (Part p : multipart(type == null ? "" : type, body)) {
            if (p.name().equals("files") || p.name().equals("file")) {
                id = ++nextFile;
                files.put(id, p.bytes());
            }
        }
        refuseIf(id == null, "请选择要上传的文件");
        return ok(id);
    }

    /** Splits a multipart/form-data body into its parts; works on bytes, so binary files survive. */
    private static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher m = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !m.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        byte[] data = new byte[body.length + 2];    // a leading CRLF makes every delimiter alike
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;                              // closing delimiter
            }
            int headersEnd = indexOf(data, blankLine, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.add(new Part(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Result devices(List<String> a) {
        int depotId = Integer.parseInt(a.get(0));
        int siteId = Integer.parseInt(a.get(1));
        int now = Integer.parseInt(a.get(2));
        int size = Integer.parseInt(a.get(3));
        refuseIf(now < 1 || size < 1, "分页参数错误");
        List<Device> matching = new ArrayList<>();
        for (Device d : devices.values()) {
            if ((depotId == -1 || d.depotId == depotId) && (siteId == -1 || d.siteId == siteId)) {
                matching.add(d);
            }
        }
        List<Object> page = new ArrayList<>();
        long from = (long) (now - 1) * size;
        for (long i = from; i < Math.min(from + size, matching.size()); i++) {
            page.add(deviceView(matching.get((int) i)));
        }
        return new Result(200, "成功", page, matching.size());
    }

    private Device deviceOf(String mcode) {
        Device d = devices.get(mcode);
        refuseIf(d == null, "设备不存在");
        return d;
    }

    /** A device as the app's Device bean sees it. */
    private Map<String, Object> deviceView(Device d) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("mcode", d.mcode);
        view.put("siteName", sites.get(d.siteId).name);
        return view;
    }

    private Result sitesWithToken(String token) {
        refuseIf(token == null || token.isBlank(), "请先登录");
        return sitesNamed("");
    }

    private Result sitesNamed(String name) {
        List<Site> found = new ArrayList<>();
        for (Site s : sites.values()) {
            if (s.name.contains(name)) {
                found.add(s);
            }
        }
        return list(found);
    }

    private Result addCrash(byte[] body) {
        Crash c;
        try {
            c = gson.fromJson(new String(body, StandardCharsets.UTF_8), Crash.class);
        } catch (JsonParseException e) {
            c = null;
        }
        refuseIf(c == null, "日志内容格式错误");
        c.id = ++nextCrash;
        crashes.add(c);
        return ok(c);
    }

    // ---- orders ----

    private Order newOrder(User u, int type, double price) {
        Order o = new Order();
        o.id = ++nextOrder;
        o.time = System.currentTimeMillis();
        o.sn = "BL" + o.time + String.format("%04d", o.id);
        o.type = type;
        o.status = 1;
        o.price = price;
        o.user = u.id;
        orders.put(o.sn, o);
        return o;
    }

    private Result createRental(String userId, String mcode) {
        User u = userOf(userId);
        refuseIf(u.status != 3, "请先缴纳押金并完成认证");
        Device d = deviceOf(mcode);
        refuseIf(d.taken, "该设备已被租用");
        Order o = newOrder(u, 1, settings.price);
        o.mcode = d.mcode;
        o.siteStart = d.siteId;
        o.siteStartName = sites.get(d.siteId).name;
        o.startTime = o.time;
        d.taken = true;
        return ok(o);
    }

    private Result createRecharge(String userId, String fee) {
        User u = userOf(userId);
        double amount;
        try {
            amount = Double.parseDouble(fee);
        } catch (NumberFormatException e) {
            amount = Double.NaN;
        }
        refuseIf(!(amount > 0) || Double.isInfinite(amount), "充值金额错误");
        return ok(newOrder(u, 2, amount));
    }

    private Result createDeposit(String userId) {
        User u = userOf(userId);
        refuseIf(u.deposit > 0, "押金已缴纳");
        return ok(newOrder(u, 3, settings.deposit));
    }

    private Result createSurcharge(String userId) {
        User u = userOf(userId);
        refuseIf(u.surcharge == null || u.surcharge <= 0, "没有需要支付的滞纳金");
        return ok(newOrder(u, 6, u.surcharge));
    }

    private Result preRefund(String userId) {
        User u = userOf(userId);
        for (Order o : orders.values()) {
            refuseIf(o.user == u.id && o.type == 1 && o.status == 2, "您有未完成的订单,请归还电池后退押金!");
        }
        refuseIf(u.surcharge != null && u.surcharge > 0, "请先支付滞纳金");
        refuseIf(u.deposit <= 0, "未缴纳押金");
        Order o = newOrder(u, 4, u.deposit);
        u.status = 5;
        return ok(o);
    }

    private Result prePay(String sn) {
        Order o = unpaidOrder(sn);
        o.prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("prepay_id", o.prepayId);
        return ok(view);
    }

    private Result sitePay(String sn) {
        Order o = unpaidOrder(sn);
        refuseIf(o.type != 1, "该订单不是租用订单");
        o.status = 2;
        return ok(o);
    }

    private Result yuePay(String sn) {
        Order o = unpaidOrder(sn);
        refuseIf(o.type != 1, "该订单不是租用订单");
        User u = users.get(o.user);
        double surcharge = u.surcharge == null ? 0 : u.surcharge;
        refuseIf(u.balance < o.price + surcharge, "余额不足");
        u.balance -= o.price + surcharge;
        u.surcharge = null;
        u.order = 0;
        o.status = 2;
        return ok(o);
    }

    private Result payFinish(String sn) {
        Order o = unpaidOrder(sn);
        User u = users.get(o.user);
        switch (o.type) {
            case 2 -> u.balance += o.price;
            case 3 -> depositPaid(u, o.price);
            case 6 -> {
                u.surcharge = null;
                u.order = 0;
            }
            default -> { }
        }
        o.status = 2;
        return ok(o);
    }

    private Result payCancel(String sn) {
        Order o = unpaidOrder(sn);
        orders.remove(o.sn);
        if (o.type == 1) {
            devices.get(o.mcode).taken = false;
        }
        return ok(o);
    }

    private Order unpaidOrder(String sn) {
        Order o = orders.get(sn);
        refuseIf(o == null, "订单不存在");
        refuseIf(o.status != 1, "订单已支付");
        return o;
    }

    private Result listOrders(String order, String userId) {
        User u = userOf(userId);
        int orderId = Integer.parseInt(order);
        List<Order> found = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.user == u.id && (orderId == 0 || o.id == orderId)) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparingInt((Order o) -> o.id).reversed());
        return list(found);
    }

    // ---- plumbing ----

    private static Route route(String spec, Action action) {
        String[] parts = spec.split(" ");
        return new Route(parts[0], parts[1].split("/"), action);
    }

    private static Result ok(Object data) {
        return new Result(200, "成功", data, null);
    }

    private static Result list(List<?> data) {
        return new Result(200, "成功", data, data.size());
    }

    private void loadSeed() {
        Seed seed;
        try {
            seed = gson.fromJson(Files.readString(SEED), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings = seed.settings;
        sites.clear();
        seed.sites.forEach(s -> sites.put(s.id, s));
        devices.clear();
        seed.devices.forEach(d -> devices.put(d.mcode, d));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Result result;
            synchronized (this) {
                try {
                    result = dispatch(ex, body);
                } catch (Refusal e) {
                    result = new Result(500, e.getMessage(), null, null);
                } catch (IllegalArgumentException e) {   // includes NumberFormatException
                    result = new Result(500, "参数错误", null, null);
                } catch (RuntimeException e) {
                    result = new Result(500, "服务器内部错误", null, null);
                }
            }
            byte[] out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Result dispatch(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(basePath)) {
            List<String> segments = new ArrayList<>();
            for (String s : path.substring(basePath.length()).split("/", -1)) {
                segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            for (Route r : routes) {
                if (r.method().equals(ex.getRequestMethod()) && r.pattern().length == segments.size()) {
                    List<String> args = new ArrayList<>();
                    boolean match = true;
                    for (int i = 0; i < segments.size() && match; i++) {
                        if (r.pattern()[i].equals("*")) {
                            args.add(segments.get(i));
                        } else {
                            match = r.pattern()[i].equals(segments.get(i));
                        }
                    }
                    if (match) {
                        return r.action().run(args, ex, body);
                    }
                }
            }
        }
        return new Result(404, "接口不存在", null, null);
    }
}
