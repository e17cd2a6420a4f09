package com.evnevo.Tools.Net;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP GET, form POST and multipart POST. Failures are thrown as the app tests them: a refused
 * connection as HttpHostConnectException, a connect timeout as ConnectTimeoutException, an answer
 * other than 2xx as HttpResponseException (a ClientProtocolException), a protocol fault as
 * ClientProtocolException, and the rest (UnknownHostException, a read's SocketTimeoutException...)
 * as java.net throws them.
 */
public class NetUtil {

	protected static String strUserAgent = null;

	/** A file sent as one part of a multipart POST. */
	public static class MultipartFile {
		public String strContentType;
		public File file;

		public MultipartFile(String strContentType, File file) {
			this.strContentType = strContentType;
			this.file = file;
		}
	}

	/** The User-Agent of later requests. */
	public static void setUseragent(String strUseragent) {
		strUserAgent = strUseragent;
	}

	public static String getResult(String strUrl, int intTimeout) throws IOException {
		return readString(connect(strUrl, intTimeout, null, null).getInputStream());
	}

	/** The answer's stream; with strPostData, the request is a POST of it as strContentType. */
	public static InputStream getResultInputStream(String strUrl, int intTimeout, String strPostData, String strContentType) throws IOException {
		return connect(strUrl, intTimeout, strContentType, strPostData == null ? null : strPostData.getBytes("UTF-8")).getInputStream();
	}

	/** A form POST of mpPost to strUrl with mpQuery added to its query. */
	public static String getPostResult(String strUrl, Map mpQuery, Map mpPost, int intTimeout) throws IOException {
		byte[] bytBody = encodeParameters(mpPost).getBytes("UTF-8");
		return readString(connect(addQuery(strUrl, mpQuery), intTimeout, "application/x-www-form-urlencoded; charset=UTF-8", bytBody).getInputStream());
	}

	/**
	 * A multipart POST of mpPost, whose values are String, String[] (one part each) or
	 * MultipartFile, to strUrl with mpQuery added to its query; fleUpload, when given, is one more
	 * part named strFileParam ("file" when null) of type strFileContentType.
	 */
	public static String getMultipartPostResult(String strUrl, Map mpQuery, Map mpPost, int intTimeout, File fleUpload,
		String strFileParam, String strFileContentType) throws HttpException, IOException {
		String strBoundary = "----NetUtil" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (mpPost != null) {
			for (Object objEntry : mpPost.entrySet()) {
				Map.Entry entry = (Map.Entry) objEntry;
				String strName = String.valueOf(entry.getKey());
				Object objValue = entry.getValue();
				if (objValue instanceof MultipartFile) {
					MultipartFile mpf = (MultipartFile) objValue;
					writeFilePart(bos, strBoundary, strName, mpf.strContentType, mpf.file);
				} else if (objValue instanceof String[]) {
					for (String strValue : (String[]) objValue)
						writeTextPart(bos, strBoundary, strName, strValue);
				} else {
					writeTextPart(bos, strBoundary, strName, objValue == null ? "" : String.valueOf(objValue));
				}
			}
		}
		if (fleUpload != null)
			writeFilePart(bos, strBoundary, strFileParam != null ? strFileParam : "file",
				strFileContentType != null ? strFileContentType : "application/octet-stream", fleUpload);
		bos.write(("--" + strBoundary + "--\r\n").getBytes("UTF-8"));
		return readString(connect(addQuery(strUrl, mpQuery), intTimeout, "multipart/form-data; boundary=" + strBoundary, bos.toByteArray())
			.getInputStream());
	}

	/** Opens the request (a POST of bytBody when given) and checks its answer's status. */
	protected static HttpURLConnection connect(String strUrl, int intTimeout, String strContentType, byte[] bytBody) throws IOException {
		URL url = new URL(encodeUrl(strUrl));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(intTimeout);
		conn.setReadTimeout(intTimeout);
		if (strUserAgent != null)
			conn.setRequestProperty("User-Agent", strUserAgent);
		if (bytBody != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(bytBody.length);
			if (strContentType != null)
				conn.setRequestProperty("Content-Type", strContentType);
		}
		try {
			conn.connect();
		} catch (SocketTimeoutException ex) {
			ConnectTimeoutException exTimeout = new ConnectTimeoutException("Connect to " + url.getHost() + " timed out");
			exTimeout.initCause(ex);
			throw exTimeout;
		} catch (ConnectException ex) {
			throw new HttpHostConnectException(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), ex);
		}
		try {
			if (bytBody != null) {
				OutputStream os = conn.getOutputStream();
				os.write(bytBody);
				os.close();
			}
			int intStatus = conn.getResponseCode();
			if (intStatus < 200 || intStatus >= 300) {
				String strMessage = conn.getResponseMessage();
				conn.disconnect();
				throw new HttpResponseException(intStatus, strMessage);
			}
		} catch (ProtocolException ex) {
			throw new ClientProtocolException(ex);
		}
		return conn;
	}

	/**
	 * The URL with the characters a URL may not hold (non-ASCII as UTF-8, spaces, controls, "<>\^`{|}
	 * and a % not starting %xx) percent-encoded, as Android's HttpURLConnection sends them; a valid
	 * %xx stays.
	 */
	protected static String encodeUrl(String strUrl) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strUrl.length(); i++) {
			char c = strUrl.charAt(i);
			boolean bnEscaped = c == '%' && i + 2 < strUrl.length() && Character.digit(strUrl.charAt(i + 1), 16) >= 0
				&& Character.digit(strUrl.charAt(i + 2), 16) >= 0;
			if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0 && (c != '%' || bnEscaped)) {
				sb.append(c);
				continue;
			}
			int intEnd = Character.isHighSurrogate(c) && i + 1 < strUrl.length() ? i + 2 : i + 1;
			for (byte b : strUrl.substring(i, intEnd).getBytes("UTF-8"))
				sb.append(String.format("%%%02X", b & 0xff));
			i = intEnd - 1;
		}
		return sb.toString();
	}

	protected static String addQuery(String strUrl, Map mpQuery) throws IOException {
		if (mpQuery == null || mpQuery.isEmpty())
			return strUrl;
		return strUrl + (strUrl.indexOf('?') < 0 ? "?" : "&") + encodeParameters(mpQuery);
	}

	/** name=value pairs, URL-encoded in UTF-8; a String[] value gives one pair per item. */
	protected static String encodeParameters(Map mpParameter) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (mpParameter == null)
			return "";
		for (Object objEntry : mpParameter.entrySet()) {
			Map.Entry entry = (Map.Entry) objEntry;
			Object objValue = entry.getValue();
			String[] strValues = objValue instanceof String[] ? (String[]) objValue : new String[] { objValue == null ? "" : String.valueOf(objValue) };
			for (String strValue : strValues) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=').append(URLEncoder.encode(strValue, "UTF-8"));
			}
		}
		return sb.toString();
	}

	protected static void writeTextPart(OutputStream os, String strBoundary, String strName, String strValue) throws IOException {
		os.write(("--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"" + strName + "\"\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + strValue + "\r\n").getBytes("UTF-8"));
	}

	protected static void writeFilePart(OutputStream os, String strBoundary, String strName, String strContentType, File file) throws IOException {
		os.write(("--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"" + strName + "\"; filename=\"" + file.getName()
			+ "\"\r\nContent-Type: " + strContentType + "\r\n\r\n").getBytes("UTF-8"));
		InputStream is = new FileInputStream(file);
		try {
			copy(is, os);
		} finally {
			is.close();
		}
		os.write("\r\n".getBytes("UTF-8"));
	}

	protected static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copy(is, bos);
		} finally {
			is.close();
		}
		return bos.toString("UTF-8");
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int intRead;
		while ((intRead = is.read(buf)) > 0)
			os.write(buf, 0, intRead);
	}
}
