package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

/** What the Java app's replacement server holds after the app's calls, for the tests to check. */
public final class Received {
	private Received() {
	}

	/** The photo's counts: like, share, comments. */
	public static JsonObject photo(StubServer s, long id) {
		JavaServer.Photo p = s.java.photos.get(id);
		return Http.o("like", p.likes, "share", p.shares, "comments", s.java.comments.values().stream().filter(c -> c.photoId == id).count());
	}

	public static List<JsonObject> photoReports(StubServer s) {
		return s.java.photoReports;
	}
}
