package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

/** What the Java app's replacement server holds after the app's calls, for the tests to check. */
public final class Received {
	private Received() {
	}

	public static List<JsonObject> photoReports(StubServer s) {
		return s.java.photoReports;
	}
}
