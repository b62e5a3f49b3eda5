// Stand-in for the servers the app calls and that can't be had here: the catalogue web service
// (".../ws/carprc.svc/<Method>/..." and ".../service.svc/..." on api/service/images/server/test*.example),
// the SOAP login service (http://192.168.1.2/restoran/ws/ws1.1cws), the geocoding and directions API
// (maps.example/maps/api/...), the OpenStreetMap tile servers osmdroid 4.3's MAPNIK source uses
// ({a,b,c}.tile.openstreetmap.org/{z}/{x}/{y}.png) and the video files (server.example/video/...).
// It does the work from the plain sample data in stubs/sample/catalogue.json; what changes (uploads,
// marks, deletions, temporary videos) lives in memory. JDK only (Java 17). From the repository root:
//   java stubs/server/StubServer.java [sample.json] [port]      (defaults: the sample above, port 80)
// It listens on 127.0.0.1 and takes plain paths as well as a proxy's absolute request URIs.
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
	record Table(String name, List<String> key, List<String> columns) {}
	record Reply(int status, String type, byte[] body) {}

	static class App {
		String code, shopUrl;
		long main;
		boolean canEdit;
		Set<String> syncImages = new HashSet<>();
		Map<String, String> imageSizes = new HashMap<>();
		Map<String, List<Map<String, Object>>> rows = new HashMap<>(); // table -> rows keyed by column
		Map<String, byte[]> uploads = new HashMap<>();                   // UploadPhoto, by file name
		Map<String, Set<String>> marks = new HashMap<>();                // user code -> tables synced
	}

	static final Map<String, Table> TABLES = new LinkedHashMap<>();
	static final Set<String> INT_COLUMNS = new HashSet<>();
	static final Map<String, App> APPS = new LinkedHashMap<>(); // by lower-case app code
	static final List<Map<String, Object>> USERS = new ArrayList<>(), PLACES = new ArrayList<>();
	static final Map<String, byte[]> VIDEOS = new ConcurrentHashMap<>(), PICTURES = new ConcurrentHashMap<>();
	static final Object LOCK = new Object();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String file = args.length > 0 ? args[0] : "stubs/sample/catalogue.json";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		load(Files.readString(Path.of(file)));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		System.out.println("StubServer on 127.0.0.1:" + port + ", sample " + file + ", app codes " + APPS.keySet());
	}

	// ---- sample data

	@SuppressWarnings("unchecked")
	static void load(String text) {
		Map<String, Object> s = (Map<String, Object>) new Json(text).value();
		for (Object o : (List<Object>) s.get("schema")) {
			Map<String, Object> t = (Map<String, Object>) o;
			String name = (String) t.get("table");
			TABLES.put(name, new Table(name, (List<String>) (List<?>) t.get("key"), (List<String>) (List<?>) t.get("columns")));
		}
		INT_COLUMNS.addAll((List<String>) (List<?>) s.get("integerColumns"));
		for (Object o : (List<Object>) s.get("apps")) {
			Map<String, Object> a = (Map<String, Object>) o;
			App app = new App();
			app.code = (String) a.get("appCode");
			app.shopUrl = (String) a.get("shopUrl");
			app.main = ((Number) a.get("appCodeMain")).longValue();
			app.canEdit = Boolean.TRUE.equals(a.get("canEdit"));
			if (a.get("syncImages") != null) app.syncImages.addAll((List<String>) (List<?>) a.get("syncImages"));
			if (a.get("imageSizes") != null) ((Map<String, Object>) a.get("imageSizes")).forEach((k, v) -> app.imageSizes.put(k, (String) v));
			Map<String, Object> tables = (Map<String, Object>) a.get("tables");
			for (Table t : TABLES.values()) app.rows.put(t.name, new ArrayList<>());
			for (Map.Entry<String, Object> e : tables.entrySet()) {
				Table t = TABLES.get(e.getKey());
				if (t == null) throw new IllegalArgumentException(app.code + ": table " + e.getKey() + " is not in the schema");
				for (Object r : (List<Object>) e.getValue()) {
					Map<String, Object> row = new LinkedHashMap<>();
					if (r instanceof Map) {
						row.putAll((Map<String, Object>) r);
					} else {
						List<Object> cells = (List<Object>) r;
						if (cells.size() > t.columns.size()) throw new IllegalArgumentException(app.code + ": long row in " + t.name + ": " + cells);
						for (int i = 0; i < cells.size(); i++) row.put(t.columns.get(i), cells.get(i));
					}
					app.rows.get(t.name).add(row);
				}
			}
			APPS.put(app.code.toLowerCase(Locale.ROOT), app);
		}
		for (Object o : (List<Object>) s.get("users")) USERS.add((Map<String, Object>) o);
		for (Object o : (List<Object>) s.get("places")) PLACES.add((Map<String, Object>) o);
	}

	// ---- HTTP

	static void handle(HttpExchange ex) {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders());
		} catch (Exception e) {
			e.printStackTrace();
			r = json(500, map("Result", false, "ErrorText", String.valueOf(e)));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status + " " + r.type + " " + r.body.length);
		try {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) ex.getResponseBody().write(r.body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");
	static final Set<String> METHODS = Set.of("ServerTest", "CheckMobileAppCodeUrl", "GetNewTablesMobileDB", "GetAllTablesMobileDB",
			"UpdateMarkMobileDB", "GetImageMobile", "GetMobileShowLogin", "UpdateBase", "UploadPhoto", "DeleteFromBase",
			"SetUpdateAllFlag", "VideoFileSave", "VideoFileDelete");

	static Reply route(String method, String path, String query, byte[] body, Headers headers) {
		if (path == null) path = "/";
		List<String> seg = new ArrayList<>();
		for (String p : path.substring(1).split("/", -1)) seg.add(unescape(p));
		for (int i = 0; i < seg.size(); i++)
			if (seg.get(i).endsWith(".svc")) return service(seg.subList(i + 1, seg.size()), body, headers);
		if (path.endsWith("/ws1.1cws")) return soap(new String(body, StandardCharsets.UTF_8));
		if (path.equals("/maps/api/geocode/json")) return geocode(query(query));
		if (path.equals("/maps/api/directions/json")) return directions(query(query));
		if (seg.size() == 2 && seg.get(0).equals("video")) {
			byte[] v = VIDEOS.get(seg.get(1));
			return v == null ? json(404, map("Result", false, "ErrorText", "No such video")) : new Reply(200, mediaType(seg.get(1)), v);
		}
		Matcher m = TILE.matcher(path);
		if (m.matches()) return tile(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)));
		if (METHODS.contains(seg.get(0)) || seg.get(0).startsWith("GetMobileDB")) return service(seg, body, headers);
		return json(404, map("Result", false, "ErrorText", "Unknown path " + path));
	}

	// ---- the catalogue service: <Method>/<arguments...>

	static Reply service(List<String> a, byte[] body, Headers headers) {
		String name = arg(a, 0);
		synchronized (LOCK) {
			App app = APPS.get(arg(a, 1).toLowerCase(Locale.ROOT));
			switch (name) {
			case "ServerTest":
				return new Reply(200, "text/plain; charset=utf-8", "1".getBytes(StandardCharsets.UTF_8));
			case "CheckMobileAppCodeUrl": {
				boolean ok = app != null && a.size() > 2 && site(app.shopUrl).equals(site(String.join("/", a.subList(2, a.size()))));
				return json(200, map("Result", ok ? app.main : 0, "CanEdit", ok && app.canEdit));
			}
			case "GetNewTablesMobileDB":
			case "GetAllTablesMobileDB": {
				List<Object> out = new ArrayList<>();
				Set<String> marked = app == null || name.startsWith("GetAll") ? Set.of() : app.marks.getOrDefault(arg(a, 2), Set.of());
				if (app != null) for (String t : TABLES.keySet()) if (!marked.contains(t)) out.add(map("t", t));
				return json(200, out);
			}
			case "UpdateMarkMobileDB": {
				boolean ok = app != null && !arg(a, 2).isEmpty() && TABLES.containsKey(arg(a, 3));
				if (ok) app.marks.computeIfAbsent(arg(a, 2), k -> new HashSet<>()).add(arg(a, 3));
				return json(200, map("Result", ok));
			}
			case "GetImageMobile": {
				String file = arg(a, 2);
				byte[] img = app == null ? null : app.uploads.get(file);
				if (img == null && app != null && find(app, "tov_img", "filename", file) != null) img = picture(file, app.imageSizes.get(file));
				return img == null ? json(404, map("Result", false, "ErrorText", "No such image " + file)) : new Reply(200, mediaType(file), img);
			}
			case "GetMobileShowLogin": {
				Map<String, Object> row = app == null ? null : find(app, "settings", "name", "ShowLogin");
				return json(200, map("Result", row == null ? "0" : text(row.get("value"))));
			}
			case "UpdateBase":
				return json(200, map("UpdateBaseResult", updateBase(app, body)));
			case "DeleteFromBase":
				return json(200, map("DeleteFromBaseResult", deleteFromBase(app, body)));
			case "UploadPhoto": {
				byte[] img = part(body, headers.getFirst("Content-Type"), "image");
				String file = arg(a, 2);
				if (app == null || !app.canEdit || file.isEmpty() || img == null || img.length == 0)
					return json(200, map("type", "error", "message", "no app code that may edit, file name or image"));
				app.uploads.put(file, img);
				if (find(app, "tov_img", "filename", file) == null) app.rows.get("tov_img").add(new LinkedHashMap<>(map("filename", file)));
				return json(200, map("type", "success"));
			}
			case "SetUpdateAllFlag":
				if (app == null) return json(200, map("type", "error", "message", "unknown app code"));
				app.marks.clear();
				return json(200, map("type", "success"));
			case "VideoFileSave": {
				String file = arg(a, 3), temp = arg(a, 2).replaceAll("[^A-Za-z0-9]", "") + "_" + file;
				boolean known = app != null && (app.uploads.containsKey(file) || find(app, "tov_art", "t_image", file) != null);
				if (!known || file.isEmpty()) return json(200, map("Result", false, "ErrorText", "File not found: " + file));
				VIDEOS.put(temp, app.uploads.containsKey(file) ? app.uploads.get(file) : picture(file, null));
				return json(200, map("Result", true, "FileName", temp));
			}
			case "VideoFileDelete": {
				String temp = arg(a, 2).replaceAll("[^A-Za-z0-9]", "") + "_" + arg(a, 3);
				return VIDEOS.remove(temp) != null ? json(200, map("Result", true))
						: json(200, map("Result", false, "ErrorText", "No temporary file " + temp));
			}
			default:
				if (name.startsWith("GetMobileDB")) return tableRows(app, name.substring("GetMobileDB".length()));
				return json(404, map("Result", false, "ErrorText", "Unknown method " + name));
			}
		}
	}

	static Reply tableRows(App app, String table) {
		boolean sync = table.equals("tov_img_sync"), async = table.equals("tov_img_async");
		Table t = TABLES.get(sync || async ? "tov_img" : table);
		if (t == null) return json(404, map("Result", false, "ErrorText", "Unknown table " + table));
		List<Object> out = new ArrayList<>();
		if (app != null)
			for (Map<String, Object> row : app.rows.get(t.name)) {
				if ((sync || async) && app.syncImages.contains(text(row.get("filename"))) != sync) continue;
				Map<String, Object> o = new LinkedHashMap<>();
				for (String c : t.columns) o.put(c, cell(c, row.get(c)));
				out.add(o);
			}
		return json(200, out);
	}

	// {"tables":[{"tableName":T, T:[row, ...]}, ...]}: every row replaces the one with its key, or is added.
	@SuppressWarnings("unchecked")
	static Map<String, Object> updateBase(App app, byte[] body) {
		if (app == null || !app.canEdit) return map("type", "error", "message", "this app code may not edit");
		List<Object[]> todo = new ArrayList<>();
		try {
			for (Object o : (List<Object>) ((Map<String, Object>) new Json(new String(body, StandardCharsets.UTF_8)).value()).get("tables")) {
				Map<String, Object> tbl = (Map<String, Object>) o;
				Table t = TABLES.get((String) tbl.get("tableName"));
				if (t == null) return map("type", "error", "message", "unknown table " + tbl.get("tableName"));
				for (Object r : (List<Object>) tbl.get(t.name)) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (String c : t.columns) if (((Map<String, Object>) r).containsKey(c)) row.put(c, ((Map<String, Object>) r).get(c));
					for (String k : t.key) if (row.get(k) == null) return map("type", "error", "message", t.name + " row without " + k);
					todo.add(new Object[] { t, row });
				}
			}
		} catch (RuntimeException e) {
			return map("type", "error", "message", "bad body: " + e);
		}
		for (Object[] d : todo) {
			Table t = (Table) d[0];
			Map<String, Object> row = (Map<String, Object>) d[1], old = null;
			for (Map<String, Object> r : app.rows.get(t.name)) {
				boolean same = true;
				for (String k : t.key) same &= text(r.get(k)).equals(text(row.get(k)));
				if (same) old = r;
			}
			if (old != null) old.putAll(row); else app.rows.get(t.name).add(row);
		}
		return map("type", "success");
	}

	// {"rowsToDelete":[{"tableName","keyName","keyValue","key2Name","key2Value"}, ...]}
	@SuppressWarnings("unchecked")
	static Map<String, Object> deleteFromBase(App app, byte[] body) {
		if (app == null || !app.canEdit) return map("type", "error", "message", "this app code may not edit");
		List<Map<String, Object>> todo = new ArrayList<>();
		try {
			for (Object o : (List<Object>) ((Map<String, Object>) new Json(new String(body, StandardCharsets.UTF_8)).value()).get("rowsToDelete")) {
				Map<String, Object> d = (Map<String, Object>) o;
				Table t = TABLES.get((String) d.get("tableName"));
				String k2 = text(d.get("key2Name"));
				if (t == null || !t.columns.contains(text(d.get("keyName"))) || !(k2.isEmpty() || t.columns.contains(k2)))
					return map("type", "error", "message", "unknown table or key in " + d);
				todo.add(d);
			}
		} catch (RuntimeException e) {
			return map("type", "error", "message", "bad body: " + e);
		}
		for (Map<String, Object> d : todo) {
			String t = text(d.get("tableName")), k1 = text(d.get("keyName")), k2 = text(d.get("key2Name"));
			app.rows.get(t).removeIf(r -> text(r.get(k1)).equals(text(d.get("keyValue")))
					&& (k2.isEmpty() || text(r.get(k2)).equals(text(d.get("key2Value")))));
			if (t.equals("tov_img")) app.uploads.remove(text(d.get("keyValue")));
		}
		return map("type", "success");
	}

	static Map<String, Object> find(App app, String table, String column, String value) {
		for (Map<String, Object> r : app.rows.get(table)) if (text(r.get(column)).equals(value)) return r;
		return null;
	}

	// A cell as the app's updateTable reads it: INTEGER columns as numbers, the others as text.
	static Object cell(String column, Object v) {
		if (!INT_COLUMNS.contains(column)) return text(v);
		if (v instanceof Number) return ((Number) v).longValue();
		try {
			return new BigDecimal(text(v).trim()).longValue();
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	static String text(Object v) {
		if (v == null) return "";
		if (v instanceof Double) return BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString();
		return String.valueOf(v);
	}

	// "http://www.Shop1.example/" and "shop1.example" name the same shop.
	static String site(String url) {
		return url.trim().toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+:/+", "").replaceFirst("^www\\.", "").replaceAll("/+$", "");
	}

	// The part named `field` of a multipart body. The boundary comes from the Content-Type or, when
	// that names none (the app sends "image/jpeg"), from the body's first line; a body that is not
	// multipart is the file itself.
	static byte[] part(byte[] body, String contentType, String field) {
		String boundary = null;
		if (contentType != null && contentType.contains("boundary="))
			boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
		if (boundary == null && head.startsWith("--") && head.indexOf("\r\n") > 2) boundary = head.substring(2, head.indexOf("\r\n"));
		if (boundary == null) return body;
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) break;
			int next = indexOf(body, delim, headEnd + 4);
			if (next < 0) break;
			String partHead = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			if (partHead.matches("(?is).*\\bname=\"?" + Pattern.quote(field) + "\"?(;|\\s|$).*")) return Arrays.copyOfRange(body, headEnd + 4, next);
			pos = next + 2;
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- SOAP login

	static Reply soap(String xml) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)([^>]*)>").matcher(xml);
		if (!m.find()) return soapFault("no operation in the SOAP body");
		String op = m.group(1);
		Matcher ns = Pattern.compile("xmlns(?::[\\w.-]+)?=\"([^\"]*)\"").matcher(m.group(2));
		String nsUri = ns.find() ? ns.group(1) : "urn:stub";
		if (!op.equals("Auth")) return soapFault("unknown operation " + op);
		String empcode = soapParam(xml, "Empcode"), pswrd = soapParam(xml, "Pswrd");
		Map<String, Object> user = null;
		for (Map<String, Object> u : USERS) if (text(u.get("empcode")).equals(empcode)) user = u;
		boolean ok = user != null && text(user.get("password")).equals(pswrd);
		String msg = user == null ? "Unknown employee code" : ok ? UUID.randomUUID().toString().replace("-", "") : "Wrong password";
		String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><m:AuthResponse xmlns:m=\"" + xmlEscape(nsUri) + "\"><m:return>"
				+ "<m:Name>" + xmlEscape(user == null ? "" : text(user.get("name"))) + "</m:Name>"
				+ "<m:Result><m:value>" + ok + "</m:value></m:Result>"
				+ "<m:Message><m:value>" + xmlEscape(msg) + "</m:value></m:Message>"
				+ "</m:return></m:AuthResponse></soap:Body></soap:Envelope>";
		return new Reply(200, "text/xml; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	static String soapParam(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
	}

	static Reply soapFault(String why) {
		String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + xmlEscape(why) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		return new Reply(500, "text/xml; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- geocoding and directions

	static Reply geocode(Map<String, String> q) {
		String address = q.get("address");
		if (address == null || address.isBlank()) return json(200, map("status", "INVALID_REQUEST", "results", List.of()));
		double[] p = place(address);
		if (p == null) return json(200, map("status", "ZERO_RESULTS", "results", List.of()));
		// Each result carries only geometry.location, where the Google Geocoding API also returns
		// formatted_address, address_components, place_id and the rest of geometry. Addresses
		// resolve only against the sample places or a literal "lat,lng" pair, and no key parameter
		// is checked.
		return json(200, map("status", "OK", "results", List.of(map("geometry", map("location", latLng(p[0], p[1]))))));
	}

	// An address of the sample (the same words, whatever the case and punctuation) or "lat,lng".
	static double[] place(String s) {
		Matcher m = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*").matcher(s);
		if (m.matches()) return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
		String key = words(s);
		for (Map<String, Object> p : PLACES)
			if (words(text(p.get("address"))).equals(key))
				return new double[] { ((Number) p.get("lat")).doubleValue(), ((Number) p.get("lng")).doubleValue() };
		return null;
	}

	static String words(String s) {
		return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	// A route of four equal steps along the straight line from origin to destination.
	static Reply directions(Map<String, String> q) {
		double[] o = q.get("origin") == null ? null : place(q.get("origin"));
		double[] d = q.get("destination") == null ? null : place(q.get("destination"));
		if (o == null || d == null) return json(200, map("status", "NOT_FOUND", "routes", List.of()));
		// Each step holds only start_location and end_location on four equal straight segments,
		// where the Google Directions API gives each step a polyline, distance, duration and
		// html_instructions and each leg and route totals and an overview_polyline.
		int n = 4;
		List<Object> steps = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			double la0 = o[0] + (d[0] - o[0]) * i / n, lo0 = o[1] + (d[1] - o[1]) * i / n;
			double la1 = o[0] + (d[0] - o[0]) * (i + 1) / n, lo1 = o[1] + (d[1] - o[1]) * (i + 1) / n;
			steps.add(map("start_location", latLng(la0, lo0), "end_location", latLng(la1, lo1)));
		}
		return json(200, map("status", "OK", "routes", List.of(map("legs", List.of(map("steps", steps))))));
	}

	static Map<String, Object> latLng(double lat, double lng) {
		return map("lat", lat, "lng", lng);
	}

	// ---- generated media

	static Reply tile(int z, long x, long y) {
		// Zoom levels up to 22 are served, beyond the 19 that the OpenStreetMap standard tile
		// servers offer. Every tile is a plain pale square with a grey border rather than map
		// imagery.
		if (z > 22 || x >= (1L << z) || y >= (1L << z)) return json(404, map("Result", false, "ErrorText", "No such tile"));
		byte[] png = PICTURES.computeIfAbsent("tile/" + z + "/" + x + "/" + y, k -> {
			BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(Color.HSBtoRGB(((x * 31 + y * 17 + z * 7) % 100) / 100f, 0.15f, 0.95f)));
			g.fillRect(0, 0, 256, 256);
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, 255, 255);
			g.dispose();
			return encode(img, "png");
		});
		return new Reply(200, "image/png", png);
	}

	// A picture of one colour (from its name) for an image name; for .mp3 a few frames of silence,
	// for a video name the head of an MP4 file.
	static byte[] picture(String name, String size) {
		String lower = name.toLowerCase(Locale.ROOT);
		return PICTURES.computeIfAbsent(name + "|" + size, k -> {
			if (lower.endsWith(".mp3")) {
				byte[] mp3 = new byte[417 * 10];
				for (int i = 0; i < 10; i++) System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0 }, 0, mp3, i * 417, 4);
				return mp3;
			}
			if (lower.matches(".*\\.(mp4|3gp|mov)"))
				return new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
			int w = 96, h = 96;
			if (size != null && size.matches("\\d+x\\d+")) {
				w = Integer.parseInt(size.split("x")[0]);
				h = Integer.parseInt(size.split("x")[1]);
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f)));
			g.fillRect(0, 0, w, h);
			g.dispose();
			return encode(img, lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg" : "png");
		});
	}

	static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String mediaType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".3gp")) return "video/3gpp";
		if (n.endsWith(".mov")) return "video/quicktime";
		return "image/png";
	}

	// ---- small helpers

	static String arg(List<String> a, int i) {
		return i < a.size() ? a.get(i) : "";
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Reply json(int status, Object value) {
		StringBuilder sb = new StringBuilder();
		Json.write(sb, value);
		return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	// %XX decoding of a path segment ("+" stays "+").
	static String unescape(String s) {
		if (s.indexOf('%') < 0) return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	// A tiny JSON reader (objects keep their order; integers become Long, other numbers Double) and writer.
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			Object v = read();
			ws();
			if (i != s.length()) throw error("text after the value");
			return v;
		}

		RuntimeException error(String why) {
			return new IllegalArgumentException("JSON: " + why + " at " + i);
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		Object read() {
			ws();
			if (i >= s.length()) throw error("end of text");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (peek('}')) return m;
				do {
					ws();
					if (i >= s.length() || s.charAt(i) != '"') throw error("a name expected");
					String k = string();
					ws();
					expect(':');
					m.put(k, read());
					ws();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (peek(']')) return l;
				do {
					l.add(read());
					ws();
				} while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
			if (!m.lookingAt()) throw error("unexpected '" + c + "'");
			i = m.end();
			return m.group(1) == null && m.group(2) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
		}

		boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) { i++; return true; }
			return false;
		}

		void expect(char c) {
			if (!peek(c)) throw error("'" + c + "' expected");
		}

		String string() {
			StringBuilder sb = new StringBuilder();
			i++;
			while (true) {
				if (i >= s.length()) throw error("open string");
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c != '\\') { sb.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
				}
			}
		}

		@SuppressWarnings("unchecked")
		static void write(StringBuilder sb, Object v) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					if (!first) sb.append(',');
					first = false;
					write(sb, e.getKey());
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				for (int k = 0; k < ((List<Object>) v).size(); k++) {
					if (k > 0) sb.append(',');
					write(sb, ((List<Object>) v).get(k));
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				sb.append('"');
				for (char c : v.toString().toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c == '\n') sb.append("\\n");
					else if (c == '\r') sb.append("\\r");
					else if (c == '\t') sb.append("\\t");
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			}
		}
	}
}
