/*
 * Replacement of the app's servers: runs them on their own (see StubServer). Settings (system
 * properties): stubserver.host (default 127.0.0.1), stubserver.port (the Kotlin app's API server,
 * default 8080), stubserver.proxyPort (the Java app's hosts and http proxy, default 8081).
 */
package stubserver;

public final class Main {
	public static void main(String[] args) throws Exception {
		String host = System.getProperty("stubserver.host", "127.0.0.1");
		StubServer s = StubServer.start(host, Integer.getInteger("stubserver.port", 8080), Integer.getInteger("stubserver.proxyPort", 8081));
		System.out.println("Kotlin app API:  BASE_URL=" + s.baseUrl() + "  LOGIN_HOST_URL=" + s.loginHostUrl());
		System.out.println("Java app hosts:  http proxy " + host + ":" + s.proxyPort()
				+ " (-Dhttp.proxyHost=" + host + " -Dhttp.proxyPort=" + s.proxyPort() + ")");
		Thread.currentThread().join();
	}
}
