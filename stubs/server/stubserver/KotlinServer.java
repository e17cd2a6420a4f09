/*
 * Replacement of the app's API server (the Kotlin app: Constants.BASE_URL and LOGIN_HOST_URL),
 * which can't be reached here. State lives in memory, seeded from seed-kotlin.json; every answer is
 * computed from it.
 *
 * Wire contract (the app's WebClient matches it):
 * - Base path: BASE_URL = http://<host>:<port>/v2; LOGIN_HOST_URL = http://<host>:<port> (the login
 *   page is GET /login). Uploaded and seeded images are served at /files/<media_id>.<ext>; a seeded
 *   clip (m-clip.mp4, a one-second solid-colour H.264 clip) at /files/<media_id>.mp4, its media's video_url.
 * - Requests: GET with query options; POST with form fields as application/x-www-form-urlencoded
 *   or multipart/form-data (files as file parts named "images"). A list field is either repeated
 *   (name or name[]) or one field holding a JSON array string; both are read.
 * - Auth: headers X-Token: <token> and X-User-Id: <userId>. Endpoints under /me, the vote list,
 *   votes, replies, create and report need them; the others read them when present (is_liked,
 *   is_disliked). A missing or unknown token there answers LOGIN_REQUIRED.
 * - Success: HTTP 200, the body is the JSON object itself (no envelope).
 * - Error: HTTP 4xx/5xx with {"code": <int>, "message": "..."}. Codes: 100 NO_MORE_ITEM (HTTP 404:
 *   the page is past the end, or empty), 4 LOGIN_REQUIRED (HTTP 401), 400 BAD_REQUEST (HTTP 400),
 *   403 FORBIDDEN (HTTP 403: someone else's board), 404 NOT_FOUND (HTTP 404); a fault of the server
 *   itself is HTTP 500 with a plain-text body.
 * - Paging: page (1-based) and count; a page with no items answers NO_MORE_ITEM. The vote list
 *   pages by next_url, an absolute URL (http://...) that the client requests as it is.
 * - Login: the page's form posts to /login (or /register to make an account); on success it goes to
 *   wc2app://login_success?token=<token>&userId=<id>.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.Http.Fail;
import stubserver.Http.Part;
import stubserver.Http.Req;
import stubserver.Http.Res;

import static stubserver.Http.o;

/**
 * Answers HTTP requests from in-memory maps of users, media, tags, shares, comments and boards,
 * which the constructor fills from the seed. handle sends /files/ paths to file and /login and
 * /register to loginPage, and answers 404 for any path outside /v2/. It strips /v2 from the rest
 * and passes it to api, which tries its route patterns in order, so the catch-all share-list route
 * comes after every more specific /share route. Lists are sorted by ordered and cut by page, and a
 * page past the end throws NO_MORE_ITEM. viewer reads the token headers when present, me requires
 * them, and writes take new ids from the next counters.
 */
final class KotlinServer implements Http.App {
	static final int NO_MORE_ITEM = 100, LOGIN_REQUIRED = 4, BAD_REQUEST = 400, FORBIDDEN = 403, NOT_FOUND = 404;
	static final String PREFIX = "/v2";

	static final class User {
		int id;
		String nickname, email, password, token;
	}

	static final class Media {
		String id, format; // png | jpeg | gif
		int width, height;
		byte[] data, video; // video: an MP4 clip whose still is data
		Color average;
	}

	static final class Tag {
		String id, name;
		boolean adult;
	}

	static final class Share {
		int id, userId, shareCount;
		String caption;
		boolean adult;
		long created, updated;
		List<String> media = new ArrayList<>(), tags = new ArrayList<>();
		Set<Integer> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>();
	}

	static final class Comment {
		String id, parentId, msg, mediaId;
		int shareId, userId;
		long created, updated;
	}

	static final class Board {
		String id, name;
		int userId;
		long created, updated;
		List<Integer> shares = new ArrayList<>(); // newest first
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Media> media = new LinkedHashMap<>();
	final Map<String, Tag> tags = new LinkedHashMap<>(); // by lower-case name
	final Map<Integer, Share> shares = new LinkedHashMap<>();
	final Map<String, Comment> comments = new LinkedHashMap<>();
	final Map<String, Board> boards = new LinkedHashMap<>();
	final List<JsonObject> reports = new ArrayList<>();
	JsonArray directories;
	JsonObject android, version;
	int nextShare = 1, nextMedia = 1, nextComment = 1, nextBoard = 1, nextTag = 1;
	private final SecureRandom random = new SecureRandom();

