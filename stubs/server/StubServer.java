// Stands in for the app's server, which cannot be reached here: the API scripts under
// NetworkCommonData.COMMON_URL, the login page of LoginWebActivity, the notice page of
// NotiWebActivity, the event page named by comm.php, the content files and thumbnails, and the
// version, SSID whitelist and app blacklist documents of com.talsara.safer (assets/config.json).
// Listens on 127.0.0.1 only and answers from state loaded from a data file (stub-data.txt).
// Alone: java stubs/server/StubServer.java [port] [datafile]; the app is pointed at it with
// -Dbigplay.server=http://127.0.0.1:<port> (see Util.origin).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
	/** The JVM system property that points the app at a server (scheme://host[:port]). */
	public static final String PROPERTY = "bigplay.server";
	public static final String DEFAULT_DATA = "stubs/server/stub-data.txt";
	public static final String SAFER_DIR = "stubs/server/safer";

	private static final String PREFIX = "/vr/native/";
	private static final String API_KEY = "YOUR_API_KEY";             // NetworkCommonData.KEY
	private static final String LOGIN_SALT = "MD5_SALT_PLACEHOLDER";  // JsConnect.loginCommon
	private static final byte[] DRM_HEADER = "XSYNCDRM".getBytes(StandardCharsets.US_ASCII);
	private static final long DAY = 24L * 60 * 60 * 1000;

	static class User { String vmIdx, id, password, push; }
	static class Content { int vvIdx; String cate, title; List<Item> files = new ArrayList<>(); }
	static class Item { int vfIdx; long size; boolean drm; String title; Content content; }
	static class Purchase { User user; Content content; String clType; long reg, end; }

	private String version = "";
	private String notice = "N";
	private String eventYn = "N";
	private String eventText = "";
	private final List<String[]> notices = new ArrayList<>();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<Integer, Content> contents = new LinkedHashMap<>();
	private final Map<Integer, Item> files = new HashMap<>();
	private final List<Purchase> purchases = new ArrayList<>();
	private final Map<String, String> devicePush = new HashMap<>();
	private final Map<String, byte[]> thumbs = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private HttpServer server;
	private ExecutorService pool;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		StubServer s = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
		System.out.println("Stand-in server at " + s.origin() + " - run the app with -D" + PROPERTY + "=" + s.origin());
	}

	/** Starts on 127.0.0.1 (port 0 = a free port) with stubs/server/stub-data.txt. */
	public static StubServer start(int port) throws IOException {
		return start(port, Paths.get(DEFAULT_DATA));
	}

	/** Starts on 127.0.0.1 (port 0 = a free port) and sets the system property to its origin. */
	public static StubServer start(int port, Path data) throws IOException {
		StubServer s = new StubServer();
		s.load(data);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		System.setProperty(PROPERTY, s.origin());
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String origin() {
		return "http://127.0.0.1:" + port();
	}

	/** Stops the server and clears the system property. */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		if (origin().equals(System.getProperty(PROPERTY)))
			System.clearProperty(PROPERTY);
	}

	// ---------------------------------------------------------------- data file

	private void load(Path data) throws IOException {
		long now = System.currentTimeMillis() / 1000 * 1000;
		int n = 0;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			try {
				switch (w[0]) {
					case "version": version = rest; break;
					case "notice": notice = rest; break;
					case "notice_item": notices.add(rest.split("\\s+", 2)); break;
					case "event": {
						String[] f = rest.split("\\s+", 2);
						eventYn = f[0];
						eventText = f.length > 1 ? f[1] : "";
						break;
					}
					case "category": {
						String[] f = rest.split("\\s+", 2);
						categories.put(f[0], f[1]);
						break;
					}
					case "user": {
						String[] f = rest.split("\\s+");
						User u = new User();
						u.vmIdx = f[0]; u.id = f[1]; u.password = f[2]; u.push = f[3];
						users.put(u.vmIdx, u);
						break;
					}
					case "content": loadContent(rest.split("\\s+", 4)); break;
					case "buy": {
						String[] f = rest.split("\\s+");
						String[] range = f[1].split("-");
						int last = Integer.parseInt(range[range.length - 1]);
						for (int v = Integer.parseInt(range[0]); v <= last; v++) {
							Purchase p = new Purchase();
							p.user = users.get(f[0]);
							p.content = contents.get(v);
							if (p.user == null || p.content == null)
								throw new IllegalArgumentException("unknown user or content");
							p.clType = f[2];
							p.reg = now - (long) (Double.parseDouble(f[3]) * DAY);
							p.end = now + (long) (Double.parseDouble(f[4]) * DAY);
							purchases.add(p);
						}
						break;
					}
					default: throw new IllegalArgumentException("unknown entry " + w[0]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(data + ":" + n + ": " + e.getMessage(), e);
			}
		}
	}

	private void loadContent(String[] f) {
		Content c = new Content();
		c.vvIdx = Integer.parseInt(f[0]);
		c.cate = f[1];
		c.title = f[3];
		if (!categories.containsKey(c.cate))
			throw new IllegalArgumentException("unknown category " + c.cate);
		String[] list = f[2].split(",");
		String base = c.title.replaceAll("[^A-Za-z0-9]+", "_");
		for (int i = 0; i < list.length; i++) {
			String[] g = list[i].split(":");
			Item it = new Item();
			it.vfIdx = Integer.parseInt(g[0]);
			it.size = Long.parseLong(g[1]);
			it.drm = g.length > 2 && g[2].equals("drm");
			it.title = base + (list.length > 1 ? "_" + (i + 1) : "") + ".mp4";
			it.content = c;
			c.files.add(it);
			files.put(it.vfIdx, it);
		}
		contents.put(c.vvIdx, c);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
			String host = ex.getRequestHeaders().getFirst("Host");
			String origin = host != null ? "http://" + host : origin();
			Map<String, String> p = params(ex);
			if (name.startsWith("files/") || name.startsWith("thumb/")) {
				serveFile(ex, name);
				return;
			}
			if (path.matches("/safer/[a-z_]+\\.xml")) { // SAFER's config documents, kept in stubs/server/safer
				Path doc = Paths.get(SAFER_DIR, path.substring(7));
				if (Files.isRegularFile(doc))
					send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(doc));
				else
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body;
			switch (name) {
				case "login.php": body = loginPage(p); break;
				case "notice.php": body = noticePage(); break;
				case "event.php": body = eventPage(origin); break;
				default:
					body = api(name, p, origin);
					if (body == null) {
						send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
					} else {
						send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
					}
					return;
			}
			send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Query string and form body; values are URL-decoded where they decode. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	// ---------------------------------------------------------------- API scripts

	private synchronized String api(String name, Map<String, String> p, String origin) {
		switch (name) {
			case "appver.php": case "login_check.php": case "chkLog.php": case "category.php": case "comm.php":
			case "buy_list.php": case "buy_filelist.php": case "buy_action.php": case "buy_del.php":
				break;
			default:
				return null;
		}
		if (!signed(p.get("vMd"), API_KEY, p.get("vSt")))
			return error("10", "The request could not be verified.");
		if (name.equals("appver.php"))
			return ok("\"data\":{\"plus_version\":" + q(version) + "}");

		String vmIdx = p.getOrDefault("vm_idx", "");
		User u = users.get(vmIdx);
		boolean open = name.equals("category.php")
				|| (name.equals("comm.php") && !"drmCheck".equals(p.get("flag")));
		if (u == null && !(open && vmIdx.isEmpty()))
			return error("17", "Your login is no longer valid. Please log in again.");

		switch (name) {
			case "login_check.php":
				if (!token(u).equals(p.get("e_password"))
						|| !(p.getOrDefault("saveIdValue", "").isEmpty() || u.id.equals(p.get("saveIdValue"))))
					return error("11", "The password has changed. Please log in again.");
				return ok(null);
			case "chkLog.php":
				return ok(null);
			case "category.php": {
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, String> c : categories.entrySet())
					b.append(b.length() == 0 ? "" : ",").append("{\"cate_code\":").append(q(c.getKey()))
							.append(",\"cate_name\":").append(q(c.getValue())).append("}");
				return ok("\"data\":[" + b + "]");
			}
			case "comm.php":
				return comm(p, u, origin);
			case "buy_list.php":
				return buyList(p, u, origin);
			case "buy_filelist.php":
				return buyFileList(p, u, origin);
			case "buy_action.php": {
				Purchase pc = purchase(u, p.get("vv_idx"));
				Item it = file(p.get("vf_idx"));
				if (pc == null || it == null || it.content != pc.content)
					return error("20", "This content is not in your purchases.");
				if (ended(pc))
					return error("21", "The viewing period of this content has ended.");
				return ok("\"data\":[{\"vv_idx\":" + q("" + pc.content.vvIdx) + ",\"vv_title\":" + q(pc.content.title)
						+ ",\"vm_idx\":" + q(u.vmIdx) + ",\"vf_idx\":" + q("" + it.vfIdx)
						+ ",\"vf_url\":" + q(fileUrl(origin, it)) + "}]");
			}
			default: { // buy_del.php
				Purchase pc = purchase(u, p.get("vv_idx"));
				if (pc == null)
					return error("20", "This content is not in your purchases.");
				purchases.removeIf(x -> x.user == u && x.content == pc.content);
				return ok(null);
			}
		}
	}

	private String comm(Map<String, String> p, User u, String origin) {
		String flag = p.getOrDefault("flag", "");
		if (flag.equals("drmCheck")) {
			String title = p.getOrDefault("vf_title", "");
			String size = p.getOrDefault("vf_size", "");
			Purchase best = null;
			for (Item it : files.values()) {
				boolean named = it.title.equals(title) || it.title.substring(0, it.title.lastIndexOf('.')).equals(title);
				if (!named || !(size.isEmpty() || size.equals("" + it.size)))
					continue;
				Purchase pc = purchase(u, "" + it.content.vvIdx);
				if (pc != null && (best == null || pc.end > best.end))
					best = pc;
			}
			if (best == null)
				return error("20", "This file is not one of your purchases.");
			if (ended(best))
				return error("21", "The viewing period of this content has ended.");
			return ok(null);
		}
		String key = u != null ? u.vmIdx : "device:" + p.getOrDefault("device_id", "");
		if (flag.equals("setPushStatus")) {
			String status = p.getOrDefault("pushStatus", "");
			if (!status.equals("Y") && !status.equals("N"))
				return error("30", "Unknown push status.");
			if (u != null)
				u.push = status;
			else
				devicePush.put(key, status);
		} else if (!flag.equals("getPushStatus")) {
			return error("30", "Unknown request.");
		}
		String push = u != null ? u.push : devicePush.getOrDefault(key, "N");
		return ok("\"pushStatus\":" + q(push) + ",\"notice\":" + q(notice) + ",\"event_yn\":" + q(eventYn)
				+ ",\"event_url\":" + q(origin + PREFIX + "event.php?vrAgent=AND"));
	}

	private String buyList(Map<String, String> p, User u, String origin) {
		String cate = p.getOrDefault("cate", "");
		String orderby = p.getOrDefault("orderby", "2");
		int start, size;
		try {
			start = Integer.parseInt(p.getOrDefault("limit", "0"));
			size = Integer.parseInt(p.getOrDefault("offset", "20"));
		} catch (NumberFormatException e) {
			return error("30", "Wrong page.");
		}
		Comparator<Purchase> order;
		switch (orderby) {
			case "1": order = Comparator.comparing((Purchase x) -> x.content.title); break;
			case "2": order = Comparator.comparingLong((Purchase x) -> -x.reg); break;
			case "3": order = Comparator.comparingLong((Purchase x) -> size(x.content)); break;
			default: return error("30", "Unknown order.");
		}
		if (start < 0 || size <= 0)
			return error("30", "Wrong page.");
		List<Purchase> list = new ArrayList<>();
		for (Purchase pc : purchases)
			if (pc.user == u && !ended(pc) && (cate.isEmpty() || cate.equals(pc.content.cate)))
				list.add(pc);
		list.sort(order.thenComparingInt(x -> x.content.vvIdx));
		StringBuilder b = new StringBuilder();
		for (int i = start; i < list.size() && i < start + size; i++) {
			Purchase pc = list.get(i);
			Content c = pc.content;
			boolean drm = false;
			for (Item it : c.files)
				drm |= it.drm;
			b.append(b.length() == 0 ? "" : ",")
					.append("{\"vv_idx\":").append(q("" + c.vvIdx)).append(",\"vv_title\":").append(q(c.title))
					.append(",\"vm_idx\":").append(q(u.vmIdx)).append(",\"vv_thumb\":").append(q(thumbUrl(origin, "v" + c.vvIdx)))
					.append(",\"cate_name\":").append(q(categories.get(c.cate))).append(",\"cate_code\":").append(q(c.cate))
					.append(",\"vv_size\":").append(q("" + size(c))).append(",\"cl_endday\":").append(q(date(pc.end)))
					.append(",\"cl_type\":").append(q(pc.clType))
					.append(",\"web_url\":").append(q(pc.clType.equals("3") ? fileUrl(origin, c.files.get(0)) : ""))
					.append(",\"cl_regdate\":").append(q(date(pc.reg))).append(",\"drm_yn\":").append(q(drm ? "Y" : "N"))
					.append(",\"vf_idx\":").append(q("" + c.files.get(0).vfIdx))
					.append(",\"vf_cnt\":").append(q("" + c.files.size())).append("}");
		}
		return ok("\"totalCnt\":" + q("" + list.size()) + ",\"data\":[" + b + "]");
	}

	private String buyFileList(Map<String, String> p, User u, String origin) {
		Purchase pc = purchase(u, p.get("vv_idx"));
		if (pc == null)
			return error("20", "This content is not in your purchases.");
		if (ended(pc))
			return error("21", "The viewing period of this content has ended.");
		if ("2".equals(p.get("ltype")) && !pc.clType.equals("2"))
			return error("22", "This content cannot be downloaded.");
		Content c = pc.content;
		StringBuilder b = new StringBuilder();
		for (Item it : c.files)
			b.append(b.length() == 0 ? "" : ",")
					.append("{\"vv_idx\":").append(q("" + c.vvIdx)).append(",\"vv_title\":").append(q(c.title))
					.append(",\"vm_idx\":").append(q(u.vmIdx)).append(",\"vf_idx\":").append(q("" + it.vfIdx))
					.append(",\"vf_url\":").append(q(fileUrl(origin, it)))
					.append(",\"vv_thumb\":").append(q(thumbUrl(origin, "v" + c.vvIdx)))
					.append(",\"vf_thumb\":").append(q(thumbUrl(origin, "f" + it.vfIdx)))
					.append(",\"vf_size\":").append(q("" + it.size)).append(",\"cate_name\":").append(q(categories.get(c.cate)))
					.append(",\"cate_code\":").append(q(c.cate)).append(",\"vf_title\":").append(q(it.title))
					.append(",\"drm_yn\":").append(q(it.drm ? "Y" : "N")).append("}");
		return ok("\"totalCnt\":" + q("" + c.files.size()) + ",\"data\":[" + b + "]");
	}

	/** The user's purchase of a content, the one ending last if bought more than once. */
	private Purchase purchase(User u, String vvIdx) {
		Purchase best = null;
		for (Purchase pc : purchases)
			if (pc.user == u && ("" + pc.content.vvIdx).equals(vvIdx) && (best == null || pc.end > best.end))
				best = pc;
		return best;
	}

	private Item file(String vfIdx) {
		try {
			return files.get(Integer.parseInt(vfIdx));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean ended(Purchase pc) {
		return pc.end <= System.currentTimeMillis();
	}

	private static long size(Content c) {
		long s = 0;
		for (Item it : c.files)
			s += it.size;
		return s;
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static String fileUrl(String origin, Item it) {
		return origin + PREFIX + "files/" + it.vfIdx + "/" + it.title;
	}

	private static String thumbUrl(String origin, String name) {
		return origin + PREFIX + "thumb/" + name + ".png";
	}

	/** The password token the login page hands the app as e_password and login_check compares. */
	private static String token(User u) {
		return String.format("%032x", new BigInteger(1, md5(u.password + ":" + u.vmIdx)));
	}

	/** vMd must be MD5(key + vSt) in hex; compared as a number, as the app may drop leading zeros. */
	private static boolean signed(String vMd, String key, String vSt) {
		if (vMd == null || vSt == null || vMd.isEmpty() || vMd.length() > 32)
			return false;
		try {
			return new BigInteger(vMd, 16).equals(new BigInteger(1, md5(key + vSt)));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String ok(String fields) {
		return "{\"code\":\"000\",\"msg\":\"\"" + (fields == null ? "" : "," + fields) + "}";
	}

	private static String error(String code, String msg) {
		return "{\"code\":" + q(code) + ",\"msg\":" + q(msg) + "}";
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch < 0x20 || ch == '<' || ch == '\'')
				b.append(String.format("\\u%04x", (int) ch));
			else
				b.append(ch);
		}
		return b.append('"').toString();
	}

	// ---------------------------------------------------------------- pages

	private synchronized String loginPage(Map<String, String> p) {
		String deviceId = p.getOrDefault("device_id", "");
		if (!p.containsKey("password")) {
			boolean keepId = "Y".equals(p.get("saveIdYN"));
			return form(keepId ? p.getOrDefault("saveIdValue", "") : "", keepId,
					"Y".equals(p.get("autoLoginYN")), deviceId, "");
		}
		String id = p.getOrDefault("id", "");
		String saveIdYN = "Y".equals(p.get("saveIdYN")) ? "Y" : "N";
		String autoLoginYN = "Y".equals(p.get("autoLoginYN")) ? "Y" : "N";
		User u = null;
		for (User x : users.values())
			if (x.id.equals(id) && x.password.equals(p.get("password")))
				u = x;
		String vSt = String.valueOf(random.nextInt(999999999));
		String vMd = new BigInteger(1, md5(LOGIN_SALT + vSt)).toString(16);
		if (u == null) // an empty vm_idx is the app's failed login: it clears the login and shows login_fail
			return form(id, saveIdYN.equals("Y"), autoLoginYN.equals("Y"), deviceId, "The ID or password is wrong.")
					.replace("</body>", script(saveIdYN, saveIdYN.equals("Y") ? id : "", "N", "", "", vMd, vSt) + "</body>");
		return page("Login", "<p>Welcome, " + html(u.id) + ".</p>"
				+ script(saveIdYN, u.id, autoLoginYN, u.vmIdx, token(u), vMd, vSt));
	}

	private static String script(String... args) {
		StringBuilder b = new StringBuilder();
		for (String a : args)
			b.append(b.length() == 0 ? "" : ",").append(q(a));
		return "<script>if (window.JsConnect) window.JsConnect.loginComplete(" + b + ");</script>";
	}

	private static String form(String id, boolean saveId, boolean autoLogin, String deviceId, String error) {
		return page("Login", (error.isEmpty() ? "" : "<p style=\"color:#c00\">" + html(error) + "</p>")
				+ "<form method=\"post\" action=\"login.php?vrAgent=AND\">"
				+ "<input type=\"hidden\" name=\"device_id\" value=\"" + html(deviceId) + "\">"
				+ "<p><input name=\"id\" placeholder=\"ID\" value=\"" + html(id) + "\"></p>"
				+ "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
				+ "<p><label><input type=\"checkbox\" name=\"saveIdYN\" value=\"Y\"" + (saveId ? " checked" : "")
				+ "> Save ID</label> <label><input type=\"checkbox\" name=\"autoLoginYN\" value=\"Y\""
				+ (autoLogin ? " checked" : "") + "> Stay logged in</label></p>"
				+ "<p><button type=\"submit\">Log in</button></p></form>");
	}

	private synchronized String noticePage() {
		StringBuilder b = new StringBuilder("<ul>");
		for (String[] n : notices)
			b.append("<li>").append(html(n[0])).append(" ").append(html(n.length > 1 ? n[1] : "")).append("</li>");
		return page("Notice", b.append("</ul>").toString());
	}

	private synchronized String eventPage(String origin) {
		if (!eventYn.equals("Y"))
			return page("Event", "<p>No event at the moment.</p>");
		return page("Event", "<p>" + html(eventText) + "</p><p><a href=\"#\" onclick=\"window.JsConnect.loadWebPage("
				+ html(q(origin + PREFIX + "notice.php?vrAgent=AND")) + ");return false;\">Notices</a></p>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- files

	/** files/<vf_idx>/<vf_title> (the content, Range: bytes=N- honoured) and thumb/<v|f><idx>.png. */
	private void serveFile(HttpExchange ex, String name) throws IOException {
		String[] part = name.split("/");
		if (part[0].equals("thumb") && part.length == 2 && part[1].matches("[vf]\\d+\\.png")) {
			int idx = Integer.parseInt(part[1].substring(1, part[1].length() - 4));
			if (part[1].startsWith("v") ? contents.containsKey(idx) : files.containsKey(idx)) {
				send(ex, 200, "image/png", thumb(part[1]));
				return;
			}
		}
		Item it = part[0].equals("files") && part.length == 3 ? file(part[1]) : null;
		if (it == null || !it.title.equals(part[2])) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long from = 0, to = it.size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
		if (partial) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			if (!r[1].isEmpty())
				to = Math.min(to, Long.parseLong(r[1]));
			if (from >= it.size || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + it.size);
				send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + it.size);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
		if (ex.getRequestMethod().equals("HEAD"))
			return;
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[65536];
		for (long pos = from; pos <= to; ) {
			int n = (int) Math.min(buf.length, to - pos + 1);
			for (int i = 0; i < n; i++)
				buf[i] = byteAt(it, pos + i);
			out.write(buf, 0, n);
			pos += n;
		}
	}

	/** A file's bytes follow from its vf_idx; a DRM file starts with the XSYNCDRM header. */
	private static byte byteAt(Item it, long i) {
		if (it.drm && i < DRM_HEADER.length)
			return DRM_HEADER[(int) i];
		return (byte) (i * 31 + it.vfIdx * 7 + (i >>> 10));
	}

	/** A small PNG coloured from the name, drawn once. */
	private synchronized byte[] thumb(String name) throws IOException {
		byte[] png = thumbs.get(name);
		if (png == null) {
			BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
			g.fillRect(0, 0, 160, 90);
			g.setColor(Color.WHITE);
			g.fillPolygon(new int[] {65, 65, 100}, new int[] {25, 65, 45}, 3);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			thumbs.put(name, png);
		}
		return png;
	}
}
