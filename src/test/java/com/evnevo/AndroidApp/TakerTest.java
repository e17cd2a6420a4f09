/*
 * These tests run the cache-backed takers under Robolectric against a local HttpServer on a free
 * port. The server answers each request with its path, the lang query value and a running hit
 * count, so a repeated answer text proves it came from a cache rather than the server. The boolean
 * from getData tells the two paths apart. True means a load was started and the callback fires
 * later, checked with take's five-second wait. False means the callback already ran, checked with
 * an immediate queue.poll. latchRelease can hold the handler so that several calls overlap one
 * open request.
 */
package com.evnevo.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADTaker;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The taker rules: cache hit, miss and refresh, the language in the key, in-flight requests, failures. */
@RunWith(RobolectricTestRunner.class)
public class TakerTest {

	/**
	 * Started anew in setUp and stopped in tearDown, so each test gets its own port and its own
	 * handler state.
	 */
	HttpServer server;
	String strBase;
	/**
	 * Counts every non-/ad request across all takers in a test, which is why later loads in one
	 * test see 2 or 3.
	 */
	final AtomicInteger intHits = new AtomicInteger();
	/**
	 * A count of zero makes await return at once; a test swaps in a count of one before its
	 * requests to hold them. It is volatile because the server's handler thread reads it.
	 */
	volatile CountDownLatch latchRelease = new CountDownLatch(0);
	/**
	 * Served only on the /ad path, unchanged and without touching the hit count.
	 */
	volatile String strAdList = "";
	/**
	 * Built in setUp and read by EchoTaker's constructor through TakerTest.this, so takers must be
	 * created only after setUp has run.
	 */
	_AbstractResourceTaker rt;

	static class TestResourceTaker extends _AbstractResourceTaker {
		TestResourceTaker(Context ctx) {
			super(ctx);
		}
		public String getApplicationName() { return "app"; }
		public String getApplicationVersion() { return "1"; }
		public String[] getSupportedLanguage() { return new String[] { "zh_HK", "en_US" }; }
		public String getDefaultLanguage() { return "zh_HK"; }
	}

	/** Answers "<path>:<lang>:<hit>", or 500 on /fail, after latchRelease. */
	class EchoTaker extends _AbstractHTTPFileCacherKeyTaker<String, String> {
		/**
		 * bnExpired makes every stored entry count as stale. bnLang decides whether the current
		 * language is part of the cache key.
		 */
		boolean bnExpired = false, bnLang = true;
		EchoTaker() { super(TakerTest.this.rt, "takerdata"); }
		/**
		 * The language is sent as a query parameter so the server can echo it back in the answer.
		 */
		protected String getHTTPUrl(String strLang, String strKey) { return strBase + "/" + strKey + "?lang=" + strLang; }
		protected String dataProcess(String strLang, String strKey, String strData) { return strData; }
		protected String getDataKeyPrefix(String strKey) { return "ECHO-" + strKey; }
		protected boolean isRequiredLang() { return bnLang; }
		protected boolean isExpired(Calendar gc) { return bnExpired; }
	}

