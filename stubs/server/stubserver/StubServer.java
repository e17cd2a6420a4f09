/*
 * Replacement of the app's servers, which can't be reached here: starts the Kotlin app's API server
 * (KotlinServer: BASE_URL, the login page, uploaded files) and the Java app's hosts (JavaServer,
 * also taking proxy-style requests), each on its own port, in this process.
 *
 * In a test:
 *   StubServer s = StubServer.start();           // both on free ports, fresh state from the seeds
 *   Constants.BASE_URL = s.baseUrl();             // http://127.0.0.1:<port>/v2
 *   Constants.LOGIN_HOST_URL = s.loginHostUrl();  // http://127.0.0.1:<port>
 *   s.useAsHttpProxy();                           // http.proxyHost/http.proxyPort -> the Java hosts
 *   s.hold(); ... s.release();                    // answers held meanwhile (the app's waiting screens)
 *   ...
 *   s.stop();
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
	private final String host;
	final KotlinServer kotlin;
	final JavaServer java;
	private final HttpServer api, proxy;
	private final ExecutorService pool;
	private volatile CountDownLatch gate = new CountDownLatch(0);

	private StubServer(String host, int apiPort, int proxyPort) throws Exception {
		this.host = host;
		kotlin = new KotlinServer();
		java = new JavaServer();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		api = listen(apiPort, kotlin);
		proxy = listen(proxyPort, java);
	}

	private HttpServer listen(int port, Http.App app) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
		HttpHandler handler = Http.handler(app);
		s.createContext("/", ex -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			handler.handle(ex);
		});
		s.setExecutor(pool);
		s.start();
		return s;
	}

	/** Both servers on free ports of 127.0.0.1, with fresh state. */
	public static StubServer start() throws Exception {
		return start("127.0.0.1", 0, 0);
	}

	/** Port 0 takes a free port. */
	public static StubServer start(String host, int apiPort, int proxyPort) throws Exception {
		System.setProperty("java.awt.headless", "true");
		return new StubServer(host, apiPort, proxyPort);
	}

	public int apiPort() {
		return api.getAddress().getPort();
	}

	/** The port of the Java app's hosts: the http proxy to set. */
	public int proxyPort() {
		return proxy.getAddress().getPort();
	}

	/** For Constants.BASE_URL. */
	public String baseUrl() {
		return loginHostUrl() + KotlinServer.PREFIX;
	}

	/** For Constants.LOGIN_HOST_URL. */
	public String loginHostUrl() {
		return "http://" + host + ":" + apiPort();
	}

	/** Points this JVM's plain-http HttpURLConnection requests (the Java app's hosts) here. */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(proxyPort()));
	}

	/** Holds every answer from now until release(), to see what the app shows while it waits. */
	public void hold() {
		gate = new CountDownLatch(1);
	}

	public void release() {
		gate.countDown();
	}

	/** The Kotlin app's ad settings in the /system/property answer (android.config), live: a test may change them. */
	public JsonObject kotlinAdConfig() {
		return kotlin.android.getAsJsonObject("config");
	}

	public void stop() {
		api.stop(0);
		proxy.stop(0);
		pool.shutdownNow();
	}
}
