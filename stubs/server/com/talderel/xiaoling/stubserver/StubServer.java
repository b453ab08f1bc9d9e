// Stand-in for the app's REST backend, which cannot be had: a small in-memory server (see the class comment).
package com.talderel.xiaoling.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's REST backend (a test-only stub, not the real service): an in-memory
 * server on 127.0.0.1 built on com.sun.net.httpserver and Gson. Seed data (cities, public events,
 * templates) comes from seed.json beside this class; every other answer is computed from the
 * requests received. The app finds it through the JVM system properties that settings() names.
 *
 * Every path below is relative to baseUrl() = http://127.0.0.1:PORT/api/1.1. Parameters come from
 * the query string, a form body or a JSON body. A refusal is HTTP 200
 * {"success":false,"message":{"code":"ERRnnn"}}; a success is a JSON object without "success".
 * "token" = the Access-Token header; a missing or unknown one is ERR008. Times are in seconds.
 *
 * PUT  /verification  mobileNumber codeType(0 register,1 reset,2 bind)  -> {}
 *      (ERR002 registered number for type 0, ERR004 unknown number for type 1; the code is logged)
 * PUT  /auth  mobileNumber password code                                  -> LOGIN  (register; ERR002, ERR003)
 * POST /auth  account password accountType(0 number, 1 QQ, 2 WeChat, 3 Weibo: account = openId)
 *                                                                          -> LOGIN  (ERR001, ERR027)
 * PUT  /auth  token account password accountType                          -> {"userId":N}
 * POST /auth/resetpasswd  mobileNumber password code                      -> {}     (ERR004, ERR003)
 * POST /auth/{userId}  token curPassword newPassword                      -> {}     (ERR005, ERR007)
 * PUT  /auth/bind  mobileNumber code openId accountType                   -> LOGIN  (ERR003; creates the
 *      user when the number is new)
 * GET  /users/{id}  token                                                 -> USER   (ERR004)
 * POST /users/{id}  token name gender birthday image(Base64, may be empty) -> USER
 * PUT  /users/{id}/getui  token device clientId                           -> {}
 * POST /users/{id}/qqinfo|wcinfo|sinainfo  token openId name gender icon  -> {}
 * GET  /chat/getToken/{id}  token                                         -> {"userId":N,"token":"..."}
 *   LOGIN = {"userId":N,"token":"..","mobileNumber":"..","userName":"..","gender":"..","avatarUrl":".."}
 *   USER  = {"userId":N,"mobileNumber":"..","userName":"..","gender":"..","avatarUrl":".."}
 *   (gender is the string the app sent, e.g. "男", "" before it was set; avatarUrl "" when none)
 *
 * POST /lings  token, JSON body of SendLingInfo/EventLing                 -> {"lingId":N}
 * GET  /lings  token userId fromTime toTime updateTime sort pageStart pageSize
 *      -> {"lings":[ITEM..]}  the user's lings changed at or after updateTime, newest start first,
 *         from offset pageStart, at most pageSize; deleted ones (status 1) only when updateTime > 0
 *   ITEM = {"lingId","status"(0|1),"type","eventId","address","templateId","templateKey",
 *           "numberOfGuests","startTime","endTime","topic","ifInvitation"(1|2|3, host 3),
 *           "host":{"id","userName","image"},"location":{"longitude","latitude","name"}}
 * GET  /lings/{id}  token  -> the sent body plus "id","userId"(host),"locationId","hostId","hostName",
 *      "hostImg","numberOfGuests","createdTime","updatedTime","location":{..,"id"},
 *      "members":[{"userId","userName","mobileNumber","status"}]          (ERR006, ERR007)
 * DELETE /lings/{id}  token (host only)                                   -> {}
 * PUT  /lings/{id}/statuses  token status(4 accept,5 reject,6 arrived) userId -> {"status":1|2|3}
 * GET  /lings/{id}/statuses  token -> {"statuses":[{"userId","status"(1|2|3),"userName","mobileNumber"}]}
 *      (the invitees; userId 0 for numbers not registered)
 * POST /lings/{id}/getPersons  token -> {"allCount":host+accepted,"arriveCount":arrived members}
 * GET  /lings/{id}/moves  token userId -> {"users":[{"userId","walkTime","driveTime","distanceWalk",
 *      "distanceDrive","mobileNumber","name","location":{"time","latitude","longitude"}}]}
 *      the other members that uploaded a position or arrived; metres and seconds
 * POST /lings/{id}/users/{uid}/pokes  token                               -> {"userId":uid,"pokes":N}
 * GET  /lings/{id}/arrived  token -> {"arrivedInfoModels":[A..],"firstArrived":A|null,"lastArrived":A|null}
 *   A = {"lingId","status":6,"phoneNumber","accountId"(null if unregistered),"accountName","updateTime":"secs"}
 * POST /users/{id}/moves  token, JSON {"positions":[{"latitude","longitude","interval"}],
 *      "lingPositions":[{"lingId","driveTime","distanceDrive"}]}  -> {"positions":n,"lingPositions":m}
 *      (positions[0] is the newest fix; a member has arrived when the last ling position for that ling
 *       is under 500 m, or after PUT status 6)
 * GET  /users/{id}/activated  token -> {"activelyLings":[{"lingId","status"(1|3),"phoneNumber",
 *      "longitude","latitude","startTime":"secs"}]}  (start within an hour .. end, not refused)
 * POST /lings/media  token type(0 photo,1 voice) file(Base64)            -> {"url":".../media/N.jpg|amr"}
 * GET  /media/{name}  -> the stored bytes
 * GET  /templates  categoryId groupId pageStart pageSize tVersion
 *      -> {"templates":[{"id","orders","title","ifile","afile","wfile","groupId","imageUrl",
 *          "updateTime","categoryId","width","height","description"}]}
 * GET  /event  cityId(0 = all) pageStart pageSize -> {"eventList":[{"eventId","heat","imageUrl",
 *      "locationName","title","startTime"(secs or null)}]}  from offset pageStart, at most pageSize
 * GET  /event/city  status -> {"cityList":[{"id","name"}]}
 *
 * It stands in for the app's other hosts too; settings() names the property that points the app at
 * each. Answers (GET; an unknown key or id is HTTP 404; SID = an id as LingModule.encryptLingId scrambles it):
 *   /oss/template/thumbnail/2x/{key}   a seed template's imageUrl -> PNG, one solid colour per key
 *   /event-img/{name}                  one of a seed event's imageUrl names -> PNG, one colour per name
 *   /user/{userId}                     the picture that user uploaded as his avatar (none: 404)
 *   /share/{SID}  /share/activity/ling/{SID}  /share/review/{SID}  /share/activity/ling/review/{SID}
 *       HTML of that ling: title, time, place, host, members and their replies; the event ling's
 *       page links to its event's page, the review pages offer xl://xlReport and xl://xlDelete
 *   /share/activity/{SID}  /share/activity/preview/{SID}  HTML of a seed event (title, time, place);
 *       the preview defines initLingPreview(json) and shows what it is handed
 */
public class StubServer {

