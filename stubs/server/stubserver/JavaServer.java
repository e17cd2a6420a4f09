/*
 * Replacement of the older Java app's servers (the hosts api.photoshare.example,
 * api.captions.example, api.captionapp.example, api.example, api-server.example, ad.example and
 * report.example), which can't be reached here. State lives in memory, seeded from seed-java.json;
 * every answer is computed from it.
 *
 * The app calls fixed http URLs; the JVM's http.proxyHost/http.proxyPort point them here, so this
 * server takes proxy-style requests (absolute URI in the request line, the Host names the host) as
 * well as direct ones. The path places each call: /java/{WhatsCAP|CaptionApp|app}/apis/<endpoint>
 * on the api hosts; on ad.example /java/ad/appsadss.api (the ad source of an app id, XML
 * <items><itemsInfo><adkey/><adparam/><appsettings/></itemsInfo></items>), /java/ad/adlist.api (the
 * in-house ads, XML <itemsInfo><item><id/><url/><urlmode/><image/><timing/><logurl/></item>...)
 * and /java/ad/adlog.api (an ad shown); on report.example /java/report/reportdaily.api (a day's
 * usage counts: form date, data = AES of {"<category>":{"<value>":n}} under the report key).
 * Images are served at /files/<name> (the custom layouts' button images are the PNGs beside the
 * seed) and public photo links at /p/<photoId> on whichever host was asked.
 *
 * Answers are HTTP 200 JSON beans: BasicResponse's keys returnStatus ("OK" | "FAIL"), reason (the
 * error text), message, erCode (404 = no record) and checksum, beside each bean's own fields. An
 * unknown path answers HTTP 404 with a FAIL bean. Query, form and multipart fields are read alike;
 * an array field repeats its name. The fields util/Encrypter makes are AES/ECB/PKCS5 text read back
 * with the request's tm and the app's base keys (see decrypt()). A Facebook login of a linked
 * publisher gives the app the social connectionid as its token and rpuserid as its user id, so a
 * linked connection's id serves as that user's token.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Http.Part;
import stubserver.Http.Req;
import stubserver.Http.Res;

import static stubserver.Http.o;

final class JavaServer implements Http.App {
	static final int PER_PAGE = 10, RANK_PER_PAGE = 20;
	static final long RECAPTION_CAT = 21, FOOTBALL_RECAPTION_CAT = 28;
	static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8:00");
	/** The base keys the app's Encrypter calls name; the key is the bytes of base key + tm. */
	static final String[] BASE_KEYS = {"YOUR_ENCRYPTION_KEY", "CAP441", "<ENCRYPTION_KEY>", "ENCRYPTION_KEY_PLACEHOLDER",
			"YOUR_BASE_KEY", "ENCRYPTER_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", "YOUR_REPORT_ENC_KEY"};

	static final class Cat {
		long id, parent;
		String name;
		int proi;
		boolean adult, publish;
		JsonObject layout;
	}

	static final class Nature {
		long id;
		String name, strId;
		int proi;
		boolean publish;
	}

	static final class Tag {
		long id, nature;
		String name;
		boolean adult;
	}

	static final class User {
		String id, name, email, password, token;
		long shares; // shares of the user's photos counted before this run (seed)
	}

	static final class Photo {
		long id, original, likes, shares, added;
		String userId, caption = "", captionTop = "", captionBottom = "", creationName = "", title = "", country, lang, file;
		int width, height;
		boolean adult, instant;
		Set<Long> cats = new LinkedHashSet<>(), tags = new LinkedHashSet<>();
		List<String> actors = new ArrayList<>();
	}

	static final class Comment {
		long id, photoId, byPhoto, added;
		String userId, name, img, message;
	}

	static final class Social {
		String id, type, rpuid, name, email, img, gender, userId, data, recaptionData;
	}

	static final class AdPhoto {
		long id, views, clicks, shares;
		String caption, url, shareWords, file, by;
		int width, height;
		boolean showShareBar, showSCShareBar;
	}

	final JsonObject seed;
	final Map<Long, Cat> cats = new LinkedHashMap<>();
	final Map<Long, Nature> natures = new LinkedHashMap<>();
	final Map<Long, Tag> tags = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Long, Photo> photos = new LinkedHashMap<>();
	final Map<Long, Comment> comments = new LinkedHashMap<>();
	final Map<String, Social> socials = new LinkedHashMap<>();
	final Map<Long, AdPhoto> adPhotos = new LinkedHashMap<>();
	final Map<Long, long[]> featureCounts = new LinkedHashMap<>(); // id -> {enters, shares}
	final Map<String, String[]> migrations = new LinkedHashMap<>();
	final Map<String, Integer> searchCounts = new LinkedHashMap<>();
	final LinkedList<String> recentSearches = new LinkedList<>();
	final Map<String, Long> adViews = new LinkedHashMap<>(); // "<appid>/<ad id>" -> views
	final Map<String, String> pushTokens = new LinkedHashMap<>(); // UDID -> push token
	final List<JsonObject> photoReports = new ArrayList<>(), usageReports = new ArrayList<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();

	JavaServer() throws Exception {
		seed = Http.seed("seed-java.json");
		long now = System.currentTimeMillis();
		for (JsonElement e : seed.getAsJsonArray("categories")) addCat(e.getAsJsonObject(), 0);
		for (JsonElement e : seed.getAsJsonArray("natures")) {
			JsonObject j = e.getAsJsonObject();
			Nature n = new Nature();
			n.id = j.get("id").getAsLong();
			n.name = str(j, "name");
			n.strId = str(j, "strId");
			n.proi = j.get("proi").getAsInt();
			n.publish = bool(j, "publish");
			natures.put(n.id, n);
		}
		for (JsonElement e : seed.getAsJsonArray("tags")) {
			JsonObject j = e.getAsJsonObject();
			Tag t = new Tag();
			t.id = j.get("id").getAsLong();
			t.name = str(j, "name");
			t.nature = j.get("nature").getAsLong();
			t.adult = bool(j, "adult");
			tags.put(t.id, t);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject j = e.getAsJsonObject();
			User u = addUser(str(j, "id"), str(j, "name"), str(j, "email"), str(j, "password"));
			u.token = str(j, "token");
			u.shares = j.has("shares") ? j.get("shares").getAsLong() : 0;
		}
		for (JsonElement e : seed.getAsJsonArray("photos")) {
			JsonObject j = e.getAsJsonObject();
			Photo p = new Photo();
			p.id = photos.size() + 1;
			p.userId = str(j, "user");
			p.caption = str(j, "caption");
			p.captionTop = j.has("captionTop") ? str(j, "captionTop") : "";
			p.captionBottom = j.has("captionBottom") ? str(j, "captionBottom") : "";
			p.original = j.has("original") ? j.get("original").getAsLong() : 0;
			p.likes = j.has("like") ? j.get("like").getAsLong() : 0;
			p.shares = j.has("share") ? j.get("share").getAsLong() : 0;
			p.adult = bool(j, "adult");
			p.instant = bool(j, "instant");
			p.country = j.has("country") ? str(j, "country") : null;
			p.added = now - j.get("ageHours").getAsLong() * 3600_000L;
			for (JsonElement x : j.getAsJsonArray("cats")) p.cats.add(x.getAsLong());
			if (j.has("tags")) for (JsonElement x : j.getAsJsonArray("tags")) p.tags.add(x.getAsLong());
			p.width = j.get("w").getAsInt();
			p.height = j.get("h").getAsInt();
			p.file = "p" + p.id + ".png";
			files.put(p.file, Http.png(p.width, p.height, Color.decode(str(j, "color"))));
			photos.put(p.id, p);
		}
		for (JsonElement e : seed.getAsJsonArray("comments")) {
			JsonObject j = e.getAsJsonObject();
			User u = users.get(str(j, "user"));
			addComment(j.get("photo").getAsLong(), u.id, u.name, null, str(j, "message"), 0);
		}
		for (JsonElement e : seed.getAsJsonArray("adPhotos")) {
			JsonObject j = e.getAsJsonObject();
			AdPhoto a = new AdPhoto();
			a.id = 9000 + adPhotos.size() + 1;
			a.caption = str(j, "caption");
			a.url = str(j, "url");
			a.shareWords = str(j, "shareWords");
			a.by = str(j, "by");
			a.showShareBar = bool(j, "showShareBar");
			a.showSCShareBar = bool(j, "showSCShareBar");
			a.width = j.get("w").getAsInt();
			a.height = j.get("h").getAsInt();
			a.file = "ad" + a.id + ".png";
			files.put(a.file, Http.png(a.width, a.height, Color.decode(str(j, "color"))));
			adPhotos.put(a.id, a);
		}
		for (JsonElement e : seed.getAsJsonArray("features")) {
			JsonObject j = e.getAsJsonObject();
			long id = j.get("id").getAsLong();
			featureCounts.put(id, new long[2]);
			files.put("feature" + id + "-left.png", Http.png(240, 320, Color.decode(str(j, "leftColor"))));
			files.put("feature" + id + "-right.png", Http.png(240, 320, Color.decode(str(j, "rightColor"))));
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("keywords").entrySet()) {
			searchCounts.put(e.getKey(), e.getValue().getAsInt());
			recentSearches.add(e.getKey());
		}
		for (JsonElement e : seed.getAsJsonArray("ads")) {
			JsonObject j = e.getAsJsonObject();
			files.put("banner-" + str(j, "id") + ".png", Http.png(j.get("w").getAsInt(), j.get("h").getAsInt(), Color.decode(str(j, "color"))));
		}
		files.put("reward.png", Http.png(480, 160, Color.decode(str(seed.getAsJsonObject("instantReward"), "color"))));
		files.put("user.png", Http.png(64, 64, new Color(0x90A4AE)));
		for (String f : List.of("custom-share.png", "custom-bookmark.png", "custom-bookmarked.png")) files.put(f, Http.seedBytes(f));
	}

	private void addCat(JsonObject j, long parent) {
		Cat c = new Cat();
		c.id = j.get("id").getAsLong();
		c.parent = parent;
		c.name = str(j, "name");
		c.proi = j.get("proi").getAsInt();
		c.adult = bool(j, "adult");
		c.publish = bool(j, "publish");
		c.layout = j.has("customLayout") ? j.getAsJsonObject("customLayout") : null;
		cats.put(c.id, c);
		if (j.has("subcats")) for (JsonElement e : j.getAsJsonArray("subcats")) addCat(e.getAsJsonObject(), c.id);
	}

	static String str(JsonObject j, String k) {
		return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : null;
	}

	static boolean bool(JsonObject j, String k) {
		return j.has(k) && j.get(k).getAsBoolean();
	}

	// ----- dispatch

	@Override
	public Res handle(Req r) throws Exception {
		if (r.path.startsWith("/files/")) {
			byte[] data = files.get(r.path.substring("/files/".length()));
			if (data == null) return Res.json(404, fail("no such file", 404));
			return new Res(200, "image/png", data);
		}
		if (r.is("GET", "/p/(\\d+)")) {
			Photo p = photos.get(Long.parseLong(r.g(1)));
			if (p == null) return Res.json(404, fail("no such photo", 404));
			return Res.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Http.html(p.caption)
					+ "</title></head><body><img src=\"/files/" + p.file + "\" width=\"100%\"><p>" + Http.html(p.caption) + "</p></body></html>");
		}
		if (r.path.equals("/java/ad/appsadss.api")) return adSource(r);
		if (r.path.equals("/java/ad/adlist.api")) return adList(r);
		if (r.path.equals("/java/ad/adlog.api")) {
			adViews.merge(r.p("appid", "") + "/" + r.p("id", ""), 1L, Long::sum);
			return Res.json(200, ok());
		}
		if (r.path.equals("/java/report/reportdaily.api")) {
			// data = the day's counts {"<category>":{"<value>":n}}, AES under the report key alone
			String data = decrypt(r.p("data"), null);
			JsonElement counts;
			try {
				counts = new com.google.gson.JsonParser().parse(data == null ? "" : data);
			} catch (RuntimeException e) {
				counts = null;
			}
			if (counts == null || !counts.isJsonObject()) return Res.json(200, fail("data is not a report", 0));
			usageReports.add(o("appid", r.p("appid"), "UDID", r.p("UDID"), "date", r.p("date"), "counts", counts));
			return Res.json(200, ok());
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/java/(?:WhatsCAP|CaptionApp|app)/apis(/.*)").matcher(r.path);
		if (!m.matches()) return Res.json(404, fail("no such path: " + r.path, 404));
		r.route = m.group(1);
		JsonObject out = api(r);
		return out == null ? Res.json(404, fail("no such endpoint: " + r.method + " " + r.route, 404)) : Res.json(200, out);
	}

	private JsonObject api(Req r) throws Exception {
		// catalogue and settings
		if (r.is("GET", "/cattag/category/list/android/([^/]+)/([^/]+)/(\\d)\\.json") || r.is("GET", "/cattag/getcategorylist\\.json")) {
			boolean adult = r.groups.length == 3 ? r.g(3).equals("1") : !"0".equals(r.p("adult"));
			return categoryList(c -> adult || !c.adult);
		}
		if (r.is("GET", "/cattag/cat/publist/android/([^/]+)/([^/]+)/(\\d)\\.json")) {
			boolean adult = r.g(3).equals("1");
			return categoryList(c -> c.publish && (adult || !c.adult));
		}
		if (r.is("GET", "/cattag/tagnature/list\\.json")) return natureList(n -> true);
		if (r.is("GET", "/cattag/tagnature/publishlist\\.json")) return natureList(n -> n.publish);
		if (r.is("GET", "/cattag/tag/list/android/([^/]+)/([^/]+)/nature/(-?\\d+)/(\\d)\\.json")) {
			long nature = Long.parseLong(r.g(3));
			boolean adult = r.g(4).equals("1");
			List<JsonElement> list = tags.values().stream().filter(t -> (nature <= 0 || t.nature == nature) && (adult || !t.adult))
					.map(t -> (JsonElement) o("id", t.id, "name", t.name)).collect(Collectors.toList());
			return with(ok(), "tagList", list, "count", list.size());
		}
		if (r.is("GET", "/app/setting/([^/]+)/android/([^/]+)\\.json")) return setting(r);
		if (r.is("GET", "/app/version\\.json")) return version();
		if (r.is("GET", "/app/extrafeatures/(enter|shared|scshared)/(\\d+)/([^/]+)/([^/]+)\\.json")) {
			long[] counts = featureCounts.get(Long.parseLong(r.g(2)));
			if (counts == null) return fail("no such feature", 404);
			if (r.g(1).equals("enter")) {
				counts[0]++;
				return ok();
			}
			counts[1]++;
			return with(ok(), "url", r.origin + "/java/app/apis/app/extrafeatures/" + r.g(2));
		}
		if (r.is("GET", "/app/extrafeatures/([^/]+)/([^/]+)/([^/]+)/([^/]+)\\.json")) return features(r);
		if (r.is("GET", "/app/push\\.json")) {
			String token = r.p("pushtoken", "");
			if (token.isEmpty()) return fail("pushtoken is required", 0);
			pushTokens.put(r.p("UDID", ""), token);
			return ok();
		}
		if (r.is("GET", "/search/words/combined\\.json")) {
			List<JsonElement> top = searchCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
					.limit(10).map(e -> (JsonElement) o("keyword", e.getKey(), "countryId", 0)).collect(Collectors.toList());
			List<JsonElement> recent = recentSearches.stream().limit(10).map(k -> (JsonElement) o("keyword", k, "countryId", 0)).collect(Collectors.toList());
			return with(ok(), "topkeywords", top, "recentkeywords", recent);
		}

		// photo lists
		if (r.is("GET", "/photo/(hot|new)/(cat|tag)/([^/]+)/([^/]+)/android/(-?\\d+)/(-?\\d+)/(\\d)/(\\d+)\\.json")) {
			long id = Long.parseLong(r.g(5)), nature = Long.parseLong(r.g(6));
			Predicate<Photo> f = r.g(2).equals("cat") ? p -> inCat(p, id) : p -> p.tags.contains(id);
			Stream<Photo> st = listed(r.g(3), r.g(4), r.g(7).equals("1")).filter(p -> p.original == 0 && f.test(p) && ofNature(p, nature));
			return photoList(sorted(st, r.g(1)), Integer.parseInt(r.g(8)), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/recommend/([^/]+)/([^/]+)/([^/]+)/(\\d)/(\\d+)\\.json")) {
			long now = System.currentTimeMillis();
			Stream<Photo> st = listed(r.g(1), r.g(2), r.g(4).equals("1")).filter(p -> p.original == 0)
					.sorted(Comparator.comparingDouble(p -> -point(p) / ((now - p.added) / 86_400_000.0 + 1)));
			return photoList(st.collect(Collectors.toList()), Integer.parseInt(r.g(5)), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/top\\.json")) {
			// the whole top 50 in one answer: the app asks for page 1 only
			Stream<Photo> st = filtered(r).filter(p -> p.original == 0).sorted(Comparator.comparingLong((Photo p) -> -p.likes).thenComparing(p -> -p.added)).limit(50);
			return photoList(st.collect(Collectors.toList()), r.i("page", 1), 50, r);
		}
		if (r.is("GET", "/photo/search\\.json")) {
			String query = r.p("query", "").trim();
			if (!query.isEmpty()) {
				searchCounts.merge(query, 1, Integer::sum);
				recentSearches.remove(query);
				recentSearches.addFirst(query);
			}
			String q = query.toLowerCase();
			Stream<Photo> st = listed(r.p("country"), r.p("lang"), !"0".equals(r.p("adult"))).filter(p -> !q.isEmpty() && matches(p, q));
			return photoList(sorted(st, "new"), r.i("page", 1), PER_PAGE, r);
		}
		if (r.is("POST", "/photo/fav\\.json")) {
			List<Long> ids = new ArrayList<>();
			for (String v : r.list("photoid")) ids.add(Long.parseLong(v.trim()));
			List<Photo> list = filtered(r).filter(p -> ids.contains(p.id)).collect(Collectors.toList());
			JsonObject out = photoList(list, 1, Math.max(list.size(), 1), r);
			out.addProperty("itemperpage", 0); // the whole list at once: nothing to page
			return out;
		}
		if (r.is("GET", "/photo/recaption/(-?\\d+)/(new|hot)/(\\d+)\\.json")) {
			long cat = Long.parseLong(r.g(1));
			Stream<Photo> st = listed(r.p("country"), r.p("lang"), !"0".equals(r.p("adult")))
					.filter(p -> p.original == 0 && (cat == -1 ? inCat(p, RECAPTION_CAT) || inCat(p, FOOTBALL_RECAPTION_CAT) : inCat(p, cat)));
			return photoList(sorted(st, r.g(2)), Integer.parseInt(r.g(3)), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/recaption/user/([^/]+)\\.json")) {
			User u = byToken(r);
			if (u == null || !u.id.equals(r.g(1))) return fail("請重新登入", 401);
			Stream<Photo> st = listed(null, null, !"0".equals(r.p("adult"))).filter(p -> p.original != 0 && p.userId.equals(u.id));
			return photoList(sorted(st, "new"), r.i("page", 1), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/recaption/(-?\\d+)\\.json")) {
			long id = Long.parseLong(r.g(1));
			Stream<Photo> st = listed(r.p("country"), r.p("lang"), !"0".equals(r.p("adult"))).filter(p -> p.original != 0 && (id == -1 || p.original == id));
			return photoList(sorted(st, "new"), r.i("page", 1), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/user/([^/]+)/(new|hot)\\.json")) {
			String uid = r.g(1);
			return photoList(sorted(photos.values().stream().filter(p -> p.userId.equals(uid)), r.g(2)), r.i("page", 1), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/new/instant/([^/]+)/([^/]+)/android/(\\d+)\\.json")) {
			return photoList(sorted(listed(r.g(1), r.g(2), true).filter(p -> p.instant), "new"), Integer.parseInt(r.g(3)), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/hot/today/([^/]+)/([^/]+)/android/(\\d+)\\.json")) {
			long since = System.currentTimeMillis() - 86_400_000L;
			return photoList(sorted(listed(r.g(1), r.g(2), true).filter(p -> p.instant && p.added >= since), "hot"), Integer.parseInt(r.g(3)), PER_PAGE, r);
		}
		if (r.is("GET", "/photo/irtop/photo/([^/]+)/([^/]+)/android\\.json")) {
			long since = System.currentTimeMillis() - 86_400_000L;
			Photo best = sorted(listed(r.g(1), r.g(2), true).filter(p -> p.instant && p.added >= since), "hot").stream().findFirst().orElse(null);
			JsonObject ir = seed.getAsJsonObject("instantReward");
			String message = best == null ? str(ir, "message")
					: "今日最高分：「" + best.caption + "」（" + name(best.userId) + "，" + point(best) + " 分）";
			return with(ok(), "rewardDate", format("yyyy-MM-dd", System.currentTimeMillis()), "rewardMessage", message,
					"rewardBackground", r.origin + "/files/reward.png");
		}

		// actions on a photo
		if (r.is("GET", "/photo/shared/(\\d+)(?:/(-?\\d+)/(-?\\d+))?")) {
			Photo p = photos.get(Long.parseLong(r.g(1)));
			if (p == null) return fail("找不到相片", 404);
			p.shares++;
			return with(ok(), "url", r.origin + "/p/" + p.id, "checksum", "OK");
		}
		if (r.is("GET", "/photo/like/(\\d+)\\.json")) {
			Photo p = photos.get(Long.parseLong(r.g(1)));
			if (p == null) return fail("找不到相片", 404);
			p.likes++;
			return with(ok(), "url", r.origin + "/p/" + p.id, "checksum", "OK");
		}
		if (r.is("GET", "/photo/report/(\\d+)")) {
			if (!photos.containsKey(Long.parseLong(r.g(1)))) return fail("找不到相片", 404);
			photoReports.add(o("photoid", Long.parseLong(r.g(1)), "by", r.p("by"), "reason", r.p("reason"), "UDID", r.p("UDID"),
					"time", System.currentTimeMillis()));
			return ok();
		}
		if (r.is("GET", "/photo/getcomment/(\\d+)\\.json")) {
			long id = Long.parseLong(r.g(1));
			List<Comment> list = comments.values().stream().filter(c -> c.photoId == id)
					.sorted(Comparator.comparingLong((Comment c) -> -c.added)).collect(Collectors.toList());
			int page = Math.max(1, r.i("page", 1));
			List<Comment> slice = slice(list, page, PER_PAGE);
			List<JsonElement> beans = slice.stream().map(c -> (JsonElement) comment(c, r)).collect(Collectors.toList());
			return with(ok(), "count", slice.size(), "page", page, "itemperpage", PER_PAGE,
					"lastItemDate", date(slice.isEmpty() ? System.currentTimeMillis() : slice.get(slice.size() - 1).added), "commentList", beans);
		}
		if (r.is("POST", "/photo/comment/(\\d+)(?:/by/photo/(\\d+))?\\.json")) {
			Photo p = photos.get(Long.parseLong(r.g(1)));
			if (p == null) return fail("找不到相片", 404);
			Social s = social(r);
			if (s == null) return fail("請先登入", 401);
			long byPhoto = r.g(2) == null ? 0 : Long.parseLong(r.g(2));
			String message = r.p("comment", "");
			if (byPhoto == 0 && message.trim().isEmpty()) return fail("請輸入留言", 0);
			if (byPhoto != 0 && !photos.containsKey(byPhoto)) return fail("找不到相片", 404);
			addComment(p.id, s.userId != null ? s.userId : s.id, s.name, s.img, message, byPhoto);
			return with(ok(), "message", "已發佈留言");
		}
		if (r.is("POST", "/photo/recaption/(\\d+)\\.json")) {
			User u = byToken(r);
			if (u == null) return fail("請重新登入", 401);
			Photo template = photos.get(Long.parseLong(r.g(1)));
			if (template == null) return fail("找不到相片", 404);
			Photo p = upload(r, u);
			if (p == null) return fail("圖片格式不正確", 0);
			p.original = template.id;
			p.cats.addAll(template.cats);
			p.captionTop = r.p("captiontop", "");
			p.captionBottom = r.p("captionbottom", "");
			p.caption = (p.captionTop + " " + p.captionBottom).trim();
			return with(ok(), "message", "已發佈");
		}
		if (r.is("POST", "/photo/upload(?:/2ndcreation)?")) {
			User u = byToken(r);
			if (u == null) return fail("請重新登入", 401);
			Photo p = upload(r, u);
			if (p == null) return fail("圖片格式不正確", 0);
			p.caption = r.p("caption", "");
			p.title = r.p("title", "");
			p.creationName = r.p("creationName", "");
			p.actors.addAll(r.list("actor"));
			for (String c : r.list("catids")) p.cats.add(Long.parseLong(c.trim()));
			long nature = r.i("type", 0);
			for (String name : r.list("tags")) p.tags.add(tag(name.trim(), nature).id);
			return with(ok(), "message", "已上載");
		}

		// users and ranks
		if (r.is("GET", "/user/user/([^/]+)\\.json")) {
			User u = users.get(r.g(1));
			if (u == null) return fail("找不到用戶", 404);
			return with(ok(), "userInfo", userInfo(u));
		}
		if (r.is("GET", "/user/rank/weekly\\.json")) {
			long since = System.currentTimeMillis() - 7 * 86_400_000L;
			List<User> list = users.values().stream().sorted(Comparator.comparingLong((User u) -> -weekly(u, since))).limit(RANK_PER_PAGE).collect(Collectors.toList());
			return rankList(list, 1, RANK_PER_PAGE);
		}
		if (r.is("GET", "/user/rank/(\\d)\\.json")) {
			int level = Integer.parseInt(r.g(1));
			List<User> list = users.values().stream().filter(u -> level(u) == level).sorted(Comparator.comparingLong((User u) -> -score(u)))
					.collect(Collectors.toList());
			int page = Math.max(1, r.i("page", 1));
			return rankList(slice(list, page, RANK_PER_PAGE), page, RANK_PER_PAGE);
		}

		// accounts
		if (r.is("POST", "/user/login\\.json")) {
			String email = decrypt(r.p("username"), r.p("tm")), password = decrypt(r.p("password"), r.p("tm"));
			User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(email) && x.password.equals(password)).findFirst().orElse(null);
			return u == null ? fail("電郵或密碼不正確", 0) : login(u);
		}
		if (r.is("GET", "/user/login/again\\.json")) {
			User u = byToken(r);
			return u == null ? fail("請重新登入", 401) : login(u);
		}
		if (r.is("POST", "/user/create\\.json")) {
			String email = decrypt(r.p("email", r.p("username")), r.p("tm")), password = decrypt(r.p("password"), r.p("tm"));
			String name = r.p("name", "").trim();
			if (email == null || email.isEmpty() || password == null || password.isEmpty() || name.isEmpty()) return fail("請填寫所有欄位", 0);
			if (byEmail(email) != null) return fail("此電郵已被使用", 0);
			return login(addUser(null, name, email, password));
		}
		if (r.is("GET", "/user/forget\\.json")) {
			User u = byEmail(decrypt(r.p("username"), r.p("tm")));
			if (u == null) return fail("找不到此電郵的帳戶", 404);
			return with(ok(), "message", "重設密碼的電郵已寄到 " + u.email);
		}
		if (r.is("POST", "/user/update/(email|username|password)\\.json")) {
			User u = byToken(r);
			if (u == null) return fail("請重新登入", 401);
			String tm = r.p("tm");
			if (!r.g(1).equals("password")) {
				// the username is the email the account logs in with (user/login.json's username)
				String email = decrypt(r.p(r.g(1)), tm);
				if (email == null || !email.contains("@")) return fail("電郵格式不正確", 0);
				User other = byEmail(email);
				if (other != null && other != u) return fail("此電郵已被使用", 0);
				u.email = email;
			} else {
				if (!u.password.equals(decrypt(r.p("oldpassword"), tm))) return fail("舊密碼不正確", 0);
				String password = decrypt(r.p("newpassword"), tm);
				if (password == null || password.isEmpty()) return fail("請輸入新密碼", 0);
				u.password = password;
			}
			return with(ok(), "message", "已更新");
		}

		// social connect, backup and migration
		if (r.is("POST", "/social/login/([^/]+)/([^/]+)/([^/]+)\\.json")) {
			String tm = r.p("tm"), rpuid = decrypt(r.p("rpuid"), tm);
			if (rpuid == null || rpuid.isEmpty()) return fail("登入失敗", 0);
			Social s = socials.values().stream().filter(x -> x.type.equals(r.g(3)) && x.rpuid.equals(rpuid)).findFirst().orElse(null);
			boolean isNew = s == null;
			if (isNew) {
				s = new Social();
				s.id = "sc" + hex(8);
				s.type = r.g(3);
				s.rpuid = rpuid;
				socials.put(s.id, s);
			}
			// a field sent empty keeps what an earlier login gave
			s.name = r.p("nm", "").isEmpty() ? s.name : decrypt(r.p("nm"), tm);
			s.email = r.p("em", "").isEmpty() ? s.email : decrypt(r.p("em"), tm);
			s.img = r.p("img", s.img);
			s.gender = r.p("gd", s.gender);
			return linkage(s, isNew);
		}
		if (r.is("GET", "/social/relogin/([^/]+)/([^/]+)\\.json")) {
			Social s = social(r);
			return s == null ? fail("請重新登入", 401) : linkage(s, false);
		}
		if (r.is("POST", "/social/publisher/link/.*\\.json")) {
			Social s = social(r);
			if (s == null) return fail("請重新登入", 401);
			String email = decrypt(r.p("username"), r.p("tm")), password = decrypt(r.p("password"), r.p("tm"));
			User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(email) && x.password.equals(password)).findFirst().orElse(null);
			if (u == null) return fail("電郵或密碼不正確", 0);
			s.userId = u.id;
			return login(u);
		}
		if (r.is("POST", "/social/publisher/create/.*\\.json")) {
			Social s = social(r);
			if (s == null) return fail("請重新登入", 401);
			if (s.userId == null) {
				if (s.email != null && !s.email.isEmpty() && byEmail(s.email) != null) return fail("此電郵已被使用", 0);
				s.userId = addUser(null, s.name, s.email == null ? "" : s.email, hex(8)).id;
			}
			return login(users.get(s.userId));
		}
		if (r.is("GET", "/social/restore\\.json")) {
			Social s = social(r);
			if (s == null) return fail("請重新登入", 401);
			if (s.data == null) return fail("沒有備份紀錄", 404);
			return with(ok(), "data", s.data, "recaptionData", s.recaptionData);
		}
		if (r.is("POST", "/social/backup\\.json")) {
			Social s = social(r);
			if (s == null) return fail("請重新登入", 401);
			s.data = r.p("data", "{\"id\":[]}");
			s.recaptionData = r.p("recaptionData", "{\"id\":[]}");
			return with(ok(), "backupKey", s.id);
		}
		if (r.is("POST", "/migration/backup\\.json")) {
			String key;
			do {
				key = code();
			} while (migrations.containsKey(key));
			migrations.put(key, new String[] {r.p("data", "{\"id\":[]}"), r.p("recaptionData", "{\"id\":[]}")});
			return with(ok(), "backupKey", key);
		}
		if (r.is("GET", "/migration/restore\\.json")) {
			String[] d = migrations.get(r.p("backupkey", "").trim().toUpperCase());
			if (d == null) return fail("轉移碼不正確", 404);
			return with(ok(), "data", d[0], "recaptionData", d[1]);
		}

		// ad photos
		if (r.is("GET", "/ad/photolist\\.json")) {
			List<JsonElement> list = adPhotos.values().stream().map(a -> (JsonElement) adPhoto(a, r)).collect(Collectors.toList());
			String checksum = Integer.toHexString(adPhotos.values().stream().map(a -> a.id + ":" + a.caption + ":" + a.url)
					.collect(Collectors.joining(",")).hashCode());
			return with(ok(), "count", list.size(), "adPhotoList", list, "checksum", checksum);
		}
		if (r.is("GET", "/ad/(view|click|shared)/(\\d+)")) {
			AdPhoto a = adPhotos.get(Long.parseLong(r.g(2)));
			if (a == null) return fail("no such ad photo", 404);
			if (r.g(1).equals("view")) a.views++;
			else if (r.g(1).equals("click")) a.clicks++;
			else { a.shares++; return with(ok(), "url", a.url); }
			return ok();
		}
		if (r.is("POST", "/ad/scshared/([^/]+)/([^/]+)/(\\d+)\\.json")) {
			AdPhoto a = adPhotos.get(Long.parseLong(r.g(3)));
			if (a == null) return fail("no such ad photo", 404);
			if (social(r) == null) return fail("請先登入", 401);
			a.shares++;
			return with(ok(), "url", a.url);
		}
		return null;
	}

	// ----- lists

	private Stream<Photo> listed(String country, String lang, boolean adult) {
		return photos.values().stream().filter(p -> (adult || !p.adult) && fits(p.country, country) && fits(p.lang, lang));
	}

	/** A value the photo is limited to matches the asked one; an unset one on either side matches. */
	private static boolean fits(String own, String asked) {
		return own == null || asked == null || asked.isEmpty() || asked.equals("null") || own.equalsIgnoreCase(asked);
	}

	/** The {C} parameters plus the optional catid | tagid | type and adult of a query. */
	private Stream<Photo> filtered(Req r) {
		String cat = r.p("catid"), tag = r.p("tagid"), type = r.p("type");
		return listed(r.p("country"), r.p("lang"), !"0".equals(r.p("adult")))
				.filter(p -> cat == null || cat.isEmpty() || cat.equals("all") || inCat(p, Long.parseLong(cat)))
				.filter(p -> tag == null || tag.isEmpty() || p.tags.contains(Long.parseLong(tag)))
				.filter(p -> type == null || type.isEmpty() || ofNature(p, Long.parseLong(type)));
	}

	private boolean inCat(Photo p, long id) {
		return id == -1 || p.cats.contains(id) || p.cats.stream().anyMatch(c -> cats.containsKey(c) && cats.get(c).parent == id);
	}

	private boolean ofNature(Photo p, long nature) {
		return nature <= 0 || p.tags.stream().anyMatch(t -> tags.containsKey(t) && tags.get(t).nature == nature);
	}

	private boolean matches(Photo p, String q) {
		return (p.caption + " " + p.captionTop + " " + p.captionBottom + " " + p.title + " " + String.join(" ", p.actors)).toLowerCase().contains(q)
				|| p.tags.stream().anyMatch(t -> tags.containsKey(t) && tags.get(t).name.toLowerCase().contains(q));
	}

	private List<Photo> sorted(Stream<Photo> st, String order) {
		Comparator<Photo> byDate = Comparator.comparingLong(p -> -p.added);
		return st.sorted(order.equals("hot") ? Comparator.comparingLong((Photo p) -> -point(p)).thenComparing(byDate) : byDate)
				.collect(Collectors.toList());
	}

	private long point(Photo p) {
		return p.likes + 2 * p.shares + commentCount(p) + 3 * creations(p);
	}

	private long commentCount(Photo p) {
		return comments.values().stream().filter(c -> c.photoId == p.id).count();
	}

	private long creations(Photo p) {
		return photos.values().stream().filter(x -> x.original == p.id).count();
	}

	static <T> List<T> slice(List<T> all, int page, int per) {
		int from = (Math.max(1, page) - 1) * per;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + per));
	}

	private JsonObject photoList(List<Photo> all, int page, int per, Req r) {
		List<Photo> slice = slice(all, page, per);
		List<JsonElement> beans = slice.stream().map(p -> (JsonElement) photo(p, r)).collect(Collectors.toList());
		return with(ok(), "lastItemDate", date(slice.isEmpty() ? System.currentTimeMillis() : slice.get(slice.size() - 1).added),
				"count", slice.size(), "page", page, "itemperpage", per, "photoList", beans);
	}

	private JsonObject categoryList(Predicate<Cat> keep) {
		List<JsonElement> list = new ArrayList<>();
		cats.values().stream().filter(c -> c.parent == 0 && keep.test(c)).sorted(Comparator.comparingInt(c -> c.proi)).forEach(c -> {
			List<JsonElement> subs = cats.values().stream().filter(s -> s.parent == c.id && keep.test(s)).sorted(Comparator.comparingInt(s -> s.proi))
					.map(s -> (JsonElement) with(o("id", s.id, "name", s.name, "proi", s.proi, "isCustomLayout", s.layout != null), "customLayout", s.layout))
					.collect(Collectors.toList());
			list.add(category(c, subs));
		});
		return with(ok(), "categoryList", list, "count", list.size());
	}

	private JsonObject category(Cat c, List<JsonElement> subs) {
		return with(o("id", c.id, "name", c.name, "proi", c.proi, "isCustomLayout", c.layout != null), "customLayout", c.layout, "subcatList", subs);
	}

	private JsonObject natureList(Predicate<Nature> keep) {
		List<JsonElement> list = natures.values().stream().filter(keep).sorted(Comparator.comparingInt(n -> n.proi))
				.map(n -> (JsonElement) o("id", n.id, "name", n.name, "proi", n.proi, "strId", n.strId)).collect(Collectors.toList());
		return with(ok(), "natureList", list, "count", list.size());
	}

	private JsonObject setting(Req r) {
		JsonObject out = version();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("setting").entrySet()) out.add(e.getKey(), e.getValue());
		cats.values().stream().filter(c -> c.parent == 0 && c.layout != null).findFirst()
				.ifPresent(c -> out.add("customTabCatBean", category(c, List.of())));
		out.addProperty("showInstantReward", photos.values().stream().anyMatch(p -> p.instant));
		out.addProperty("instantRewardImg", r.origin + "/files/reward.png");
		return out;
	}

	private JsonObject version() {
		JsonObject out = ok();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("version").entrySet()) out.add(e.getKey(), e.getValue());
		return out;
	}

	private JsonObject features(Req r) {
		List<JsonElement> list = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("features")) {
			JsonObject f = e.getAsJsonObject().deepCopy();
			long id = f.get("id").getAsLong();
			f.remove("leftColor");
			f.remove("rightColor");
			f.addProperty("leftImageUrl", r.origin + "/files/feature" + id + "-left.png");
			f.addProperty("rightImageUrl", r.origin + "/files/feature" + id + "-right.png");
			f.addProperty("leftImageRatio", 0.3f); // of the frame's width
			f.addProperty("rightImageRatio", 0.3f);
			list.add(f);
		}
		return with(ok(), "count", list.size(), "extraFeatures", list);
	}

	private JsonObject rankList(List<User> list, int page, int per) {
		List<JsonElement> beans = list.stream().map(u -> (JsonElement) userInfo(u)).collect(Collectors.toList());
		return with(ok(), "userList", beans, "count", beans.size(), "page", page, "itemperpage", per);
	}

	// ----- beans

	private JsonObject basePhoto(long id, String file, int w, int h, String caption, String userId, long shares, long added, Req r) {
		return o("photoid", id, "imageHDUri", r.origin + "/files/" + file, "imageRatio", (float) w / h, "caption", caption,
				"userId", userId, "userDisplayName", userId == null ? null : name(userId), "totalShare", shares, "addDate", date(added));
	}

	private JsonObject photo(Photo p, Req r) {
		List<JsonElement> tagList = p.tags.stream().filter(tags::containsKey).map(t -> (JsonElement) o("id", t, "name", tags.get(t).name))
				.collect(Collectors.toList());
		return with(basePhoto(p.id, p.file, p.width, p.height, p.caption, p.userId, p.shares, p.added, r),
				"tagList", tagList, "comments", commentCount(p), "point", point(p), "like", p.likes, "originalPhotoId", p.original,
				"totalPublish", creations(p), "captionTop", p.captionTop, "captionBottom", p.captionBottom, "creationName", p.creationName);
	}

	/** shareMode 1: the app shares the photo with its shareWords. */
	private JsonObject adPhoto(AdPhoto a, Req r) {
		return with(basePhoto(a.id, a.file, a.width, a.height, a.caption, null, a.shares, System.currentTimeMillis(), r),
				"userDisplayName", a.by, "shareMode", a.shareWords == null || a.shareWords.isEmpty() ? 0 : 1, "shareWords", a.shareWords, "showShareBar", a.showShareBar, "url", a.url, "showSCShareBar", a.showSCShareBar);
	}

	private JsonObject comment(Comment c, Req r) {
		Photo byPhoto = photos.get(c.byPhoto);
		return o("commentId", "" + c.id, "userId", c.userId, "userDisplayName", c.name,
				"userImageUri", c.img == null || c.img.isEmpty() ? r.origin + "/files/user.png" : c.img, "addDate", date(c.added),
				"message", c.message, "photo", byPhoto == null ? null : photo(byPhoto, r), "photoid", c.photoId);
	}

	private JsonObject userInfo(User u) {
		return o("id", u.id, "name", u.name, "level", level(u), "totalPublish", photos.values().stream().filter(p -> p.userId.equals(u.id)).count(),
				"totalShare", totalShare(u));
	}

	private JsonObject login(User u) {
		boolean social = socials.values().stream().anyMatch(s -> u.id.equals(s.userId));
		return with(ok(), "token", u.token, "userid", u.id, "name", u.name, "level", level(u), "totalshare", totalShare(u), "socialConnected", social);
	}

	private JsonObject linkage(Social s, boolean isNew) {
		return with(ok(), "type", s.type, "connectionid", s.id, "name", s.name, "img", s.img, "isNewUser", isNew,
				"publisherLinked", s.userId != null, "rpuserid", s.userId);
	}

	static JsonObject ok() {
		return o("returnStatus", "OK");
	}

	static JsonObject fail(String reason, int erCode) {
		return o("returnStatus", "FAIL", "reason", reason, "erCode", erCode);
	}

	/** Adds key/value pairs to a bean; null values are left out. */
	static JsonObject with(JsonObject base, Object... kv) {
		for (Map.Entry<String, JsonElement> e : o(kv).entrySet()) base.add(e.getKey(), e.getValue());
		return base;
	}

	static String format(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(GMT8);
		return f.format(new Date(time));
	}

	static String date(long time) {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", time);
	}

	// ----- users, levels and scores

	private User addUser(String id, String name, String email, String password) {
		User u = new User();
		u.id = id != null ? id : String.valueOf(1001 + users.size());
		u.name = name;
		u.email = email;
		u.password = password;
		u.token = hex(16);
		users.put(u.id, u);
		return u;
	}

	private String name(String userId) {
		User u = users.get(userId);
		if (u != null) return u.name;
		Social s = socials.get(userId);
		return s != null ? s.name : "";
	}

	private long totalShare(User u) {
		return u.shares + photos.values().stream().filter(p -> p.userId.equals(u.id)).mapToLong(p -> p.shares).sum();
	}

	private long score(User u) {
		return totalShare(u) + photos.values().stream().filter(p -> p.userId.equals(u.id)).mapToLong(p -> p.likes).sum();
	}

	/** Level 1 to 5 by score: under 10, 50, 200, 1000, and above. */
	private int level(User u) {
		long s = score(u);
		return s < 10 ? 1 : s < 50 ? 2 : s < 200 ? 3 : s < 1000 ? 4 : 5;
	}

	private long weekly(User u, long since) {
		return photos.values().stream().filter(p -> p.userId.equals(u.id) && p.added >= since).mapToLong(this::point).sum();
	}

	private User byEmail(String email) {
		return email == null ? null : users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	/** The user of a login token, or of a social connection linked to a user (a Facebook login's token). */
	private User byToken(Req r) {
		String token = decrypt(r.p("token"), r.p("tm"));
		Social s = token == null ? null : socials.get(token);
		if (s != null) return s.userId == null ? null : users.get(s.userId);
		return token == null ? null : users.values().stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
	}

	private Social social(Req r) {
		String con = decrypt(r.p("con"), r.p("tm"));
		return con == null ? null : socials.get(con);
	}

	private Tag tag(String name, long nature) {
		for (Tag t : tags.values()) if (t.name.equalsIgnoreCase(name)) return t;
		Tag t = new Tag();
		t.id = tags.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
		t.name = name;
		t.nature = nature;
		tags.put(t.id, t);
		return t;
	}

	private void addComment(long photoId, String userId, String name, String img, String message, long byPhoto) {
		Comment c = new Comment();
		c.id = comments.size() + 1;
		c.photoId = photoId;
		c.userId = userId;
		c.name = name;
		c.img = img;
		c.message = message;
		c.byPhoto = byPhoto;
		c.added = System.currentTimeMillis();
		comments.put(c.id, c);
	}

	/** A new photo from the "photofile" part; null when that isn't an image. */
	private Photo upload(Req r, User u) {
		List<Part> parts = r.files("photofile");
		Http.Image img = parts.isEmpty() ? null : Http.Image.read(parts.get(0).data);
		if (img == null) return null;
		Photo p = new Photo();
		p.id = photos.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
		p.userId = u.id;
		p.width = img.width;
		p.height = img.height;
		p.adult = "1".equals(r.p("adult"));
		p.added = System.currentTimeMillis();
		p.file = "p" + p.id + "." + (img.format.equals("jpeg") ? "jpg" : img.format);
		files.put(p.file, parts.get(0).data);
		photos.put(p.id, p);
		return p;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	/** A migration code: 8 letters and digits, none that read alike. */
	private String code() {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return s.toString();
	}

	// ----- ads

	private Res adSource(Req r) {
		JsonObject sources = seed.getAsJsonObject("adSources");
		String appId = r.p("appid", "");
		JsonObject src = sources.has(appId) ? sources.getAsJsonObject(appId) : sources.getAsJsonObject("*");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items><itemsInfo>"
				+ "<adkey>" + Http.html(str(src, "adkey")) + "</adkey>"
				+ "<adparam>" + Http.html(src.has("adparam") ? str(src, "adparam") : appId) + "</adparam>"
				+ "<appsettings>" + Http.html(src.has("appsettings") ? str(src, "appsettings") : "{}") + "</appsettings>"
				+ "</itemsInfo></items>\n";
		return Res.text(200, "text/xml", xml);
	}

	private Res adList(Req r) {
		String appId = r.p("appid", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<itemsInfo>");
		for (JsonElement e : seed.getAsJsonArray("ads")) {
			JsonObject a = e.getAsJsonObject();
			if (a.has("appid") && !str(a, "appid").equals(appId)) continue;
			xml.append("<item><id>").append(Http.html(str(a, "id"))).append("</id><url>").append(Http.html(str(a, "url")))
					.append("</url><urlmode>").append(Http.html(str(a, "urlmode"))).append("</urlmode><image>")
					.append(Http.html(r.origin + "/files/banner-" + str(a, "id") + ".png")).append("</image><timing>")
					.append(a.get("timing").getAsInt()).append("</timing><logurl>")
					.append(Http.html(r.origin + "/java/ad/adlog.api?appid=" + appId + "&id=" + str(a, "id"))).append("</logurl></item>");
		}
		return Res.text(200, "text/xml", xml.append("</itemsInfo>\n").toString());
	}

	// ----- the app's AES fields

	/**
	 * Reads back a field util/Encrypter made: AES/ECB/PKCS5Padding under the bytes of one of the
	 * app's base keys + tm, zero-padded to an AES key size (as AesEcbEncrypt pads them), as Base64
	 * text; the first key that gives clean UTF-8 text wins. A value none of them reads is taken as
	 * plain text.
	 */
	static String decrypt(String value, String tm) {
		if (value == null || value.isEmpty()) return value;
		byte[] in;
		try {
			in = Base64.getMimeDecoder().decode(value.replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return value;
		}
		if (in.length == 0 || in.length % 16 != 0) return value;
		for (String base : BASE_KEYS) {
			byte[] raw = (base + (tm == null ? "" : tm)).getBytes(StandardCharsets.UTF_8);
			byte[] key = Arrays.copyOf(raw, raw.length <= 16 ? 16 : raw.length <= 24 ? 24 : 32);
			try {
				Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(java.nio.ByteBuffer.wrap(c.doFinal(in))).toString();
				if (s.chars().noneMatch(ch -> ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r')) return s;
			} catch (CharacterCodingException | java.security.GeneralSecurityException ignored) {
			}
		}
		return value;
	}
}
