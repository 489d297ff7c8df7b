/*
 * Stand-in for the bus-trip app's server, which can't be had here. It serves the paths the app
 * calls under http://127.0.0.1:8086/bustrip (the app's app_url), from its own data in
 * stubs/data.txt, kept in memory: a comment or user added lives until the next start().
 * Start it by hand from the project folder with `java stubs/BusServer.java`; the tests call
 * BusServer.start() in their own JVM. The sign-in code that a real SMS gateway would send is
 * printed on its console instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusServer {
	public static final int PORT = 8086;
	static final String BASE = "/bustrip";

	/** newest version number the server announces */
	public static String version;
	/** sign-in codes sent, by mobile (the SMS a real gateway would deliver) */
	public static final Map<String, String> codes = new HashMap<String, String>();
	static final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
	static final Map<String, String> sessions = new HashMap<String, String>();
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("BusServer stand-in on http://127.0.0.1:" + PORT + BASE);
	}

	/** (Re)loads the shipped data and starts serving, once per JVM. */
	public static synchronized void start() throws IOException {
		data.clear();
		sessions.clear();
		codes.clear();
		for (String line : Files.readAllLines(Paths.get("stubs/data.txt"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("version"))
				version = f[1];
			else
				rows(f[0]).add(f);
		}
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext(BASE + "/", BusServer::handle);
			server.start();
		}
	}

	/** Stops serving, as when the server can't be reached; start() serves again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	static List<String[]> rows(String kind) {
		return data.computeIfAbsent(kind, k -> new ArrayList<String[]>());
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(BASE.length());
		byte[] body;
		if (path.equals("/resource/BustripApp.apk")) {
			body = Files.readAllBytes(Paths.get("stubs/BustripApp.apk"));
		} else {
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
			body = reply(ex, path, p, m.find() ? m.group(1) : "").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static synchronized String reply(HttpExchange ex, String path, Map<String, String> p, String session) {
		switch (path) {
		case "/login/getVeision":
			return version;
		case "/selectcity/fromcity": {
			String w = p.getOrDefault("word", "").toLowerCase();
			return cities(c -> !w.isEmpty() && (c[4].startsWith(w) || c[5].startsWith(w)));
		}
		case "/selectcity/areaProvince":
			return cities(c -> c[6].equals(p.get("province")));
		case "/selectcity/tocity": {
			String[] from = find("city", 1, p.get("id"));
			Set<String> to = new LinkedHashSet<String>();
			for (String[] r : rows("run"))
				if (from != null && r[1].equals(from[2]))
					to.add(r[2]);
			return to.isEmpty() ? "暂无此线路" : cities(c -> to.contains(c[2]));
		}
		case "/station/list": {
			List<String[]> runs = new ArrayList<String[]>();
			for (String[] r : rows("run"))
				if (r[1].equals(p.get("fromCity")) && r[2].equals(p.get("toCity")))
					runs.add(r);
			runs.sort((a, b) -> a[5].compareTo(b[5]));
			StringBuilder sb = new StringBuilder();
			for (String[] r : runs)
				sb.append(',').append(obj("fromStation", r[3], "toStation", r[4], "startTime", r[5],
						"price", r[6], "bookName", r[7]));
			return array(sb);
		}
		case "/station/fullDetail": {
			String[] s = find("site", 1, p.get("bookName"));
			if (s == null)
				return "[]";
			int n = 0;
			double stars = 0;
			for (String[] c : rows("comment"))
				if (c[1].equals(s[1])) {
					n++;
					stars += Double.parseDouble(c[4]);
				}
			return "[" + obj("startName", p.get("fromStation"), "bookName", s[1],
					"bookWebsite", s[2].isEmpty() ? null : s[2], "concatTel", s[3], "supportDeliver", s[4],
					"supportChildren", s[5], "starLevel", String.format("%.1f", n == 0 ? 0 : stars / n),
					"reviewNum", String.valueOf(n), "bookDate", s[6], "remark", s[7]) + "]";
		}
		case "/station/msg": {
			String[] s = find("station", 1, p.get("stationName"));
			return s == null ? "[]" : "[" + obj("stationName", s[1], "address", s[2], "officialSite", s[4],
					"tel", s[3], "line", s[5]) + "]";
		}
		case "/comment/listComment": {
			StringBuilder sb = new StringBuilder();
			for (String[] c : rows("comment"))
				if (c[1].equals(p.get("websiteName")))
					sb.append(',').append(obj("userName", c[2].equals("-") ? null : c[2],
							"createDate", c[3], "starLevel", c[4], "content", c[5]));
			return "{\"type\":\"success\",\"content\":" + array(sb) + "}";
		}
		case "/comment/add": {
			String user = sessions.get(session);
			if (user == null)
				return result("error", "请先登录！");
			rows("comment").add(new String[] { "comment", p.get("websiteName"), user,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), p.get("starLevel"),
					p.get("content") });
			return result("success", "发表成功！");
		}
		case "/login": {
			String[] u = find("user", 1, p.get("loginName"));
			if (u == null || !u[3].equals(p.get("password")))
				return result("error", "用户名或密码错误！");
			return login(ex, u[1]);
		}
		case "/login/sendCode": {
			String[] u = find("user", 2, p.get("mobile"));
			if (u == null)
				return result("error", "该手机号未注册！");
			String code = String.format("%06d", new Random().nextInt(1000000));
			codes.put(u[2], code);
			System.out.println("SMS to " + u[2] + ": " + code);
			return result("success", "操作成功");
		}
		case "/login/dynamic": {
			String[] u = find("user", 2, p.get("mobile"));
			String code = codes.get(p.get("mobile"));
			if (u == null || code == null || !code.equals(p.get("checkCode")))
				return result("error", "验证码错误！");
			codes.remove(u[2]);
			return login(ex, u[1]);
		}
		case "/login/register":
			if (find("user", 1, p.get("loginName")) != null || find("user", 2, p.get("mobile")) != null)
				return result("error", "用户名或手机号已注册！");
			rows("user").add(new String[] { "user", p.get("loginName"), p.get("mobile"), p.get("password") });
			return result("success", "注册成功！");
		case "/login/ajaxIsUserName":
			return String.valueOf(find("user", 1, p.get("loginName")) != null);
		case "/login/ajaxIsUserMobile":
			return String.valueOf(find("user", 2, p.get("mobile")) != null);
		default:
			return "访问地址不存在：" + path;
		}
	}

	static String login(HttpExchange ex, String user) {
		String id = Long.toHexString(new Random().nextLong());
		sessions.put(id, user);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + BASE);
		return result("success", "登录成功！");
	}

	public static String[] find(String kind, int field, String value) {
		for (String[] r : rows(kind))
			if (r[field].equals(value))
				return r;
		return null;
	}

	static String cities(Predicate<String[]> filter) {
		StringBuilder sb = new StringBuilder();
		for (String[] c : rows("city"))
			if (filter.test(c))
				sb.append(',').append(obj("id", c[1], "city_name", c[2], "fullname", c[3],
						"city_quanpin", c[4], "city_jianpin", c[5]));
		return array(sb);
	}

	static String array(StringBuilder items) {
		return "[" + (items.length() == 0 ? "" : items.substring(1)) + "]";
	}

	static String result(String type, String content) {
		return obj("type", type, "content", content);
	}

	/** JSON object of key/value pairs, without whitespace; a null value is JSON null. */
	static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":");
			sb.append(kv[i + 1] == null ? "null"
					: "\"" + kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return sb.append('}').toString();
	}
}