	/**
	 * Prefix of every REST path. handle strips it, so route sees paths like /lings/3; baseUrl and
	 * store put it back when building URLs.
	 */
	private static final String API = "/api/1.1";
	/**
	 * Text for Member.reply, indexed by its value: 1 no answer, 2 refused, 3 accepted. No code
	 * path sets a reply of 0, so index 0 is never shown.
	 */
	private static final String[] REPLIES = {"", "未回复", "已拒绝", "已接受"};
	/**
	 * Seconds a verification code stays usable after sendCode. That is ten minutes; useCode
	 * refuses an older code with ERR003.
	 */
	private static final long CODE_LIFE = 10 * 60;
	/**
	 * A member whose last reported driving distance to the ling is below this counts as arrived:
	 * 499 m arrives, 500 m does not.
	 */
	private static final int ARRIVED_METRES = 500;

	private final HttpServer mHttp;
	/**
	 * Parsed seed.json, only ever read. Its arrays cities, events and templates feed route,
	 * templateKey, placeholder, hosted, templates and events.
	 */
	private final JsonObject mSeed;
	/**
	 * Server start in seconds. eventStart rounds it down to the hour, so seed events get start
	 * times relative to when this server began.
	 */
	private final long mStartTime = now();
	/**
	 * Only used to draw the six-digit verification codes.
	 */
	private final Random mRandom = new Random();

	/**
	 * Users by id, in creation order. Ids are size+1 and users are never removed, so the user with
	 * id N is the Nth one created.
	 */
	private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	/**
	 * Access token to user id. loginReply removes a user's earlier tokens before adding the new
	 * one, so each user holds at most one valid token.
	 */
	private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
	/**
	 * Newest code per number and type, under the key "mobile#type". A new sendCode replaces the
	 * earlier code for the same pair.
	 */
	private final Map<String, Code> mCodes = new HashMap<String, Code>();
	/**
	 * Lings by id. Deletion only sets a flag and never removes the entry, so ids made from size+1
	 * stay unique.
	 */
	private final Map<Integer, Ling> mLings = new LinkedHashMap<Integer, Ling>();
	/**
	 * Uploaded files. A file's index in this list is the number in its /media/N.ext URL.
	 */
	private final List<byte[]> mMedia = new ArrayList<byte[]>();

	/**
	 * One account; mobile is the key that byNumber matches. Accounts created by bind keep the
	 * empty password, and a type 0 login refuses them with ERR001 until PUT /auth sets a password.
	 */
	private static class User {
		int id;
		String mobile, password = "", name = "", gender = "", avatarUrl = "", chatToken;
		String device, clientId;
		/**
		 * Platform open id keyed by the accountType string ("1", "2", "3"). bind writes it and
		 * login matches it.
		 */
		Map<String, String> openIds = new HashMap<String, String>();
		/**
		 * The last qq, wc or sina info upload, keyed by that path part. It is read back only
		 * through account().
		 */
		Map<String, JsonObject> platformInfo = new HashMap<String, JsonObject>();
		/**
		 * Newest non-zero position from POST /users/{id}/moves. It is one per user, shared by all
		 * lings, unlike Member.lingFix.
		 */
		Fix fix;
	}

	private static class Code {
		String code;
		long sentAt;
		/**
		 * Set once useCode accepts the code, which makes every code single-use.
		 */
		boolean used;
	}

	/**
	 * Used two ways. User.fix fills latitude, longitude and time; Member.lingFix fills
	 * distanceDrive, driveTime and time as the app reported them for one ling.
	 */
	private static class Fix {
		double latitude, longitude;
		int distanceDrive;
		long driveTime, time;
	}

	/**
	 * The host or an invitee of a ling. A member is identified by mobile number, so a number can
	 * be invited before it has an account. arrivedAt is set only the first time arrived() turns
	 * true.
	 */
	private static class Member {
		String mobile;
		int reply = 1;
		boolean arrivedByStatus;
		long arrivedAt;
		int pokes;
		Fix lingFix;
	}

	/**
	 * members.get(0) is always the host, because createLing adds the host first. putStatus,
	 * statuses, numberOfGuests and hosted rely on this. body is the JSON the app posted, kept as
	 * sent.
	 */
	private static class Ling {
		int id, hostId;
		JsonObject body;
		long createdTime, updatedTime;
		boolean deleted;
		List<Member> members = new ArrayList<Member>();
	}

	/** An unknown path or media name: answered with HTTP 404. */
	private static class NotFound extends RuntimeException {
	}

	/**
	 * A checked exception, so every route helper must declare it. handle turns it into HTTP 200
	 * with success false and this code; NotFound goes around it as a 404.
	 */
	private static class Refusal extends Exception {
		final String code;

		Refusal(String code) {
			super(code);
			this.code = code;
		}
	}

