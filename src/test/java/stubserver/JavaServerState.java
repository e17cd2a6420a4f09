/*
 * Static readers over a StubServer's Java-app side, turning its stored photos, ad photos, seed and
 * reports into values a test can assert on.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

/** What the Java app's replacement server holds after the app's calls, and its settings a test may change first. */
public final class JavaServerState {
	private JavaServerState() {
	}

	/** The photo's counts: like, share, comments. */
	public static JsonObject photo(StubServer s, long id) {
		JavaServer.Photo p = s.java.photos.get(id);
		// The comment count is not stored on the photo: it is counted over all stored comments
		// whose photoId matches.
		return Http.o("like", p.likes, "share", p.shares, "comments", s.java.comments.values().stream().filter(c -> c.photoId == id).count());
	}

	/** The ad photo's counts: views, clicks, shares. */
	public static JsonObject adPhoto(StubServer s, long id) {
		JavaServer.AdPhoto a = s.java.adPhotos.get(id);
		return Http.o("views", a.views, "clicks", a.clicks, "shares", a.shares);
	}

	/** The settings (setting.json) the server answers from now on. */
	public static JsonObject setting(StubServer s) {
		// Gson hands back the object inside the seed, so a test's edits to it change the seed
		// itself.
		return s.java.seed.getAsJsonObject("setting");
	}

	public static List<JsonObject> photoReports(StubServer s) {
		return s.java.photoReports;
	}
}
