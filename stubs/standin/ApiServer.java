// Stand-in for the app's API server: a JDK HTTP server on 127.0.0.1 that answers every request of the app from stubs/standin/api-data.json.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApiServer implements HttpHandler {

	public static final int PORT = 18931;
	static final String DATA = "stubs/standin/api-data.json";
	static final String SECRET = "YOUR_SECRET_KEY";
	static final long HASH_WINDOW_MILLIS = 5 * 60 * 1000;
	static final long PLAYING_WINDOW_MILLIS = 60 * 1000;
	static final int COMMENTS_PAGE = 5;
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	static class User {
		ObjectNode data;
		String playbackToken;
		long playedAt;
		long lastVideoId;
		final Map<Long, Long> positions = new HashMap<Long, Long>();
	}

	/** Tracking (/track/...), androidFeedback and user/login calls, as path?decoded-query, in arrival order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	final ObjectMapper mapper = new ObjectMapper();
	final String base;
	final JsonNode data;
	final Map<Long, ObjectNode> programs = new LinkedHashMap<Long, ObjectNode>();
	final Map<Long, ObjectNode> videos = new LinkedHashMap<Long, ObjectNode>();
	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<String, List<JsonNode>> comments = new HashMap<String, List<JsonNode>>();
	long nextCommentId;
	final long started = System.currentTimeMillis();
	HttpServer server;

	ApiServer(int port, String dataPath) throws IOException {
		base = "http://127.0.0.1:" + port;
		data = mapper.readTree(new String(Files.readAllBytes(Paths.get(dataPath)), "UTF-8").replace("{base}", base));
		for (JsonNode p : data.path("programs"))
			programs.put(p.path("id").asLong(), (ObjectNode) p);
		for (JsonNode v : data.path("videos"))
			videos.put(v.path("id").asLong(), (ObjectNode) v);
		for (ObjectNode p : programs.values()) {
			List<JsonNode> eps = episodes(p.path("id").asLong(), 0);
			TreeSet<Integer> seasons = new TreeSet<Integer>();
			for (JsonNode v : eps)
				seasons.add(v.path("seasonNumber").asInt());
			ArrayNode s = p.putArray("seasonNumbersWithContent");
			for (int n : seasons)
				s.add(n);
			p.put("playableMobileEpisodesCount", eps.size());
			if (!eps.isEmpty()) {
				p.put("firstPlayableEpisodeVideoId", eps.get(0).path("id").asLong());
				p.put("latestPlayableEpisodeVideoId", eps.get(eps.size() - 1).path("id").asLong());
			}
		}
		for (JsonNode u : data.path("users")) {
			User user = new User();
			user.data = (ObjectNode) u;
			user.data.put("premiumSubscriber", false);
			users.put(u.path("email").asText(), user);
		}
		for (Iterator<String> it = data.path("comments").getFieldNames(); it.hasNext();) {
			String thread = it.next();
			List<JsonNode> list = new ArrayList<JsonNode>();
			for (JsonNode c : data.path("comments").path(thread)) {
				list.add(c);
				nextCommentId = Math.max(nextCommentId, c.path("id").asLong());
			}
			comments.put(thread, list);
		}
		nextCommentId++;
	}

	public static ApiServer start(int port) throws IOException {
		return start(port, DATA);
	}

	public static ApiServer start(int port, String dataPath) throws IOException {
		ApiServer api = new ApiServer(port, dataPath);
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.server.createContext("/", api);
		api.server.start();
		return api;
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes the user with this e-mail a premium subscriber. */
	public synchronized void makePremium(String email) {
		users.get(email).data.put("premiumSubscriber", true);
	}

	public static void main(String[] args) throws IOException {
		start(PORT, args.length > 0 ? args[0] : DATA);
		System.out.println("API stand-in on http://127.0.0.1:" + PORT);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		// A POST sends its parameters as one JSON object in the body.
		if ("POST".equals(ex.getRequestMethod()))
			for (Iterator<Map.Entry<String, JsonNode>> it = mapper.readTree(ex.getRequestBody()).getFields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				q.put(field.getKey(), field.getValue().asText());
			}
		String token = null;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split(";"))
					if (c.trim().startsWith("authToken="))
						token = c.trim().substring(10);
		User user = token != null ? tokens.get(token) : null;
		try {
			if (path.startsWith("/track/") || path.equals("/api/androidFeedback") || path.equals("/api/user/login"))
				calls.add(path + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
			if (path.startsWith("/api/")) {
				api(ex, path.substring(5), q, user, token);
			} else if (path.startsWith("/vast/")) {
				send(ex, 200, "text/xml; charset=utf-8", vast(data.path("ads").path(path.substring(6))).getBytes("UTF-8"));
			} else if (path.startsWith("/track/")) {
				send(ex, 204, "text/plain", new byte[0]);
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", PNG);
			} else if (path.startsWith("/media/")) {
				send(ex, 200, "video/mp4", "media".getBytes("UTF-8"));
			} else if (path.startsWith("/live/channel/")) {
				send(ex, 200, "text/html; charset=utf-8", channelPage(path.substring(14)).getBytes("UTF-8"));
			} else {
				send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Evtetra Play</p></body></html>".getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	void api(HttpExchange ex, String p, Map<String, String> q, User u, String token) throws IOException {
		long now = System.currentTimeMillis();
		String channel = q.get("channel");
		Object out;
		if (p.startsWith("subtitles/")) {
			JsonNode subs = data.path("subtitles").get(p.substring(10));
			out = subs != null ? subs : Collections.emptyList();
		} else switch (p) {
		case "mobileConfig":
			out = data.path("mobileConfig");
			break;
		case "getMobileStartContent": {
			List<JsonNode> eps = new ArrayList<JsonNode>();
			for (ObjectNode v : videos.values())
				if (v.path("seasonNumber").asInt() > 0 && programs.get(v.path("programId").asLong()).path("channel").asText().equals(channel))
					eps.add(video(v, u));
			Collections.sort(eps, (a, b) -> Long.compare(b.path("shownOnTvDateTimestamp").asLong(), a.path("shownOnTvDateTimestamp").asLong()));
			List<Object> articles = new ArrayList<Object>();
			for (JsonNode a : data.path("articles"))
				articles.add(map("article", a.path("article"), "video", video(videos.get(a.path("videoId").asLong()), u)));
			out = map("newEpisodeVideos", eps, "videoArticles", articles);
			break;
		}
		case "getMobileFindProgramsContent": {
			List<Object> list = new ArrayList<Object>();
			for (ObjectNode pr : programs.values())
				if (pr.path("channel").asText().equals(channel))
					list.add(map("program", pr, "temperature", pr.path("temperature")));
			out = map("programsWithTemperatures", list);
			break;
		}
		case "getMobileProgramContent": {
			ObjectNode pr = programs.get(Long.parseLong(q.get("programId")));
			out = pr == null ? error("NOT_FOUND") : map("program", pr, "seasonNumbers", pr.path("seasonNumbersWithContent"));
			break;
		}
		case "getProgram": {
			ObjectNode pr = programs.get(Long.parseLong(q.get("id")));
			out = pr == null ? error("NOT_FOUND") : pr;
			break;
		}
		case "getMobileSeasonContent": {
			List<JsonNode> eps = new ArrayList<JsonNode>();
			for (JsonNode v : episodes(Long.parseLong(q.get("programId")), Integer.parseInt(q.get("seasonNumber"))))
				eps.add(video(v, u));
			out = map("episodes", eps);
			break;
		}
		case "getVideo": {
			String ts = q.get("deviceTimestamp");
			if (ts == null || !sha1(q.get("deviceId") + ts + SECRET).equalsIgnoreCase(q.get("deviceHash")) || Math.abs(now - Long.parseLong(ts)) > HASH_WINDOW_MILLIS) {
				send(ex, 403, "application/json; charset=utf-8", mapper.writeValueAsBytes(error("INVALID_DEVICE_HASH")));
				return;
			}
			ObjectNode v = videos.get(Long.parseLong(q.get("videoId")));
			out = v == null ? error("NOT_FOUND") : video(v, u);
			break;
		}
		case "getPlayableLiveVideo":
			out = map("refreshTimeoutMillis", 30000, "video", video(videos.get(activeEvent().path("liveVideoId").asLong()), u));
			break;
		case "androidFeedback":
			out = map("success", true, "error", false);
			break;
		case "getImportantTeaser": {
			ObjectNode t = mapper.createObjectNode();
			t.putAll((ObjectNode) data.path("importantTeaser"));
			t.put("video", video(videos.get(t.path("videoId").asLong()), u));
			// The teased broadcast starts startsInMillis after this server: a countdown until then, its video after.
			long left = started + t.path("startsInMillis").asLong() - now;
			ObjectNode timeout = t.putObject("livePlayableVideoWithTimeout");
			timeout.put("expectedChangeTimeoutMillis", Math.max(0, left));
			timeout.put("videoId", left > 0 ? 0 : t.path("videoId").asLong());
			out = t;
			break;
		}
		case "user/login": {
			User found = users.get(q.get("email"));
			String facebookToken = q.get("facebookAccessToken");
			for (User fb : users.values())
				if (fb.data.path("facebookToken").asText().equals(facebookToken))
					found = fb;
			if (found != null && (facebookToken != null || found.data.path("password").asText().equals(q.get("password")))) {
				String t = UUID.randomUUID().toString();
				tokens.put(t, found);
				out = map("success", true, "userData", userData(found, t));
			} else {
				out = map("success", false, "errorCode", "LOGIN_FAIL", "message", data.path("texts").path("loginFail").asText());
			}
			break;
		}
		case "user/info":
			out = u == null ? map("loggedIn", false) : userData(u, token);
			break;
		case "user/sync": {
			String playbackToken = q.get("playbackToken");
			if (u != null) {
				if (u.playbackToken != null && !u.playbackToken.equals(playbackToken) && now - u.playedAt < PLAYING_WINDOW_MILLIS) {
					out = map("success", false, "error", false, "errorCode", "DOMINATION_ERROR", "message", data.path("texts").path("domination").asText());
					break;
				}
				if (playbackToken == null || !playbackToken.equals(u.playbackToken))
					u.playbackToken = UUID.randomUUID().toString();
				playbackToken = u.playbackToken;
				u.playedAt = now;
				u.lastVideoId = Long.parseLong(q.get("videoId"));
				u.positions.put(u.lastVideoId, Long.parseLong(q.get("position")));
			} else if (playbackToken == null) {
				playbackToken = UUID.randomUUID().toString();
			}
			out = map("success", true, "error", false, "playbackToken", playbackToken);
			break;
		}
		case "user/getLastVideo":
			if (u == null)
				out = error("NOT_LOGGED_IN");
			else if (u.lastVideoId == 0)
				out = map("position", 0);
			else
				out = map("position", u.positions.get(u.lastVideoId), "video", video(videos.get(u.lastVideoId), u));
			break;
		case "user/sync/play":
			out = map();
			break;
		case "user/changeFacebookSettings":
			if (u == null) {
				out = error("NOT_LOGGED_IN");
			} else {
				u.data.put("shareCommentsOnFacebook", Boolean.parseBoolean(q.get("enabled")));
				out = map("success", true, "error", false);
			}
			break;
		case "flow/next": {
			long previous = q.containsKey("previousVideoId") ? Long.parseLong(q.get("previousVideoId")) : 0;
			List<Object> options = new ArrayList<Object>();
			List<Long> ids = new ArrayList<Long>();
			ObjectNode prev = videos.get(previous);
			if (prev != null) {
				List<JsonNode> eps = episodes(prev.path("programId").asLong(), 0);
				int i = eps.indexOf(prev);
				if (i >= 0 && i + 1 < eps.size()) {
					ids.add(eps.get(i + 1).path("id").asLong());
					options.add(map("relation", "Nästa avsnitt", "video", video(eps.get(i + 1), u)));
				}
			}
			for (JsonNode id : data.path("flow").path("videoIds"))
				if (id.asLong() != previous && !ids.contains(id.asLong()))
					options.add(map("relation", "Tips", "video", video(videos.get(id.asLong()), u)));
			out = map("room", data.path("flow").path("room"), "options", options);
			break;
		}
		case "vote": {
			out = error("NOT_FOUND");
			for (JsonNode list : data.path("stickies"))
				for (JsonNode s : list)
					if (s.path("type").asText().equals("poll") && s.path("pollId").asText().equals(q.get("pollId")))
						for (JsonNode o : s.path("options"))
							if (o.path("id").asText().equals(q.get("answer"))) {
								((ObjectNode) o).put("result", o.path("result").asInt() + 1);
								((ObjectNode) s).put("totalResult", s.path("totalResult").asInt() + 1);
								out = s;
							}
			break;
		}
		case "comments/postComment": {
			String text = q.get("text") != null ? q.get("text").trim() : "";
			if (u == null || text.isEmpty()) {
				out = error(u == null ? "NOT_LOGGED_IN" : "EMPTY_COMMENT");
				break;
			}
			ObjectNode c = mapper.createObjectNode();
			c.put("id", nextCommentId++);
			c.put("displayName", u.data.path("displayName").asText());
			c.put("text", text);
			c.put("postedTimestamp", now);
			c.put("source", "INTERNAL");
			List<JsonNode> list = comments.get(q.get("threadId"));
			if (list == null)
				comments.put(q.get("threadId"), list = new ArrayList<JsonNode>());
			list.add(c);
			out = map("userData", userData(u, token), "comment", c);
			break;
		}
		case "comments/getComments": {
			List<JsonNode> all = comments.containsKey(q.get("threadId")) ? new ArrayList<JsonNode>(comments.get(q.get("threadId"))) : new ArrayList<JsonNode>();
			Collections.sort(all, (a, b) -> Long.compare(b.path("postedTimestamp").asLong(), a.path("postedTimestamp").asLong()));
			long before = q.containsKey("beforeTimestamp") ? Long.parseLong(q.get("beforeTimestamp")) : Long.MAX_VALUE;
			List<JsonNode> page = new ArrayList<JsonNode>();
			boolean more = false;
			for (JsonNode c : all)
				if (c.path("postedTimestamp").asLong() < before) {
					if (page.size() < COMMENTS_PAGE)
						page.add(c);
					else
						more = true;
				}
			out = map("comments", page, "moreComments", more, "moreCommentsUrl", null, "serverTimestamp", now);
			break;
		}
		case "live/getStickies": {
			JsonNode list = data.path("stickies").get(q.get("liveEventId"));
			out = map("stickies", list != null ? list : Collections.emptyList());
			break;
		}
		case "live/getCurrentEvents": {
			List<JsonNode> events = new ArrayList<JsonNode>();
			for (JsonNode e : data.path("liveEvents")) {
				ObjectNode o = mapper.createObjectNode();
				o.putAll((ObjectNode) e);
				o.put("liveStreamingParams", video(videos.get(e.path("liveVideoId").asLong()), u));
				events.add(o);
			}
			Collections.sort(events, (a, b) -> Long.compare(b.path("startTimestamp").asLong(), a.path("startTimestamp").asLong()));
			out = map("refreshTimeoutMillis", 60000, "liveEvents", events);
			break;
		}
		case "votingProgram/getPublishedVotingProgram":
			out = data.path("votingProgram");
			break;
		case "ads/getRecentAds": {
			List<String> list = new ArrayList<String>();
			for (JsonNode slot : data.path("ads"))
				for (JsonNode a : slot)
					list.add(URLEncoder.encode(mapper.writeValueAsString(map("mediaFiles", Collections.singletonList(a.path("mediaFile")))), "UTF-8"));
			out = list;
			break;
		}
		default:
			send(ex, 404, "application/json; charset=utf-8", mapper.writeValueAsBytes(error("NOT_FOUND")));
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(out));
	}

	/** A video as the app reads it: with its program, and without streams for a premium video the user may not watch. */
	ObjectNode video(JsonNode v, User u) {
		if (v == null)
			return null;
		ObjectNode o = mapper.createObjectNode();
		o.putArray("eventCuePoints");
		o.putArray("reasonsForNoStreams");
		o.putAll((ObjectNode) v);
		o.put("program", programs.get(v.path("programId").asLong()));
		if (v.path("premium").asBoolean() && !v.path("preview").asBoolean() && (u == null || !u.data.path("premiumSubscriber").asBoolean())) {
			o.putArray("streams");
			o.putArray("reasonsForNoStreams").add(data.path("texts").path(u == null ? "premiumLogin" : "premiumOnly").asText());
		}
		return o;
	}

	/** Episodes of a program (of one season, or all for season 0) in season and episode order. */
	List<JsonNode> episodes(long programId, int season) {
		List<JsonNode> eps = new ArrayList<JsonNode>();
		for (ObjectNode v : videos.values())
			if (v.path("programId").asLong() == programId && v.path("seasonNumber").asInt() > 0 && (season == 0 || v.path("seasonNumber").asInt() == season))
				eps.add(v);
		Collections.sort(eps, (a, b) -> a.path("seasonNumber").asInt() != b.path("seasonNumber").asInt()
				? a.path("seasonNumber").asInt() - b.path("seasonNumber").asInt() : a.path("episodeNumber").asInt() - b.path("episodeNumber").asInt());
		return eps;
	}

	JsonNode activeEvent() {
		for (JsonNode e : data.path("liveEvents"))
			if (e.path("active").asBoolean())
				return e;
		return mapper.createObjectNode();
	}

	ObjectNode userData(User u, String token) {
		ObjectNode o = mapper.createObjectNode();
		o.putAll(u.data);
		o.remove("password");
		o.remove("facebookToken");
		o.put("auth", token);
		o.put("loggedIn", true);
		return o;
	}

	/** An error in both of the app's conventions: "error_code" for most types, "errorCode" for BasicResponse and SyncResponse. */
	static Map<String, Object> error(String code) {
		return map("error", true, "error_code", code, "errorCode", code, "success", false);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String sha1(String s) throws IOException {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** VAST 2.0 for one ad slot; tracking URLs point back here. */
	String vast(JsonNode ads) {
		StringBuilder b = new StringBuilder("<VAST version=\"2.0\">");
		for (JsonNode a : ads) {
			String id = a.path("id").asText(), t = base + "/track/";
			b.append("<Ad id=\"").append(id).append("\"><InLine><AdSystem>standin</AdSystem><AdTitle>").append(a.path("title").asText())
					.append("</AdTitle><Impression>").append(t).append("impression?ad=").append(id)
					.append("</Impression><Error>").append(t).append("error?ad=").append(id)
					.append("</Error><Creatives><Creative><Linear><Duration>").append(a.path("duration").asText()).append("</Duration><TrackingEvents>");
			for (String e : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
				b.append("<Tracking event=\"").append(e).append("\">").append(t).append(e).append("?ad=").append(id).append("</Tracking>");
			b.append("</TrackingEvents><VideoClicks><ClickThrough>").append(a.path("clickThrough").asText())
					.append("</ClickThrough></VideoClicks><MediaFiles><MediaFile");
			JsonNode m = a.path("mediaFile");
			for (Iterator<String> it = m.getFieldNames(); it.hasNext();) {
				String k = it.next();
				if (!k.equals("content"))
					b.append(' ').append(k).append("=\"").append(m.path(k).asText()).append('"');
			}
			b.append('>').append(m.path("content").asText()).append("</MediaFile></MediaFiles></Linear></Creative></Creatives>")
					.append("<Extensions><Extension type=\"AdInfo\" name=\"AdInfo\"><AdInfo customaid=\"").append(id).append("\" cid=\"")
					.append(a.path("campaign").asText()).append("\" gid=\"").append(a.path("goal").asText()).append("\"/></Extension></Extensions></InLine></Ad>");
		}
		return b.append("</VAST>").toString();
	}

	/** The live event's push page: polls the event's comments and hands each new one to Android.showToast. */
	String channelPage(String eventId) {
		String thread = "";
		for (JsonNode e : data.path("liveEvents"))
			if (e.path("id").asText().equals(eventId))
				thread = e.path("threadId").asText();
		return "<html><body><script>var seen={},first=1;function poll(){var x=new XMLHttpRequest();"
				+ "x.open('GET','/api/comments/getComments?threadId=" + thread + "');x.onload=function(){var c=JSON.parse(x.responseText).comments;"
				+ "for(var i=c.length-1;i>=0;i--){if(!seen[c[i].id]&&!first)Android.showToast(JSON.stringify(c[i]));seen[c[i].id]=1;}first=0;};x.send();}"
				+ "poll();setInterval(poll,5000);</script></body></html>";
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