	private StubServer(int port) throws IOException {
		// The seed is loaded before the port is bound, so a missing seed.json fails start()
		// instead of a later request.
		InputStream is = StubServer.class.getResourceAsStream("seed.json");
		mSeed = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
		is.close();
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Every path goes to handle, which separates API calls from the picture and page hosts.
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	public static StubServer start(int port) throws IOException {
		// The server is already listening when this returns.
		return new StubServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort() + API;
	}

	/** The JVM system properties that point the app at this server, in the order of ApiUrl. */
	public Map<String, String> settings() {
		// Every host is a path prefix on this single server. handle sends /api/1.1 to route and
		// every other prefix to hosted.
		String root = "http://127.0.0.1:" + mHttp.getAddress().getPort();
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("xiaoling.api.url", root + API);
		s.put("xiaoling.oss.url", root + "/oss");
		s.put("xiaoling.profile.url", root + "/user");
		s.put("xiaoling.share.url", root + "/share");
		s.put("xiaoling.event.img.url", root + "/event-img");
		return s;
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		mHttp.stop(0);
	}

	/** The last code "sent" to this number for this type (0 register, 1 reset, 2 bind), or null. */
	public synchronized String lastCode(String mobile, int codeType) {
		// Reads the key sendCode writes. A code stays readable here after useCode has spent it,
		// because spending only sets used.
		Code c = mCodes.get(number(mobile) + "#" + codeType);
		return c == null ? null : c.code;
	}

	/** For tests: the getui client id and uploaded platform info (keys qq, wc, sina) of this number's user, or null. */
	public synchronized JsonObject account(String mobile) {
		// Found by number, so this is null for a number that never registered or bound.
		User u = byNumber(number(mobile));
		if (u == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("clientId", u.clientId);
		for (Map.Entry<String, JsonObject> e : u.platformInfo.entrySet()) o.add(e.getKey(), e.getValue());
		return o;
	}

	public static void main(String[] args) throws Exception {
		// Port from the first argument, 8080 by default; 0 lets the system pick one.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = start(port);
		System.out.println("Stub server at " + server.baseUrl());
		System.out.print("Start the app with");
		// Prints the settings as -D options, so the app's JVM can be started against this server.
		for (Map.Entry<String, String> e : server.settings().entrySet()) System.out.print(" -D" + e.getKey() + "=" + e.getValue());
		System.out.println();
		// Joining the current thread waits until interrupted, which keeps main alive while the
		// HTTP server's threads answer requests.
		Thread.currentThread().join();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Numbers are matched exactly as the app sends them. */
	private static String number(String s) {
		// null becomes "" so lookups never compare against null. Nothing else is normalised, so
		// the same number with and without a country prefix are two accounts.
		return s == null ? "" : s;
	}

	private static Refusal fail(String code) {
		// Returned rather than thrown, so callers write "throw fail(..)" and the compiler sees
		// that branch end.
		return new Refusal(code);
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange ex) throws IOException {
		// The raw path, with percent escapes left undecoded, is what the regexes in route and
		// hosted see.
		String path = ex.getRequestURI().getRawPath();
		String method = ex.getRequestMethod();
		byte[] out;
		int status = 200;
		String type = "application/json; charset=utf-8";
		try {
			boolean api = path.startsWith(API + "/");
			// Outside /api/1.1 are only the read-only hosts, so any method but GET is a 404 there.
			if (!api && !method.equals("GET")) throw new NotFound();
			// API paths lose their prefix here, so route sees e.g. /lings/3.
			if (api) path = path.substring(API.length());
			Map<String, String> params = new HashMap<String, String>();
			// Query parameters go in first. Form fields in the body are decoded into the same map
			// afterwards, so a body field replaces a query field of the same name.
			decodeForm(ex.getRequestURI().getRawQuery(), params);
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			JsonObject json = null;
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/json")) {
				// A JSON body goes only into json and adds nothing to params. A body that is not a
				// JSON object ends in a RuntimeException, answered below as HTTP 500.
				json = JsonParser.parseString(body).getAsJsonObject();
			} else {
				decodeForm(body, params);
			}
			if (!api) {
				out = hosted(path);
				// The content type follows the host: share pages are HTML, avatars are the raw
				// uploaded bytes, and template and event pictures are PNG.
				type = path.startsWith("/share/") ? "text/html; charset=utf-8" : path.startsWith("/user/") ? "application/octet-stream" : "image/png";
			} else if (method.equals("GET") && path.startsWith("/media/")) {
				out = media(path.substring(7));
				type = "application/octet-stream";
			} else {
				JsonObject reply;
				// Routing runs under the server's monitor. media, hosted, lastCode and account
				// synchronize on the same object, so none of them runs in the middle of a route
				// call.
				synchronized (this) {
					try {
						reply = route(method, path, params, json, ex.getRequestHeaders().getFirst("Access-Token"));
					} catch (Refusal r) {
						// The refusal body is built here rather than in route, so every refusal
						// has the same shape.
						reply = new JsonObject();
						reply.addProperty("success", false);
						JsonObject msg = new JsonObject();
						msg.addProperty("code", r.code);
						reply.add("message", msg);
					}
				}
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (NotFound e) {
			// NotFound from route, media or hosted gives an empty 404.
			status = 404;
			out = new byte[0];
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = new byte[0];
		}
		// Logs every request. The reply text is printed only for 200 JSON answers, so pictures and
		// pages are not dumped; API paths are logged without their prefix.
		System.out.println("[StubServer] " + method + " " + path + " -> " + status + " " + (status == 200 && type.startsWith("application/json") ? new String(out, StandardCharsets.UTF_8) : ""));
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpExchange there is no body. The empty 404 and 500 use it, since
		// a 0 here would mean a chunked body of unknown length.
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * Splits on & and on the first = of each pair. A key without = gets "", and a repeated key
	 * keeps its last value. Both sides are URL-decoded, so "name=a+b%26c" gives name -> "a b&c".
	 */
	private static void decodeForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private synchronized byte[] media(String name) {
		// name is what follows /media/, or the last part of an avatarUrl: digits, a dot and an
		// extension.
		Matcher m = Pattern.compile("(\\d+)\\.\\w+").matcher(name);
		// The extension is not compared with the stored one, so 3.jpg and 3.amr return the same
		// bytes. An index past the list is 404.
		if (!m.matches() || Integer.parseInt(m.group(1)) >= mMedia.size()) throw new NotFound();
		return mMedia.get(Integer.parseInt(m.group(1)));
	}

	private static String[] match(String regex, String path) {
		// Whole-path match (matches, not find), so /lings/(\d+) does not also catch
		// /lings/3/statuses. The result holds group 0, the whole path, then each group; it is null
		// when the path does not match.
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches()) return null;
		String[] groups = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
		return groups;
	}

	/**
	 * Tries each route in order and returns the first one whose method and path fit. A path with
	 * no match, or a known path with a method it has no branch for, falls through to NotFound.
	 */
	private JsonObject route(String method, String path, Map<String, String> p, JsonObject json, String token) throws Refusal {
		String[] g;
		boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
		if (put && path.equals("/verification")) return sendCode(p);
		if (path.equals("/auth")) {
			// PUT /auth does two jobs. With a code it registers and needs no token; without one it
			// needs a token and sets that user's password.
			if (post) return login(p);
			if (put && p.containsKey("code")) return register(p);
			if (put) return setPassword(user(token), p);
		}
		if (post && path.equals("/auth/resetpasswd")) return resetPassword(p);
		if (put && path.equals("/auth/bind")) return bind(p);
		// self refuses ERR007 when the path id is not the token's user.
		if (post && (g = match("/auth/(\\d+)", path)) != null) return changePassword(self(token, g[1]), p);
		if ((g = match("/users/(\\d+)", path)) != null) {
			if (get) {
				// Called only so a missing or unknown token is refused with ERR008. Any valid
				// token may read any user's profile; only POST is limited to one's own.
				user(token);
				User u = mUsers.get(Integer.parseInt(g[1]));
				if (u == null) throw fail("ERR004");
				return userInfo(u);
			}
			if (post) return setUserInfo(self(token, g[1]), p);
		}
		if (put && (g = match("/users/(\\d+)/getui", path)) != null) {
			User u = self(token, g[1]);
			// Device and client id are stored as sent, null when absent. account() hands the
			// client id to tests.
			u.device = p.get("device");
			u.clientId = p.get("clientId");
			return new JsonObject();
		}
		// g[2] is qq, wc or sina and becomes the platformInfo key. Each upload replaces that
		// platform's earlier one, and a missing field becomes JSON null.
		if (post && (g = match("/users/(\\d+)/(qq|wc|sina)info", path)) != null) {
			User u = self(token, g[1]);
			JsonObject info = new JsonObject();
			for (String key : new String[] {"openId", "name", "gender", "icon"}) info.addProperty(key, p.get(key));
			u.platformInfo.put(g[2], info);
			return new JsonObject();
		}
		if (get && (g = match("/chat/getToken/(\\d+)", path)) != null) {
			User u = self(token, g[1]);
			// Made once per user and reused afterwards, e.g. chat-7-<32 hex digits>.
			// RongIM.connect takes the token itself as the IM user id, so this string is the
			// user's chat identity.
			if (u.chatToken == null) u.chatToken = "chat-" + u.id + "-" + UUID.randomUUID().toString().replace("-", "");
			JsonObject o = new JsonObject();
			o.addProperty("userId", u.id);
			o.addProperty("token", u.chatToken);
			return o;
		}
		if (post && (g = match("/users/(\\d+)/moves", path)) != null) return uploadMoves(self(token, g[1]), json);
		if (get && (g = match("/users/(\\d+)/activated", path)) != null) return activated(self(token, g[1]));
		// Any logged-in user may upload. The returned URL is served by GET /media/N without a
		// token.
		if (post && path.equals("/lings/media")) return uploadMedia(user(token), p);
		if (path.equals("/lings")) {
			// Only a JSON body fills json. A form body leaves it null, which createLing refuses
			// with ERR000.
			if (post) return createLing(user(token), json);
			if (get) return listLings(user(token), p);
		}
		if ((g = match("/lings/(\\d+)", path)) != null) {
			User u = user(token);
			// ling() refuses unknown or deleted ids with ERR006 before the method is looked at.
			// GET then needs the caller to be a member (ERR007), and DELETE needs the host.
			Ling l = ling(g[1]);
			if (get) {
				member(l, u);
				return detail(l);
			}
			if (method.equals("DELETE")) {
				if (l.hostId != u.id) throw fail("ERR007");
				// Deletion only sets the flag and moves updatedTime. A listLings call with an
				// earlier updateTime therefore still returns the ling, with status 1, so the app
				// can drop it.
				l.deleted = true;
				l.updatedTime = now();
				return new JsonObject();
			}
		}
		if ((g = match("/lings/(\\d+)/statuses", path)) != null) {
			User u = user(token);
			Ling l = ling(g[1]);
			// GET and PUT both need membership. member() also gives the caller's own Member, which
			// putStatus changes.
			Member me = member(l, u);
			if (get) return statuses(l);
			if (put) return putStatus(l, me, p.get("status"));
		}
		if (post && (g = match("/lings/(\\d+)/getPersons", path)) != null) {
			Ling l = ling(g[1]);
			member(l, user(token));
			int all = 0, arrived = 0;
			for (Member m : l.members) {
				// allCount counts reply 3, which includes the host, whom createLing gives reply 3.
				// arriveCount counts every member arrived() accepts. Example: host, two accepted
				// and one refused, and one accepted member last reported 120 m: allCount 3,
				// arriveCount 1.
				if (m.reply == 3) all++;
				if (arrived(m)) arrived++;
			}
			JsonObject o = new JsonObject();
			o.addProperty("allCount", all);
			o.addProperty("arriveCount", arrived);
			return o;
		}
		if (get && (g = match("/lings/(\\d+)/moves", path)) != null) {
			User u = user(token);
			Ling l = ling(g[1]);
			member(l, u);
			return moves(l, u);
		}
		if (post && (g = match("/lings/(\\d+)/users/(\\d+)/pokes", path)) != null) {
			Ling l = ling(g[1]);
			member(l, user(token));
			// Both caller and target must be members. The target is found by user id, then matched
			// to a member by number.
			User target = mUsers.get(Integer.parseInt(g[2]));
			if (target == null) throw fail("ERR004");
			Member m = member(l, target);
			m.pokes++;
			// The poke is counted and printed; nothing else is sent.
			System.out.println("[StubServer] push to " + target.mobile + ": 催令 ling " + l.id);
			JsonObject o = new JsonObject();
			o.addProperty("userId", target.id);
			o.addProperty("pokes", m.pokes);
			return o;
		}
		if (get && (g = match("/lings/(\\d+)/arrived", path)) != null) {
			Ling l = ling(g[1]);
			member(l, user(token));
			return arrivedSummary(l);
		}
		// Templates, events and cities are seed data and need no token.
		if (get && path.equals("/templates")) return templates(p);
		if (get && path.equals("/event")) return events(p);
		if (get && path.equals("/event/city")) {
			JsonArray list = new JsonArray();
			for (JsonElement e : mSeed.getAsJsonArray("cities")) {
				JsonObject c = e.getAsJsonObject();
				// Without status every seed city is listed. With it, only cities whose status,
				// read as a string, equals the parameter; status=1 matches a seed value of 1 or
				// "1".
				if (!p.containsKey("status") || c.get("status").getAsString().equals(p.get("status"))) {
					JsonObject city = new JsonObject();
					city.add("id", c.get("id"));
					city.add("name", c.get("name"));
					list.add(city);
				}
			}
			JsonObject o = new JsonObject();
			o.add("cityList", list);
			return o;
		}
		// Also reached when a known path gets an unhandled method, e.g. DELETE /lings/3/statuses,
		// after that branch's token and membership checks have passed.
		throw new NotFound();
	}

	// ---------------------------------------------------------------- accounts

	private User user(String token) throws Refusal {
		// A null or unknown token is ERR008. A token replaced by a later login is unknown too,
		// because loginReply removed it.
		Integer id = token == null ? null : mTokens.get(token);
		if (id == null) throw fail("ERR008");
		return mUsers.get(id);
	}

	/** The token's user, who must be the one named in the path. */
	private User self(String token, String pathId) throws Refusal {
		User u = user(token);
		if (u.id != Integer.parseInt(pathId)) throw fail("ERR007");
		return u;
	}

	private User byNumber(String mobile) {
		// Linear scan; the first match is the only one. register refuses a taken number and bind
		// reuses the existing user, so numbers are unique.
		for (User u : mUsers.values()) {
			if (u.mobile.equals(mobile)) return u;
		}
		return null;
	}

	private JsonObject sendCode(Map<String, String> p) throws Refusal {
		String mobile = number(p.get("mobileNumber"));
		String type = p.get("codeType");
		// && binds tighter than ||, so this reads: empty number, or a type other than 0, 1 or 2.
		// Type 2 is accepted for both known and new numbers.
		if (mobile.isEmpty() || !"0".equals(type) && !"1".equals(type) && !"2".equals(type)) throw fail("ERR000");
		if (type.equals("0") && byNumber(mobile) != null) throw fail("ERR002");
		if (type.equals("1") && byNumber(mobile) == null) throw fail("ERR004");
		Code c = new Code();
		// Six digits with leading zeros; e.g. a draw of 4321 gives "004321".
		c.code = String.format("%06d", mRandom.nextInt(1000000));
		c.sentAt = now();
		// Replaces any earlier code for this number and type, so only the newest code is accepted.
		mCodes.put(mobile + "#" + type, c);
		System.out.println("[StubServer] SMS to " + mobile + ": 验证码 " + c.code + " (codeType " + type + ")");
		return new JsonObject();
	}

	private void useCode(String mobile, int type, String code) throws Refusal {
		Code c = mCodes.get(mobile + "#" + type);
		// ERR003 when no code was sent, it was already used, it is more than CODE_LIFE seconds
		// old, or it differs; a null code never equals a stored one. Example: sent at t=1000 and
		// tried at t=1601 gives 601 > 600, so it is refused.
		if (c == null || c.used || now() - c.sentAt > CODE_LIFE || !c.code.equals(code)) throw fail("ERR003");
		// Spent on success, so retrying the same code fails.
		c.used = true;
	}

	private User newUser(String mobile) {
		User u = new User();
		// Ids run 1, 2, 3… in creation order.
		u.id = mUsers.size() + 1;
		u.mobile = mobile;
		mUsers.put(u.id, u);
		return u;
	}

	private JsonObject register(Map<String, String> p) throws Refusal {
		String mobile = number(p.get("mobileNumber"));
		// The number is checked before the code, so a refusal for a taken number leaves the code
		// unspent.
		if (byNumber(mobile) != null) throw fail("ERR002");
		useCode(mobile, 0, p.get("code"));
		User u = newUser(mobile);
		u.password = p.get("password");
		return loginReply(u);
	}

	private JsonObject login(Map<String, String> p) throws Refusal {
		// A missing accountType means 0. Other types look for a user whose open id for exactly
		// that type string equals account. For example, type "2" with "wx-abc" finds the user
		// bound as {"2": "wx-abc"}; if none is bound, the answer is ERR027.
		String type = p.containsKey("accountType") ? p.get("accountType") : "0";
		String account = p.get("account");
		if (type.equals("0")) {
			User u = byNumber(number(account));
			// An account that has no password yet, as bind creates, cannot log in by number.
			if (u == null || u.password.isEmpty() || !u.password.equals(p.get("password"))) throw fail("ERR001");
			return loginReply(u);
		}
		for (User u : mUsers.values()) {
			if (account != null && account.equals(u.openIds.get(type))) return loginReply(u);
		}
		throw fail("ERR027");
	}

	private JsonObject bind(Map<String, String> p) throws Refusal {
		String mobile = number(p.get("mobileNumber"));
		String openId = p.get("openId");
		String type = p.get("accountType");
		if (mobile.isEmpty() || openId == null || openId.isEmpty() || type == null) throw fail("ERR000");
		// The code is spent before anything changes, so a wrong code leaves every binding as it
		// was.
		useCode(mobile, 2, p.get("code"));
		// An open id belongs to at most one user. Binding it here first removes it from any other
		// user that holds it for the same type.
		for (User other : mUsers.values()) {
			if (openId.equals(other.openIds.get(type))) other.openIds.remove(type);
		}
		User u = byNumber(mobile);
		// A new number gets a new user with no password, logged in at once through loginReply.
		if (u == null) u = newUser(mobile);
		u.openIds.put(type, openId);
		return loginReply(u);
	}

	private JsonObject setPassword(User u, Map<String, String> p) throws Refusal {
		String account = p.get("account");
		// account, when sent and not empty, must be the token user's own number. The new password
		// must not be empty.
		if (account != null && !account.isEmpty() && !number(account).equals(u.mobile)) throw fail("ERR007");
		String password = p.get("password");
		if (password == null || password.isEmpty()) throw fail("ERR000");
		u.password = password;
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.id);
		return o;
	}

	private JsonObject resetPassword(Map<String, String> p) throws Refusal {
		String mobile = number(p.get("mobileNumber"));
		User u = byNumber(mobile);
		// An unknown number is refused before the code is looked at, so its code is not spent.
		if (u == null) throw fail("ERR004");
		useCode(mobile, 1, p.get("code"));
		u.password = p.get("password");
		return new JsonObject();
	}

	private JsonObject changePassword(User u, Map<String, String> p) throws Refusal {
		// curPassword must equal the stored one. For a user with no password yet, an empty
		// curPassword passes.
		if (!u.password.equals(p.get("curPassword"))) throw fail("ERR005");
		String password = p.get("newPassword");
		if (password == null || password.isEmpty()) throw fail("ERR000");
		u.password = password;
		return new JsonObject();
	}

	private JsonObject setUserInfo(User u, Map<String, String> p) throws Refusal {
		// Only fields that are present change. name="" clears the name, while leaving name out
		// keeps it.
		if (p.containsKey("name")) u.name = p.get("name");
		if (p.containsKey("gender")) u.gender = p.get("gender");
		String image = p.get("image");
		// An empty image keeps the avatar. A non-empty one is stored as a new media file, and its
		// /media URL becomes avatarUrl.
		if (image != null && !image.isEmpty()) u.avatarUrl = store(image, "jpg");
		return userInfo(u);
	}

	private JsonObject userInfo(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.id);
		o.addProperty("mobileNumber", u.mobile);
		o.addProperty("userName", u.name);
		o.addProperty("gender", u.gender);
		o.addProperty("avatarUrl", u.avatarUrl);
		return o;
	}

	private JsonObject loginReply(User u) {
		// Register, login and bind all come here. Each issues a fresh token and drops the user's
		// older ones, so only the newest session stays logged in.
		mTokens.values().removeIf(id -> id == u.id);
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, u.id);
		JsonObject o = userInfo(u);
		o.addProperty("token", token);
		return o;
	}

	private String store(String base64, String ext) throws Refusal {
		byte[] data;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			// Input it cannot decode is ERR000.
			data = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw fail("ERR000");
		}
		if (data.length == 0) throw fail("ERR000");
		mMedia.add(data);
		// The index becomes the file name; e.g. the third upload overall is .../media/2.jpg.
		return baseUrl() + "/media/" + (mMedia.size() - 1) + "." + ext;
	}

