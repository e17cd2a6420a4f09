/*
 * These tests check three tools. First, NetUtil against a local HttpServer whose handler records
 * the query and raw body of the last request in strRequest. /missing answers 404, and /slow holds
 * its answer until the client has timed out. They then check the multipart body NetUtil sends and
 * the exception type each failure surfaces as. Second, an AES round trip, and a decrypt with the
 * wrong key that must fail. Third, dotted tag paths in QuickReaderJDOM.
 */
package com.evnevo.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.encrypt.AesEcbEncrypt;
import com.evnevo.Tools.encrypt.ExcryptException;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** NetUtil's failure mapping and multipart body, the AES round trip, the XML paths. */
public class ToolsTest {

	@Test
	public void netUtilMapsFailuresAndPostsMultipart() throws Exception {
		// A one-element array lets the handler lambda store the request text. It is filled before
		// the response is sent, so it is set once the client has its answer.
		final String[] strRequest = new String[1];
		final CountDownLatch latchTimedOut = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String strPath = exchange.getRequestURI().getPath();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = exchange.getRequestBody();
			for (int b; (b = is.read()) >= 0;)
				bos.write(b);
			strRequest[0] = exchange.getRequestURI().getQuery() + "\n" + bos.toString("UTF-8");
			if (strPath.equals("/slow")) {
				try {
					latchTimedOut.await(5, TimeUnit.SECONDS);	// answers only once the client has given up
				} catch (InterruptedException e) {}
			}
			byte[] body = "ok".getBytes("UTF-8");
			exchange.sendResponseHeaders(strPath.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String strBase = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			File fle = File.createTempFile("photo", ".jpg");
			FileOutputStream fos = new FileOutputStream(fle);
			fos.write("JPEGDATA".getBytes("UTF-8"));
			fos.close();
			Map<String, String> mpQuery = new HashMap<String, String>();
			// The space must arrive URL-encoded as "+", which 359 checks.
			mpQuery.put("UDID", "u 1");
			Map<String, Object> mpPost = new HashMap<String, Object>();
			// A String array value is checked at 360 by finding a text/plain part that carries its
			// second element.
			mpPost.put("photoid", new String[] { "11", "12" });
			// The file part must carry the temp file's own name as filename, the given content
			// type and the file's bytes.
			mpPost.put("photofile", new NetUtil.MultipartFile("image/*", fle));
			assertEquals("ok", NetUtil.getMultipartPostResult(strBase + "/up", mpQuery, mpPost, 5000, null, null, null));
			assertTrue(strRequest[0].startsWith("UDID=u+1\n"));
			assertTrue(strRequest[0].contains("name=\"photoid\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n12\r\n"));
			assertTrue(strRequest[0].contains("filename=\"" + fle.getName() + "\"\r\nContent-Type: image/*\r\n\r\nJPEGDATA\r\n"));

			expect(ClientProtocolException.class, strBase + "/missing", 5000);
			// The server waits up to five seconds on /slow while the client allows 500, so the
			// client gives up first.
			expect(SocketTimeoutException.class, strBase + "/slow", 500);
			// Releases the still-waiting /slow handler so server.stop does not leave it blocked.
			latchTimedOut.countDown();
		} finally {
			server.stop(0);
		}
		// Binding and closing an ephemeral socket leaves a port nothing listens on, giving a
		// refused connection.
		ServerSocket ss = new ServerSocket(0);
		ss.close();
		expect(HttpHostConnectException.class, "http://127.0.0.1:" + ss.getLocalPort() + "/", 5000);
	}

	/**
	 * fail throws AssertionError, an Error rather than an Exception, so the catch below does not
	 * swallow a call that wrongly succeeded.
	 */
	private void expect(Class<? extends Exception> cls, String strUrl, int intTimeout) {
		try {
			NetUtil.getResult(strUrl, intTimeout);
			fail("no failure for " + strUrl);
		} catch (Exception ex) {
			// ex.toString is the assertion message, so a wrong exception type shows which one
			// actually came.
			assertTrue(ex.toString(), cls.isInstance(ex));
		}
	}

	@Test
	public void aesRoundTripWithAnyKeyLength() throws Exception {
		AesEcbEncrypt aes = new AesEcbEncrypt();
		// The two keys used in this test differ in length; both must work with setKey.
		aes.setKey(("YOUR_BASE_KEY" + "2401021530").getBytes());
		// Non-ASCII and ASCII text together check that the round trip keeps characters intact.
		String strCipher = aes.encrypt("密碼 password");
		assertEquals("密碼 password", aes.decrypt(strCipher));
		aes.setKey("another".getBytes());
		try {
			// A decrypt with the wrong key must throw ExcryptException; the empty catch is the
			// passing path.
			aes.decrypt(strCipher);
			fail("decrypted with another key");
		} catch (ExcryptException ex) {
		}
	}

	@Test
	public void xmlPathsFromAnyLevel() throws Exception {
		// The spaces around the adkey text check that getTagText returns trimmed text.
		QuickReaderJDOM qr = new QuickReaderJDOM("<result><itemsInfo><adkey> VPON </adkey><adparam>p1</adparam></itemsInfo></result>");
		assertEquals("VPON", qr.getTagText("itemsInfo.adkey"));
		// A bare tag name matches at any depth, not only under the root.
		assertEquals("VPON", qr.getTagText("adkey"));
		assertEquals("p1", qr.getTagText("result.itemsInfo.adparam"));
		// A path that matches no element gives null, not an empty string.
		assertNull(qr.getTagText("itemsInfo.appsettings"));
	}
}