	/**
	 * Collects results and failures in one queue, so a test can check which of the two arrived.
	 */
	static class Result<T> implements BasicCallBack<T> {
		/**
		 * Capacity 4: add throws if more than four results pile up untaken, so each test drains
		 * the queue as it goes.
		 */
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(4);
		public void recivedData(T data) { queue.add(data); }
		public void onFail(Exception ex) { queue.add(ex); }
		/**
		 * Returns null after five seconds, so a callback that never comes fails the following
		 * assertEquals instead of hanging the run.
		 */
		Object take() throws InterruptedException { return queue.poll(5, TimeUnit.SECONDS); }
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back at 197.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				latchRelease.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			String strPath = exchange.getRequestURI().getPath();
			String strQuery = exchange.getRequestURI().getQuery();
			// For GET /a?lang=zh_HK as the first request this yields "a:zh_HK:1". /fail also
			// builds such a body and bumps the count, but is sent with status 500.
			byte[] body = (strPath.equals("/ad") ? strAdList
				: strPath.substring(1) + ":" + strQuery.substring(strQuery.indexOf("lang=") + 5) + ":" + intHits.incrementAndGet()).getBytes("UTF-8");
			exchange.sendResponseHeaders(strPath.equals("/fail") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		strBase = "http://127.0.0.1:" + server.getAddress().getPort();
		rt = new TestResourceTaker(RuntimeEnvironment.getApplication());
		// Every test starts in zh_HK; languageIsInTheKeyOnlyWhenRequired switches it.
		rt.setCurrentLang("zh_HK");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void cacheHitMissAndRefresh() throws Exception {
		EchoTaker taker = new EchoTaker();
		Result<String> cb = new Result<String>();
		assertTrue(taker.getData("a", cb));
		assertEquals("a:zh_HK:1", cb.take());
		// held: answered at once
		assertFalse(taker.getData("a", cb));
		// poll without waiting proves the callback ran before getData returned.
		assertEquals("a:zh_HK:1", cb.queue.poll());
		// a new taker (as after a restart) finds the file cache
		EchoTaker takerNew = new EchoTaker();
		// A fresh taker has nothing in memory, so this false with hit 1 shows the answer came from
		// the stored file.
		assertFalse(takerNew.getData("a", cb));
		assertEquals("a:zh_HK:1", cb.queue.poll());
		assertEquals("a:zh_HK:1", takerNew.getCurrentData("a"));
		// expired: loaded again
		takerNew.bnExpired = true;
		assertTrue(takerNew.getData("a", cb));
		// Hit 2 shows the server was asked again, not the stored value reused.
		assertEquals("a:zh_HK:2", cb.take());
	}

	@Test
	public void languageIsInTheKeyOnlyWhenRequired() throws Exception {
		EchoTaker taker = new EchoTaker();
		Result<String> cb = new Result<String>();
		taker.getData("b", cb);
		assertEquals("b:zh_HK:1", cb.take());
		rt.setCurrentLang("en_US");
		// Same key, other language: a miss, so a second request answers "b:en_US:2".
		assertTrue(taker.getData("b", cb));
		assertEquals("b:en_US:2", cb.take());

		EchoTaker takerAnyLang = new EchoTaker();
		takerAnyLang.bnLang = false;
		takerAnyLang.getData("c", cb);
		// Hit 3, because the counter carries over from the first taker; the value was loaded while
		// en_US was current.
		assertEquals("c:en_US:3", cb.take());
		rt.setCurrentLang("zh_HK");
		// Back in zh_HK the en_US answer is still returned, since this taker's key ignores the
		// language.
		assertFalse(takerAnyLang.getData("c", cb));
		assertEquals("c:en_US:3", cb.queue.poll());
	}

	@Test
	public void callersShareTheRequestInFlight() throws Exception {
		// Holds every server answer until the countdown at 253, so both calls below are made while
		// the first request is still open.
		latchRelease = new CountDownLatch(1);
		EchoTaker taker = new EchoTaker();
		Result<String> cb1 = new Result<String>(), cb2 = new Result<String>();
		assertTrue(taker.getData("d", cb1));
		// Still true although no second request is sent: the data is not yet there, and this
		// caller waits on the request in flight.
		assertTrue(taker.getData("d", cb2));
		latchRelease.countDown();
		assertEquals("d:zh_HK:1", cb1.take());
		assertEquals("d:zh_HK:1", cb2.take());
		// A single hit proves both callbacks were served by one request.
		assertEquals(1, intHits.get());
	}

	@Test
	public void failuresReachOnFailUnchanged() throws Exception {
		Result<String> cb = new Result<String>();
		new EchoTaker().getData("fail", cb);
		// The 500 answer reaches onFail as the HTTP client's own exception type, not wrapped.
		assertTrue(cb.take() instanceof ClientProtocolException);

		// Binding port 0 and closing the socket yields a port with no listener, so the connection
		// is refused.
		ServerSocket ss = new ServerSocket(0);
		strBase = "http://127.0.0.1:" + ss.getLocalPort();
		ss.close();
		new EchoTaker().getData("e", cb);
		assertTrue(cb.take() instanceof HttpHostConnectException);
	}

	@Test
	public void adListIsParsedAndKeptInPreferences() throws Exception {
		// Two items: the first with every field, the second with only an id and a URL mode.
		strAdList = "<itemsInfo><item><id>A1</id><image>http://ad.example/a1.png</image><url>http://ad.example/p</url>"
			+ "<urlmode>BROWSER</urlmode><timing>8000</timing></item><item><id>A2</id><urlmode>INAPP</urlmode></item></itemsInfo>";
		Result<List<ADBean>> cb = new Result<List<ADBean>>();
		new ADTaker(rt, strBase + "/ad", "APP").getData(cb);
		@SuppressWarnings("unchecked")
		List<ADBean> lstAD = (List<ADBean>) cb.take();
		assertEquals(2, lstAD.size());
		assertEquals("BROWSER", lstAD.get(0).strUrlMode);
		assertEquals(8000, lstAD.get(0).intTiming);
		assertEquals("A2", lstAD.get(1).strId);

		// The server now answers with an empty list.
		strAdList = "<itemsInfo/>";
		ADTaker takerNew = new ADTaker(rt, strBase + "/ad", "APP");
		assertFalse(takerNew.getData(cb));
		// The new taker returns false and still delivers the earlier two items: the list was kept
		// locally and read without asking the server.
		assertEquals(2, ((List<?>) cb.queue.poll()).size());
	}
}