	private JsonObject uploadMedia(User u, Map<String, String> p) throws Refusal {
		String file = p.get("file");
		if (file == null) throw fail("ERR000");
		JsonObject o = new JsonObject();
		// Type 1 is stored under .amr and anything else, including no type, under .jpg. The
		// extension only shapes the URL.
		o.addProperty("url", store(file, "1".equals(p.get("type")) ? "amr" : "jpg"));
		return o;
	}

	// ---------------------------------------------------------------- lings

	private Ling ling(String id) throws Refusal {
		Ling l = mLings.get(Integer.parseInt(id));
		// A deleted ling is treated like an unknown one by every ling route.
		if (l == null || l.deleted) throw fail("ERR006");
		return l;
	}

	private Member memberOf(Ling l, User u) {
		for (Member m : l.members) {
			// Matched by number, not user id. An invitation sent to a number before it registered
			// therefore applies to the account later made with it.
			if (m.mobile.equals(u.mobile)) return m;
		}
		return null;
	}

	private Member member(Ling l, User u) throws Refusal {
		Member m = memberOf(l, u);
		if (m == null) throw fail("ERR007");
		return m;
	}

	private boolean arrived(Member m) {
		// && binds tighter than ||. A later upload of 600 m takes back an arrival that came from
		// distance, although arrivedAt stays set; an arrival from status 6 stays until status 5.
		return m.arrivedByStatus || m.lingFix != null && m.lingFix.distanceDrive < ARRIVED_METRES;
	}