	KotlinServer() throws Exception {
		JsonObject seed = Http.seed("seed-kotlin.json");
		long now = now();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			User added = addUser(u.get("nickname").getAsString(), u.get("email").getAsString(), u.get("password").getAsString());
			if (u.has("token")) added.token = u.get("token").getAsString();
		}
		for (JsonElement e : seed.getAsJsonArray("media")) {
			JsonObject m = e.getAsJsonObject();
			Color c = Color.decode(m.get("color").getAsString());
			byte[] png = Http.png(m.get("width").getAsInt(), m.get("height").getAsInt(), c);
			Media added = addMedia(m.get("id").getAsString(), png, Http.Image.read(png));
			if (m.has("video")) added.video = Http.seedBytes(m.get("video").getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("tags")) {
			JsonObject t = e.getAsJsonObject();
			tag(t.get("name").getAsString()).adult = t.has("is_adult") && t.get("is_adult").getAsBoolean();
		}
		for (JsonElement e : seed.getAsJsonArray("shares")) {
			JsonObject j = e.getAsJsonObject();
			Share s = new Share();
			s.id = nextShare++;
			s.userId = j.get("user").getAsInt();
			s.caption = j.get("caption").getAsString();
			s.adult = j.has("is_adult") && j.get("is_adult").getAsBoolean();
			s.shareCount = j.has("share_count") ? j.get("share_count").getAsInt() : 0;
			s.created = s.updated = now - j.get("age_minutes").getAsLong() * 60;
			for (JsonElement x : j.getAsJsonArray("media")) s.media.add(x.getAsString());
			for (JsonElement x : j.getAsJsonArray("tags")) s.tags.add(tag(x.getAsString()).name);
			if (j.has("likes")) for (JsonElement x : j.getAsJsonArray("likes")) s.likes.add(x.getAsInt());
			if (j.has("dislikes")) for (JsonElement x : j.getAsJsonArray("dislikes")) s.dislikes.add(x.getAsInt());
			shares.put(s.id, s);
			if (j.has("comments")) {
				for (JsonElement x : j.getAsJsonArray("comments")) {
					JsonObject c = x.getAsJsonObject();
					Comment top = addComment(s, null, c.get("user").getAsInt(), c.get("msg").getAsString(), null, s.created + 60);
					if (c.has("replies")) {
						for (JsonElement y : c.getAsJsonArray("replies")) {
							JsonObject rj = y.getAsJsonObject();
							addComment(s, top, rj.get("user").getAsInt(), rj.get("msg").getAsString(), null, s.created + 120);
						}
					}
				}
			}
		}
		for (JsonElement e : seed.getAsJsonArray("boards")) {
			JsonObject j = e.getAsJsonObject();
			Board b = addBoard(j.get("user").getAsInt(), j.get("name").getAsString());
			for (JsonElement x : j.getAsJsonArray("shares")) b.shares.add(x.getAsInt());
		}
		directories = seed.getAsJsonArray("directories");
		android = seed.getAsJsonObject("android");
		version = seed.has("version") && seed.get("version").isJsonObject() ? seed.getAsJsonObject("version") : null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Fail err(int http, int code, String message) {
		return new Fail(Res.json(http, o("code", code, "message", message)));
	}

	static Fail noMore() {
		return err(404, NO_MORE_ITEM, "no more item");
	}

	@Override
	public Res handle(Req r) throws Exception {
		if (r.path.startsWith("/files/")) return file(r);
		if (r.path.equals("/login") || r.path.equals("/register")) return loginPage(r);
		if (!r.path.startsWith(PREFIX + "/")) throw err(404, NOT_FOUND, "no such path: " + r.path);
		JsonObject body = api(r, r.path.substring(PREFIX.length()));
		return Res.json(200, body);
	}

	private JsonObject api(Req r, String p) throws Exception {
		r.route = p;
		if (r.is("GET", "/system/property")) {
			JsonArray dirs = new JsonArray();
			for (JsonElement d : directories) dirs.add(directory(d.getAsJsonObject(), r));
			return o("directory_list", dirs, "version", version, "android", android);
		}
		if (r.is("GET", "/me")) return o("me", user(me(r), true));
		if (r.is("GET", "/me/boards")) {
			User me = me(r);
			List<Board> mine = boards.values().stream().filter(b -> b.userId == me.id)
					.sorted(Comparator.comparingLong((Board b) -> -b.updated)).collect(Collectors.toList());
			JsonObject out = o("board_list", json(page(mine, r, 10), b -> board(b, r, me)));
			String shareId = r.p("share_id");
			if (shareId != null) {
				List<Board> holding = mine.stream().filter(b -> b.shares.contains(intOf(shareId))).collect(Collectors.toList());
				if (!holding.isEmpty()) out.add("share_in_boards", json(holding, b -> board(b, r, me)));
			}
			return out;
		}
		if (r.is("GET", "/me/board/remove")) {
			User me = me(r);
			List<String> ids = r.list("board_ids");
			for (String id : ids) ownBoard(me, id);
			ids.forEach(boards::remove);
			return o("removed", ids);
		}
		if (r.is("POST", "/me/board/create")) {
			User me = me(r);
			String name = r.p("name", "").trim();
			if (name.isEmpty()) throw err(400, BAD_REQUEST, "name is required");
			return o("board", board(addBoard(me.id, name), r, me));
		}
		if (r.is("GET", "/me/board/([^/]+)/add-share")) {
			User me = me(r);
			Board b = ownBoard(me, r.g(1));
			Share s = share(r.p("share_id"));
			b.shares.remove((Integer) s.id);
			b.shares.add(0, s.id);
			b.updated = now();
			return o("board", board(b, r, me));
		}
		if (r.is("GET", "/me/board/([^/]+)/remove-share")) {
			User me = me(r);
			Board b = ownBoard(me, r.g(1));
			List<String> ids = r.list("share_ids");
			if (r.p("share_id") != null) ids.add(r.p("share_id"));
			if (ids.isEmpty()) throw err(400, BAD_REQUEST, "share_id or share_ids is required");
			for (String id : ids) b.shares.remove((Integer) intOf(id));
			b.updated = now();
			return o("board", board(b, r, me));
		}
		if (r.is("GET", "/me/board/([^/]*)")) {
			User me = me(r);
			Board b = ownBoard(me, r.g(1));
			List<Share> list = b.shares.stream().map(shares::get).filter(s -> s != null).collect(Collectors.toList());
			return items(list, r, me);
		}
		if (r.is("GET", "/me/shares")) {
			User me = me(r);
			return items(ordered(shares.values().stream().filter(s -> s.userId == me.id), r), r, me);
		}
		if (r.is("GET", "/share/vote-list")) return voteList(r);
		if (r.is("GET", "/share/tag")) {
			String name = r.p("tag_name", "").trim().toLowerCase();
			return items(ordered(shares.values().stream().filter(s -> s.tags.stream().anyMatch(t -> t.toLowerCase().equals(name))), r), r, viewer(r));
		}
		if (r.is("GET", "/share/search")) {
			String text = r.p("q", "").trim().toLowerCase();
			if (text.isEmpty()) throw err(400, BAD_REQUEST, "q is required");
			return items(ordered(shares.values().stream().filter(s -> s.caption.toLowerCase().contains(text)
					|| s.tags.stream().anyMatch(t -> t.toLowerCase().contains(text))), r), r, viewer(r));
		}
		if (r.is("GET", "/share/(\\d+)/vote/(like|dislike|cancel)")) {
			User me = me(r);
			Share s = share(r.g(1));
			s.likes.remove(me.id);
			s.dislikes.remove(me.id);
			if (r.g(2).equals("like")) s.likes.add(me.id);
			if (r.g(2).equals("dislike")) s.dislikes.add(me.id);
			return o("share", share(s, r, me));
		}
		if (r.is("POST", "/share/create")) return createShare(r);
		if (r.is("POST", "/share/(\\d+)/reply")) {
			User me = me(r);
			Share s = share(r.g(1));
			return o("comment", comment(reply(r, me, s, null), r, me, true));
		}
		if (r.is("POST", "/share/(\\d+)/comment/([^/]+)/reply")) {
			User me = me(r);
			Share s = share(r.g(1));
			return o("reply", comment(reply(r, me, s, topComment(s, r.g(2))), r, me, false));
		}
		if (r.is("GET", "/share/(\\d+)/comment")) {
			Share s = share(r.g(1));
			User viewer = viewer(r);
			List<Comment> top = comments.values().stream().filter(c -> c.shareId == s.id && c.parentId == null).collect(Collectors.toList());
			return o("comment_list", json(page(top, r, 10), c -> comment(c, r, viewer, true)));
		}
		if (r.is("GET", "/share/(\\d+)/comment/([^/]+)")) {
			Share s = share(r.g(1));
			Comment top = topComment(s, r.g(2));
			User viewer = viewer(r);
			return o("comment_reply_list", json(page(replies(top), r, 10), c -> comment(c, r, viewer, false)));
		}
		if (r.is("POST", "/share/(\\d+)/report")) {
			User me = me(r);
			Share s = share(r.g(1));
			String type = r.p("type", "");
			if (type.isEmpty()) throw err(400, BAD_REQUEST, "type is required");
			JsonObject report = o("report_id", reports.size() + 1, "share_id", s.id, "user_id", me.id, "type", type,
					"content", r.p("content"), "contact", r.p("contact"), "create_time", now());
			reports.add(report);
			return o("report", report);
		}
		if (r.is("POST", "/media/list")) {
			List<String> ids = new ArrayList<>();
			for (String v : r.list("id_list")) for (String id : v.split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
			JsonArray list = new JsonArray();
			for (String id : ids) if (media.containsKey(id)) list.add(media(media.get(id), r));
			return o("media_list", list);
		}
		if (r.is("GET", "/tag/search")) {
			String text = r.p("q", "").trim().toLowerCase();
			int count = r.i("count", 10);
			List<Tag> found = tags.values().stream().filter(t -> t.name.toLowerCase().contains(text))
					.sorted(Comparator.comparingInt((Tag t) -> -shareCount(t)).thenComparing(t -> t.name))
					.limit(count > 0 ? count : Long.MAX_VALUE).collect(Collectors.toList());
			return o("q", r.p("q", ""), "item_data", json(found, t -> tag(t, r)));
		}
		if (r.is("GET", "/share/[\\w-]+")) {
			return items(ordered(shares.values().stream(), r), r, viewer(r));
		}
		throw err(404, NOT_FOUND, "no such endpoint: " + r.method + " " + p);
	}

	// ----- lists

	private JsonObject items(List<Share> list, Req r, User viewer) {
		return o("items", json(page(list, r, 30), s -> share(s, r, viewer)), "is_pagination", true);
	}

	/** order = latest (default) | hot | trending. */
	private List<Share> ordered(java.util.stream.Stream<Share> st, Req r) {
		String order = r.p("order", "latest");
		long now = now();
		Comparator<Share> c;
		if (order.equals("hot")) {
			c = Comparator.comparingDouble(s -> -score(s));
		} else if (order.equals("trending")) {
			c = Comparator.comparingDouble(s -> -(score(s) + 1) / Math.pow((now - s.created) / 3600.0 + 2, 1.5));
		} else {
			c = Comparator.comparingLong(s -> -s.created);
		}
		return st.sorted(c.thenComparingInt(s -> -s.id)).collect(Collectors.toList());
	}

	private double score(Share s) {
		return s.likes.size() - s.dislikes.size() + 2 * commentCount(s) + s.shareCount;
	}

	static <T> List<T> page(List<T> all, Req r, int defCount) {
		int page = Math.max(1, r.i("page", 1)), count = r.i("count", defCount);
		if (count <= 0) count = defCount;
		long from = (long) (page - 1) * count;
		if (from >= all.size()) throw noMore();
		return all.subList((int) from, (int) Math.min(all.size(), from + count));
	}

	/** Others' shares the user hasn't voted on, oldest first, ten a page; next_url carries the last id. */
	private JsonObject voteList(Req r) {
		User viewer = me(r);
		int after = r.i("after", 0);
		List<Share> left = shares.values().stream()
				.filter(s -> s.id > after && s.userId != viewer.id && !s.likes.contains(viewer.id) && !s.dislikes.contains(viewer.id))
				.limit(10).collect(Collectors.toList());
		if (left.isEmpty()) throw noMore();
		String next = r.origin + PREFIX + "/share/vote-list?after=" + left.get(left.size() - 1).id;
		return o("items", json(left, s -> share(s, r, viewer)), "next_url", next);
	}

	// ----- writes

	private JsonObject createShare(Req r) {
		User me = me(r);
		List<Part> images = r.files("images");
		if (images.isEmpty()) throw err(400, BAD_REQUEST, "an image is required");
		List<String> tagNames = r.list("tags");
		if (tagNames.size() > 5) throw err(400, BAD_REQUEST, "at most 5 tags");
		Share s = new Share();
		for (Part part : images) s.media.add(upload(part).id);
		s.id = nextShare++;
		s.userId = me.id;
		s.caption = r.p("caption", "");
		s.created = s.updated = now();
		for (String t : tagNames) if (!t.trim().isEmpty()) s.tags.add(tag(t.trim()).name);
		shares.put(s.id, s);
		return share(s, r, me);
	}

	private Comment reply(Req r, User me, Share s, Comment parent) {
		String msg = r.p("msg", "");
		String mediaId = r.p("media_id");
		List<Part> images = r.files("images");
		if (!images.isEmpty()) mediaId = upload(images.get(0)).id;
		else if (mediaId != null && !media.containsKey(mediaId)) throw err(404, NOT_FOUND, "no such media: " + mediaId);
		if (msg.trim().isEmpty() && mediaId == null) throw err(400, BAD_REQUEST, "msg or an image is required");
		return addComment(s, parent, me.id, msg, mediaId, now());
	}

	private Media upload(Part part) {
		Http.Image img = Http.Image.read(part.data);
		if (img == null || !(img.format.equals("png") || img.format.equals("jpeg") || img.format.equals("gif"))) {
			throw err(400, BAD_REQUEST, "not a JPEG, PNG or GIF image: " + part.fileName);
		}
		return addMedia("m" + nextMedia++, part.data, img);
	}

	private Media addMedia(String id, byte[] data, Http.Image img) {
		Media m = new Media();
		m.id = id;
		m.format = img.format;
		m.width = img.width;
		m.height = img.height;
		m.data = data;
		m.average = img.average;
		media.put(m.id, m);
		return m;
	}

	private User addUser(String nickname, String email, String password) {
		User u = new User();
		u.id = users.size() + 1;
		u.nickname = nickname;
		u.email = email;
		u.password = password;
		byte[] t = new byte[16];
		random.nextBytes(t);
		u.token = new java.math.BigInteger(1, t).toString(16);
		users.put(u.id, u);
		return u;
	}

	private Comment addComment(Share s, Comment parent, int userId, String msg, String mediaId, long time) {
		Comment c = new Comment();
		c.id = "c" + nextComment++;
		c.shareId = s.id;
		c.parentId = parent == null ? null : parent.id;
		c.userId = userId;
		c.msg = msg;
		c.mediaId = mediaId;
		c.created = c.updated = time;
		comments.put(c.id, c);
		if (parent != null) parent.updated = time;
		return c;
	}

	private Board addBoard(int userId, String name) {
		Board b = new Board();
		b.id = "b" + nextBoard++;
		b.userId = userId;
		b.name = name;
		b.created = b.updated = now();
		boards.put(b.id, b);
		return b;
	}

	private Tag tag(String name) {
		return tags.computeIfAbsent(name.toLowerCase(), k -> {
			Tag t = new Tag();
			t.id = "t" + nextTag++;
			t.name = name;
			return t;
		});
	}

	// ----- lookups

	private User viewer(Req r) {
		String token = r.header("X-Token");
		if (token == null || token.isEmpty()) return null;
		for (User u : users.values()) {
			if (u.token.equals(token) && (r.header("X-User-Id") == null || r.header("X-User-Id").equals(u.id + ""))) return u;
		}
		return null;
	}

	private User me(Req r) {
		User u = viewer(r);
		if (u == null) throw err(401, LOGIN_REQUIRED, "login required");
		return u;
	}

	private Board ownBoard(User me, String id) {
		Board b = boards.get(id);
		if (b == null) throw err(404, NOT_FOUND, "no such board: " + id);
		if (b.userId != me.id) throw err(403, FORBIDDEN, "not your board: " + id);
		return b;
	}

	private Share share(String id) {
		Share s = shares.get(intOf(id));
		if (s == null) throw err(404, NOT_FOUND, "no such share: " + id);
		return s;
	}

	private Comment topComment(Share s, String id) {
		Comment c = comments.get(id);
		if (c == null || c.shareId != s.id || c.parentId != null) throw err(404, NOT_FOUND, "no such comment: " + id);
		return c;
	}

	private List<Comment> replies(Comment top) {
		return comments.values().stream().filter(c -> top.id.equals(c.parentId)).collect(Collectors.toList());
	}

	private int commentCount(Share s) {
		return (int) comments.values().stream().filter(c -> c.shareId == s.id).count();
	}

	private int shareCount(Tag t) {
		return (int) shares.values().stream().filter(s -> s.tags.contains(t.name)).count();
	}

	static int intOf(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			throw err(400, BAD_REQUEST, "not a number: " + s);
		}
	}

	// ----- JSON models (names as the app's model classes read them)

	static <T> JsonArray json(List<T> list, java.util.function.Function<T, JsonElement> f) {
		JsonArray a = new JsonArray();
		for (T t : list) a.add(f.apply(t));
		return a;
	}

	private JsonObject user(User u, boolean self) {
		long count = shares.values().stream().filter(s -> s.userId == u.id).count();
		return o("user_id", u.id, "nickname", u.nickname, "status", "active", "email", self ? u.email : null,
				"meta_data", o("share_count", count));
	}

	private JsonObject media(Media m, Req r) {
		String url = r.origin + "/files/" + m.id + "." + (m.format.equals("jpeg") ? "jpg" : m.format);
		return o("media_id", m.id, "file_ext", "image/" + m.format, "width", m.width, "height", m.height,
				"file_size", m.data.length, "status", "active", "process_status", "processed",
				"raw_url", url, "big_url", url, "normal_url", url, "small_url", url,
				"dominant_start", Http.hex(m.average), "dominant_end", Http.hex(m.average),
				"placeholder", Http.base64(Http.png(4, 4, m.average)),
				"type", m.video == null ? "image" : "video", "video_url", m.video == null ? null : r.origin + "/files/" + m.id + ".mp4");
	}

	private JsonObject tag(Tag t, Req r) {
		String url = r.origin + PREFIX + "/share/tag?tag_name=" + URLEncoder.encode(t.name, StandardCharsets.UTF_8);
		return o("tag_id", t.id, "name", t.name, "is_adult", t.adult, "no_of_share", shareCount(t), "url", url);
	}

	private JsonObject share(Share s, Req r, User viewer) {
		List<JsonElement> ms = s.media.stream().map(id -> (JsonElement) media(media.get(id), r)).collect(Collectors.toList());
		List<JsonElement> ts = s.tags.stream().map(n -> (JsonElement) tag(tags.get(n.toLowerCase()), r)).collect(Collectors.toList());
		return o("share_id", s.id, "caption", s.caption, "like_count", s.likes.size(), "dislike_count", s.dislikes.size(),
				"vote_score", s.likes.size() - s.dislikes.size(), "comment_count", commentCount(s), "share_count", s.shareCount,
				"is_adult", s.adult || s.tags.stream().anyMatch(n -> tags.get(n.toLowerCase()).adult),
				"is_liked", viewer != null && s.likes.contains(viewer.id), "is_disliked", viewer != null && s.dislikes.contains(viewer.id),
				"status", "active", "create_time", s.created, "update_time", s.updated,
				"media_list", ms, "tag_list", ts, "user", user(users.get(s.userId), false));
	}

	private JsonObject comment(Comment c, Req r, User viewer, boolean withReplies) {
		List<Comment> replies = c.parentId == null ? replies(c) : List.of();
		JsonObject o = o("comment_id", c.id, "share_id", c.shareId, "no_of_reply", replies.size(), "like_count", 0,
				"max_reply_like_count", 0, "msg", c.msg, "status", "active", "create_time", c.created,
				"last_reply_time", replies.isEmpty() ? c.created : replies.get(replies.size() - 1).created, "updateTime", c.updated,
				"media", c.mediaId == null ? null : media(media.get(c.mediaId), r), "user", user(users.get(c.userId), false));
		// a top-level comment carries page 1 of its replies (10, as /comment/{id} pages them); the rest page through /comment/{id}
		o.add("reply_list", json(withReplies ? replies.subList(0, Math.min(10, replies.size())) : List.of(), x -> comment(x, r, viewer, false)));
		return o;
	}

	private JsonObject board(Board b, Req r, User viewer) {
		Share last = b.shares.stream().map(shares::get).filter(s -> s != null).findFirst().orElse(null);
		return o("user_id", b.userId, "board_id", b.id, "name", b.name, "last_share_id", last == null ? 0 : last.id,
				"no_of_share", b.shares.size(), "last_share", last == null ? null : share(last, r, viewer),
				"create_time", b.created, "update_time", b.updated);
	}

	/** A seed directory: "directory" with items, or "tag" naming a tag; thumbnails by media id. */
	private JsonObject directory(JsonObject d, Req r) {
		JsonObject out = o("dir_id", d.get("dir_id").getAsString(), "name", d.get("name").getAsString(), "type", d.get("type").getAsString());
		if (d.has("thumbnail")) out.add("thumbnail", media(media.get(d.get("thumbnail").getAsString()), r));
		if (d.has("tag")) out.add("object", tag(tag(d.get("tag").getAsString()), r));
		if (d.has("items")) {
			JsonArray items = new JsonArray();
			for (JsonElement x : d.getAsJsonArray("items")) items.add(directory(x.getAsJsonObject(), r));
			out.add("items", items);
		}
		return out;
	}

	// ----- files and the login page

	private Res file(Req r) {
		String name = r.path.substring("/files/".length());
		Media m = media.get(name.replaceFirst("\\.[a-z]+$", ""));
		if (m == null) throw err(404, NOT_FOUND, "no such file: " + name);
		if (name.endsWith(".mp4")) {
			if (m.video == null) throw err(404, NOT_FOUND, "no such file: " + name);
			return new Res(200, "video/mp4", m.video);
		}
		return new Res(200, "image/" + m.format, m.data);
	}

	private Res loginPage(Req r) {
		String error = "";
		if (r.method.equals("POST")) {
			String email = r.p("email", "").trim(), password = r.p("password", "");
			User found = null;
			if (r.path.equals("/register")) {
				String nickname = r.p("nickname", "").trim();
				boolean taken = users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email));
				if (nickname.isEmpty() || email.isEmpty() || password.isEmpty()) error = "請填寫所有欄位";
				else if (taken) error = "此電郵已被使用";
				else found = addUser(nickname, email, password);
			} else {
				found = users.values().stream().filter(u -> u.email.equalsIgnoreCase(email) && u.password.equals(password)).findFirst().orElse(null);
				if (found == null) error = "電郵或密碼不正確";
			}
			if (found != null) {
				String target = "wc2app://login_success?token=" + found.token + "&userId=" + found.id;
				return Res.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登入</title></head><body>"
						+ "<p>登入成功</p><p><a id=\"done\" href=\"" + Http.html(target) + "\">返回應用程式</a></p>"
						+ "<script>location.href = document.getElementById('done').href;</script></body></html>");
			}
		}
		return Res.text(r.method.equals("POST") ? 400 : 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>登入</title></head><body>"
				+ (error.isEmpty() ? "" : "<p style=\"color:#C62828\">" + Http.html(error) + "</p>")
				+ "<form method=\"post\" action=\"/login\"><h3>登入</h3>"
				+ "<p><input name=\"email\" type=\"email\" placeholder=\"電郵\"></p>"
				+ "<p><input name=\"password\" type=\"password\" placeholder=\"密碼\"></p>"
				+ "<p><button type=\"submit\">登入</button></p></form>"
				+ "<form method=\"post\" action=\"/register\"><h3>註冊</h3>"
				+ "<p><input name=\"nickname\" placeholder=\"暱稱\"></p>"
				+ "<p><input name=\"email\" type=\"email\" placeholder=\"電郵\"></p>"
				+ "<p><input name=\"password\" type=\"password\" placeholder=\"密碼\"></p>"
				+ "<p><button type=\"submit\">註冊</button></p></form></body></html>");
	}
}