	private void noteArrival(Ling l, Member m) {
		// Only the first arrival is recorded. arrivedAt keeps that moment, and updatedTime moves
		// so list syncs pick up the change.
		if (m.arrivedAt == 0 && arrived(m)) {
			m.arrivedAt = now();
			l.updatedTime = m.arrivedAt;
		}
	}

	private JsonObject createLing(User host, JsonObject body) throws Refusal {
		if (body == null) throw fail("ERR000");
		Ling l = new Ling();
		l.id = mLings.size() + 1;
		l.hostId = host.id;
		l.body = body;
		l.createdTime = l.updatedTime = now();
		Member h = new Member();
		h.mobile = host.mobile;
		// The host is the first member, already accepted.
		h.reply = 3;
		l.members.add(h);
		// Invitees come from the optional mobileNumbers array. Empty numbers, the host's own
		// number and repeats are skipped, so [host, "A", "", "A", "B"] adds A and B.
		if (body.has("mobileNumbers") && body.get("mobileNumbers").isJsonArray()) {
			for (JsonElement e : body.getAsJsonArray("mobileNumbers")) {
				String mobile = number(e.getAsString());
				boolean known = mobile.isEmpty();
				for (Member m : l.members) known |= m.mobile.equals(mobile);
				if (known) continue;
				Member m = new Member();
				m.mobile = mobile;
				l.members.add(m);
			}
		}
		mLings.put(l.id, l);
		JsonObject o = new JsonObject();
		o.addProperty("lingId", l.id);
		return o;
	}

	private static long getLong(JsonObject o, String key) {
		// A missing or null field reads as 0. A present field must be numeric, or Gson throws and
		// the request ends as a 500.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
	}

	private static String getString(JsonObject o, String key) {
		// A missing or null field reads as "".
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private JsonObject location(Ling l) {
		// Works on a copy, so the defaults added below never change the stored body. Missing
		// coordinates become 0.0 and a missing name "", so callers can read all three without
		// checks.
		JsonObject loc = l.body.has("location") && l.body.get("location").isJsonObject()
				? l.body.getAsJsonObject("location").deepCopy() : new JsonObject();
		if (!loc.has("latitude")) loc.addProperty("latitude", 0.0);
		if (!loc.has("longitude")) loc.addProperty("longitude", 0.0);
		if (!loc.has("name") || loc.get("name").isJsonNull()) loc.addProperty("name", "");
		return loc;
	}

	private String templateKey(Ling l) {
		// Type 1 is an event ling: eventId is looked up among the seed events. Otherwise
		// templateId is looked up among the seed templates. The result is that entry's imageUrl,
		// or UNKNOWN when nothing matches.
		int type = (int) getLong(l.body, "type");
		String list = type == 1 ? "events" : "templates";
		String idKey = type == 1 ? "eventId" : "id";
		long id = getLong(l.body, type == 1 ? "eventId" : "templateId");
		for (JsonElement e : mSeed.getAsJsonArray(list)) {
			if (e.getAsJsonObject().get(idKey).getAsLong() == id) return e.getAsJsonObject().get("imageUrl").getAsString();
		}
		return "UNKNOWN";
	}

	private JsonObject lingItem(Ling l, Member me) {
		User host = mUsers.get(l.hostId);
		JsonObject loc = location(l);
		JsonObject o = new JsonObject();
		o.addProperty("lingId", l.id);
		o.addProperty("status", l.deleted ? 1 : 0);
		o.addProperty("type", getLong(l.body, "type"));
		o.addProperty("eventId", getLong(l.body, "eventId"));
		o.addProperty("address", loc.get("name").getAsString());
		o.addProperty("templateId", getLong(l.body, "templateId"));
		o.addProperty("templateKey", templateKey(l));
		// Guests exclude the host, who is members[0].
		o.addProperty("numberOfGuests", l.members.size() - 1);
		o.addProperty("startTime", getLong(l.body, "startTime"));
		o.addProperty("endTime", getLong(l.body, "endTime"));
		// The item's topic is the body's title.
		o.addProperty("topic", getString(l.body, "title"));
		// The viewer's own reply: the host sees 3, and each invitee sees his own answer.
		o.addProperty("ifInvitation", me.reply);
		JsonObject h = new JsonObject();
		h.addProperty("id", host.id);
		h.addProperty("userName", host.name);
		h.addProperty("image", host.avatarUrl);
		o.add("host", h);
		JsonObject location = new JsonObject();
		location.add("longitude", loc.get("longitude"));
		location.add("latitude", loc.get("latitude"));
		location.add("name", loc.get("name"));
		o.add("location", location);
		return o;
	}

	private JsonObject listLings(User u, Map<String, String> p) {
		long updateTime = parseLong(p.get("updateTime"));
		long from = parseLong(p.get("fromTime")), to = parseLong(p.get("toTime"));
		List<Ling> found = new ArrayList<Ling>();
		for (Ling l : mLings.values()) {
			long start = getLong(l.body, "startTime");
			// Skips lings the user is not in and lings unchanged since updateTime. A full load
			// (updateTime 0) also skips deleted lings.
			if (memberOf(l, u) == null || l.updatedTime < updateTime || l.deleted && updateTime == 0) continue;
			// fromTime and toTime bound the start time, both ends inclusive; 0 means no bound.
			if (from != 0 && start < from || to != 0 && start > to) continue;
			found.add(l);
		}
		// Newest start first. List.sort is stable, so equal starts keep id order.
		found.sort((a, b) -> Long.compare(getLong(b.body, "startTime"), getLong(a.body, "startTime")));
		JsonArray lings = new JsonArray();
		// Without pageSize, everything from pageStart on is returned.
		for (Ling l : page(found, (int) parseLong(p.get("pageStart")), p.containsKey("pageSize") ? (int) parseLong(p.get("pageSize")) : found.size())) {
			lings.add(lingItem(l, memberOf(l, u)));
		}
		JsonObject o = new JsonObject();
		o.add("lings", lings);
		return o;
	}

	private static long parseLong(String s) {
		// An absent or empty value is 0. Anything else must be a whole number, or the request ends
		// as a 500.
		return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
	}

	private static <T> List<T> page(List<T> list, int start, int count) {
		// start is clamped into [0, size] and the end into [start, size], so a start past the end
		// or a negative count gives an empty page. For 7 items, start 5 and count 10 give items 5
		// and 6. The result is a view of list.
		start = Math.max(0, Math.min(start, list.size()));
		return list.subList(start, Math.max(start, Math.min(list.size(), start + count)));
	}

	private JsonObject memberJson(Member m) {
		User u = byNumber(m.mobile);
		JsonObject o = new JsonObject();
		// A number without an account gives userId 0 and userName "".
		o.addProperty("userId", u == null ? 0 : u.id);
		o.addProperty("userName", u == null ? "" : u.name);
		o.addProperty("mobileNumber", m.mobile);
		o.addProperty("status", m.reply);
		return o;
	}

	private JsonObject detail(Ling l) {
		User host = mUsers.get(l.hostId);
		// Starts from a copy of the posted body, so every field the app sent comes back, then sets
		// the id and host fields. The ling id also serves as locationId and location.id.
		JsonObject o = l.body.deepCopy();
		JsonObject loc = location(l);
		loc.addProperty("id", l.id);
		o.add("location", loc);
		o.addProperty("id", l.id);
		o.addProperty("userId", host.id);
		o.addProperty("locationId", l.id);
		o.addProperty("hostId", host.id);
		o.addProperty("hostName", host.name);
		o.addProperty("hostImg", host.avatarUrl);
		o.addProperty("numberOfGuests", l.members.size() - 1);
		o.addProperty("createdTime", l.createdTime);
		o.addProperty("updatedTime", l.updatedTime);
		JsonArray members = new JsonArray();
		for (Member m : l.members) members.add(memberJson(m));
		o.add("members", members);
		return o;
	}

	private JsonObject statuses(Ling l) {
		JsonArray list = new JsonArray();
		// Starts at index 1, which leaves out the host.
		for (Member m : l.members.subList(1, l.members.size())) list.add(memberJson(m));
		JsonObject o = new JsonObject();
		o.add("statuses", list);
		return o;
	}

	private JsonObject putStatus(Ling l, Member me, String status) throws Refusal {
		// The host may only send 6. From the host, 4, 5 or anything else is ERR007; from an
		// invitee, a value other than 4, 5 or 6 is ERR000.
		boolean host = me == l.members.get(0);
		if ("4".equals(status) && !host) {
			me.reply = 3;
		} else if ("5".equals(status) && !host) {
			me.reply = 2;
			// Refusing also withdraws an arrival by status. A last distance under 500 m still
			// counts as arrived.
			me.arrivedByStatus = false;
		} else if ("6".equals(status)) {
			// Arriving implies accepting.
			me.reply = 3;
			me.arrivedByStatus = true;
			noteArrival(l, me);
		} else {
			throw fail(host ? "ERR007" : "ERR000");
		}
		// Every accepted change moves updatedTime, so list syncs return the ling again.
		l.updatedTime = now();
		JsonObject o = new JsonObject();
		o.addProperty("status", me.reply);
		return o;
	}

	/** Great-circle distance in metres. */
	private static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180;
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		// Haversine on a sphere of 6371000 m, rounded to whole metres; two points 0.01 degree of
		// latitude apart give 1112 m.
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	private JsonObject moves(Ling l, User viewer) {
		JsonObject place = location(l);
		JsonArray users = new JsonArray();
		for (Member m : l.members) {
			User u = byNumber(m.mobile);
			// Skips the viewer and numbers without an account.
			if (u == null || u == viewer) continue;
			Fix fix = u.fix;
			// A member with no position, no distance report and no arrival has nothing to show and
			// is left out.
			if (fix == null && m.lingFix == null && !arrived(m)) continue;
			// Walking distance is the straight line from the user's newest position to the ling's
			// place. Without a position the reported driving distance is used, and without either
			// it is 0.
			int walk = fix != null ? distance(fix.latitude, fix.longitude, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble())
					: m.lingFix != null ? m.lingFix.distanceDrive : 0;
			// Driving distance is the reported one. Without a report it is 0 for someone arrived
			// by status, else the straight-line walking distance.
			int drive = m.lingFix != null ? m.lingFix.distanceDrive : m.arrivedByStatus ? 0 : walk;
			JsonObject o = new JsonObject();
			o.addProperty("userId", u.id);
			o.addProperty("distanceWalk", walk);
			// Integer seconds; e.g. 1000 m gives 800 s.
			o.addProperty("walkTime", walk * 4 / 5); // 1.25 m/s
			o.addProperty("distanceDrive", drive);
			// A reported driveTime is used as is; otherwise 2500 m gives 300 s.
			o.addProperty("driveTime", m.lingFix != null ? m.lingFix.driveTime : drive * 3 / 25); // 30 km/h
			o.addProperty("mobileNumber", u.mobile);
			o.addProperty("name", u.name);
			JsonObject location = new JsonObject();
			// Time of the newest position, else of the last distance report, else of the arrival.
			// Coordinates are 0 without a position.
			location.addProperty("time", fix != null ? fix.time : m.lingFix != null ? m.lingFix.time : m.arrivedAt);
			location.addProperty("latitude", fix != null ? fix.latitude : 0);
			location.addProperty("longitude", fix != null ? fix.longitude : 0);
			o.add("location", location);
			users.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("users", users);
		return o;
	}

	private JsonObject uploadMoves(User u, JsonObject body) throws Refusal {
		if (body == null) throw fail("ERR000");
		int positions = 0, lingPositions = 0;
		JsonArray list = body.has("positions") ? body.getAsJsonArray("positions") : new JsonArray();
		if (list.size() > 0) {
			// Only the first entry, the newest, becomes the user's position; the rest are only
			// counted.
			JsonObject newest = list.get(0).getAsJsonObject();
			double lat = newest.get("latitude").getAsDouble(), lng = newest.get("longitude").getAsDouble();
			// A 0,0 position is not stored and the earlier one stays, but it still counts in
			// positions.
			if (lat != 0 || lng != 0) {
				u.fix = new Fix();
				u.fix.latitude = lat;
				u.fix.longitude = lng;
				u.fix.time = now();
			}
			positions = list.size();
		}
		list = body.has("lingPositions") ? body.getAsJsonArray("lingPositions") : new JsonArray();
		for (JsonElement e : list) {
			JsonObject lp = e.getAsJsonObject();
			Ling l = mLings.get(lp.get("lingId").getAsInt());
			// Entries for unknown or deleted lings, or for lings the user is not in, are skipped
			// and not counted.
			Member m = l == null || l.deleted ? null : memberOf(l, u);
			if (m == null) continue;
			// Each entry replaces the member's last distance report for that ling and may record
			// the first arrival.
			m.lingFix = new Fix();
			m.lingFix.distanceDrive = lp.get("distanceDrive").getAsInt();
			m.lingFix.driveTime = lp.get("driveTime").getAsLong();
			m.lingFix.time = now();
			noteArrival(l, m);
			lingPositions++;
		}
		JsonObject o = new JsonObject();
		o.addProperty("positions", positions);
		o.addProperty("lingPositions", lingPositions);
		return o;
	}

	private JsonObject activated(User u) {
		long now = now();
		JsonArray list = new JsonArray();
		for (Ling l : mLings.values()) {
			Member m = memberOf(l, u);
			long start = getLong(l.body, "startTime");
			// Lists lings from one hour before start until endTime, both inclusive, for members
			// who have not refused. Start 10:00 and end 12:00 are listed from 9:00 to 12:00. A
			// ling without endTime reads 0 and never shows.
			if (l.deleted || m == null || m.reply == 2 || start - 3600 > now || getLong(l.body, "endTime") < now) continue;
			JsonObject loc = location(l);
			JsonObject o = new JsonObject();
			o.addProperty("lingId", l.id);
			o.addProperty("status", m.reply);
			o.addProperty("phoneNumber", u.mobile);
			o.add("longitude", loc.get("longitude"));
			o.add("latitude", loc.get("latitude"));
			o.addProperty("startTime", String.valueOf(start));
			list.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("activelyLings", list);
		return o;
	}

	private JsonObject arrivedSummary(Ling l) {
		List<Member> arrived = new ArrayList<Member>();
		for (Member m : l.members) {
			if (arrived(m)) arrived.add(m);
		}
		// Earliest arrival first, so firstArrived and lastArrived are the ends of the list. Equal
		// times keep member order because the sort is stable.
		arrived.sort((a, b) -> Long.compare(a.arrivedAt, b.arrivedAt));
		JsonArray list = new JsonArray();
		for (Member m : arrived) {
			User u = byNumber(m.mobile);
			JsonObject o = new JsonObject();
			o.addProperty("lingId", l.id);
			o.addProperty("status", 6);
			o.addProperty("phoneNumber", m.mobile);
			// accountId and accountName are JSON null for a number without an account.
			o.add("accountId", u == null ? JsonNull.INSTANCE : new JsonPrimitive(u.id));
			o.add("accountName", u == null ? JsonNull.INSTANCE : new JsonPrimitive(u.name));
			o.addProperty("updateTime", String.valueOf(m.arrivedAt));
			list.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("arrivedInfoModels", list);
		o.add("firstArrived", list.size() == 0 ? JsonNull.INSTANCE : list.get(0));
		o.add("lastArrived", list.size() == 0 ? JsonNull.INSTANCE : list.get(list.size() - 1));
		return o;
	}

	// ---------------------------------------------------------------- the other hosts

	/** A GET on the picture and page hosts (see the class comment). */
	private synchronized byte[] hosted(String path) throws IOException {
		String[] g;
		// Runs under the same lock as route because it reads users and lings.
		if ((g = match("/oss/template/thumbnail/2x/([^/]+)", path)) != null) return placeholder("templates", g[1]);
		if ((g = match("/event-img/([^/]+)", path)) != null) return placeholder("events", g[1]);
		if ((g = match("/user/(\\d+)", path)) != null) {
			User u = mUsers.get(Integer.parseInt(g[1]));
			if (u == null || u.avatarUrl.isEmpty()) throw new NotFound();
			// The avatar's media index is the last part of its avatarUrl, so .../media/4.jpg gives
			// file 4.
			return media(u.avatarUrl.substring(u.avatarUrl.lastIndexOf('/') + 1));
		}
		String page;
		// The empty alternative is plain /share/{SID}; g[1] tells the four ling pages apart.
		if ((g = match("/share(/review|/activity/ling/review|/activity/ling|)/(-?\\d+)", path)) != null) {
			// The path carries the scrambled id, and scramble turns it back into the ling id.
			Ling l = mLings.get(scramble(Integer.parseInt(g[2])));
			if (l == null || l.deleted) throw new NotFound();
			StringBuilder b = new StringBuilder(p(time(getLong(l.body, "startTime")) + " - " + time(getLong(l.body, "endTime"))));
			// The host is members[0]. who shows a user's name when set, else the number.
			b.append(p(location(l).get("name").getAsString())).append(p("发起人 " + who(l.members.get(0).mobile))).append("<ul>");
			for (Member m : l.members.subList(1, l.members.size())) {
				b.append("<li>").append(esc(who(m.mobile) + " " + REPLIES[m.reply] + (arrived(m) ? " 已到达" : ""))).append("</li>");
			}
			b.append("</ul>");
			if (g[1].endsWith("review")) b.append("<a href=\"xl://xlReport\">举报</a> <a href=\"xl://xlDelete\">删除</a>");
			if (g[1].equals("/activity/ling")) {
				// An event ling links to its event's page, with the eventId scrambled the same
				// way.
				b.append("<a href=\"" + settings().get("xiaoling.share.url") + "/activity/" + scramble((int) getLong(l.body, "eventId")) + "\">活动详情</a>");
			}
			page = html(getString(l.body, "title"), b.toString());
		} else if ((g = match("/share/activity(/preview|)/(-?\\d+)", path)) != null) {
			JsonObject ev = null;
			for (JsonElement e : mSeed.getAsJsonArray("events")) {
				// No break, so if two seed events shared an id, the last one would win.
				if (e.getAsJsonObject().get("eventId").getAsInt() == scramble(Integer.parseInt(g[2]))) ev = e.getAsJsonObject();
			}
			if (ev == null) throw new NotFound();
			JsonElement start = eventStart(ev);
			// An event whose start is null is shown as 长期.
			String body = p(start.isJsonNull() ? "长期" : time(start.getAsLong())) + p(ev.get("locationName").getAsString());
			if (!g[1].isEmpty()) {
				// The preview defines initLingPreview for the app to call with a JSON string. Keys
				// containing "image" become img elements with that src; every other key becomes a
				// paragraph holding its value as text.
				body += "<div id=\"preview\"></div><script>function initLingPreview(json) { var o = JSON.parse(json), d = document.getElementById('preview');"
						+ " d.innerHTML = ''; for (var k in o) { var e = document.createElement(/image/.test(k) ? 'img' : 'p');"
						+ " e[/image/.test(k) ? 'src' : 'textContent'] = o[k]; d.appendChild(e); } }</script>";
			}
			page = html(ev.get("title").getAsString(), body);
		} else {
			throw new NotFound();
		}
		return page.getBytes(StandardCharsets.UTF_8);
	}

	/** LingModule.encryptLingId, which is its own inverse: it swaps the middle bytes and the low nibbles and XORs 0xAAAAAA. */
	private static int scramble(int id) {
		int x = id ^ 0xAAAAAA;
		return x & 0xFF000000 | (x & 0xFF00) << 8 | (x & 0xFF0000) >> 8 | (x & 0xF) << 4 | (x & 0xF0) >> 4;
	}

	/** The placeholder picture's colour (opaque ARGB) for a template or event picture key. */
	public static int colour(String key) {
		// Alpha is forced opaque and the low 24 bits of the key's hashCode give the RGB.
		return 0xFF000000 | key.hashCode();
	}

	/** A small PNG of colour(key), for a key named in the imageUrl of one of the seed's list. */
	private byte[] placeholder(String list, String key) throws IOException {
		boolean known = false;
		for (JsonElement e : mSeed.getAsJsonArray(list)) {
			// A seed imageUrl may list several keys separated by commas; the key must equal one of
			// them exactly.
			known |= Arrays.asList(e.getAsJsonObject().get("imageUrl").getAsString().split(",")).contains(key);
		}
		if (!known) throw new NotFound();
		int[] pixels = new int[32 * 32];
		Arrays.fill(pixels, colour(key));
		// TYPE_INT_RGB drops alpha, so each PNG pixel holds the low 24 bits of colour(key).
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 32, 32, pixels, 0, 32);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private String who(String mobile) {
		User u = byNumber(mobile);
		return u == null || u.name.isEmpty() ? mobile : u.name;
	}

	private static String time(long seconds) {
		// Formatted in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	private static String esc(String text) {
		// & is escaped first so the entities made for < and > are not escaped again. Quotes are
		// left as they are, so the result belongs in text, not in attributes.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String p(String text) {
		return "<p>" + esc(text) + "</p>";
	}

	private static String html(String title, String body) {
		// The title is escaped here. body goes in unchanged, so callers escape its text through p
		// and esc.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	// ---------------------------------------------------------------- seed data

	private JsonElement eventStart(JsonObject ev) {
		JsonElement offset = ev.get("startOffsetHours");
		// A null startOffsetHours gives no start: null in /event and 长期 on the page. Otherwise the
		// start is that many hours after the hour the server started; started at 10:25 with offset
		// 3, it is 13:00.
		return offset.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(mStartTime / 3600 * 3600 + offset.getAsLong() * 3600);
	}

	private JsonObject templates(Map<String, String> p) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : mSeed.getAsJsonArray("templates")) {
			JsonObject t = e.getAsJsonObject();
			// categoryId and groupId each filter only when sent, compared as strings. The seed
			// objects are returned unchanged.
			if (p.containsKey("categoryId") && !t.get("categoryId").getAsString().equals(p.get("categoryId"))) continue;
			if (p.containsKey("groupId") && !t.get("groupId").getAsString().equals(p.get("groupId"))) continue;
			found.add(t);
		}
		JsonArray list = new JsonArray();
		for (JsonObject t : page(found, (int) parseLong(p.get("pageStart")), p.containsKey("pageSize") ? (int) parseLong(p.get("pageSize")) : found.size())) {
			list.add(t);
		}
		JsonObject o = new JsonObject();
		o.add("templates", list);
		return o;
	}

	private JsonObject events(Map<String, String> p) {
		long cityId = parseLong(p.get("cityId"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : mSeed.getAsJsonArray("events")) {
			JsonObject ev = e.getAsJsonObject();
			// A cityId of 0, or none, keeps every event.
			if (cityId == 0 || ev.get("cityId").getAsLong() == cityId) found.add(ev);
		}
		int start = (int) parseLong(p.get("pageStart"));
		int count = p.containsKey("pageSize") ? (int) parseLong(p.get("pageSize")) : found.size();
		JsonArray list = new JsonArray();
		for (JsonObject ev : page(found, start, count)) {
			int heat = ev.get("heat").getAsInt();
			for (Ling l : mLings.values()) {
				// heat is the seed heat plus one for each stored type 1 ling with this eventId. It
				// is counted only for the events on this page.
				if (getLong(l.body, "type") == 1 && getLong(l.body, "eventId") == ev.get("eventId").getAsLong()) heat++;
			}
			JsonObject o = new JsonObject();
			o.add("eventId", ev.get("eventId"));
			o.addProperty("heat", heat);
			o.add("imageUrl", ev.get("imageUrl"));
			o.add("locationName", ev.get("locationName"));
			o.add("title", ev.get("title"));
			o.add("startTime", eventStart(ev));
			list.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("eventList", list);
		return o;
	}
}
