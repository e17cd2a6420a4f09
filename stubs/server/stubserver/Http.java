/*
 * Part of the replacement of the app's servers (see StubServer): plain HTTP helpers both of them
 * share. A request is read whole into a Req (query, form or multipart fields, file parts); a handler
 * answers with a Res or throws Fail.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Http {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	interface App {
		/** Answers one request; the caller holds the app's lock. */
		Res handle(Req r) throws Exception;
	}

	/** An error answer: the HTTP status and the body the app sends for it. */
	static final class Fail extends RuntimeException {
		final Res res;

		Fail(Res res) {
			super(res.status + "");
			this.res = res;
		}
	}

	static final class Res {
		final int status;
		final String type;
		final byte[] body;

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Res json(int status, JsonElement e) {
			return new Res(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
		}

		static Res text(int status, String type, String s) {
			return new Res(status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An uploaded file part. */
	static final class Part {
		final String fileName;
		final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	static final class Req {
		final String method, path, origin;
		/** The path that is() matches: the whole path, or the part below an app's prefix. */
		String route;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, List<Part>> files = new LinkedHashMap<>();
		final HttpExchange ex;
		String[] groups = new String[0];

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			// A proxy-style request names its host in the request line, a direct one in Host.
			String authority = ex.getRequestURI().getRawAuthority() != null ? ex.getRequestURI().getRawAuthority() : hostHeader;
			if (authority == null) authority = "127.0.0.1:" + ex.getLocalAddress().getPort();
			origin = "http://" + authority;
			path = route = ex.getRequestURI().getPath();
			parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || body.length == 0) return;
			if (type.startsWith("multipart/form-data")) parseMultipart(body, type);
			else if (type.startsWith("application/x-www-form-urlencoded")) parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
		}

		/** Matches "METHOD /path/(regex)"; on success the groups are kept for g(). */
		boolean is(String method, String regex) {
			if (!this.method.equals(method)) return false;
			Matcher m = Pattern.compile(regex).matcher(route);
			if (!m.matches()) return false;
			groups = new String[m.groupCount()];
			for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
			return true;
		}

		String g(int i) {
			return groups[i - 1];
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String p(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		String p(String name, String def) {
			String v = p(name);
			return v == null || v.isEmpty() ? def : v;
		}

		int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		/**
		 * A list field: repeated fields (name or name[]), or one field holding a JSON array
		 * ("[\"a\",\"b\"]"). Empty values are dropped.
		 */
		List<String> list(String name) {
			List<String> raw = new ArrayList<>();
			if (params.containsKey(name)) raw.addAll(params.get(name));
			if (params.containsKey(name + "[]")) raw.addAll(params.get(name + "[]"));
			List<String> out = new ArrayList<>();
			for (String v : raw) {
				String t = v.trim();
				if (t.startsWith("[")) {
					for (JsonElement e : new JsonParser().parse(t).getAsJsonArray()) out.add(e.getAsString());
				} else if (!t.isEmpty()) {
					out.add(v);
				}
			}
			return out;
		}

		List<Part> files(String name) {
			List<Part> out = new ArrayList<>();
			if (files.containsKey(name)) out.addAll(files.get(name));
			if (files.containsKey(name + "[]")) out.addAll(files.get(name + "[]"));
			return out;
		}

		private void parseMultipart(byte[] body, String type) {
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (!bm.find()) return;
			byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
				start += 2; // CRLF after the boundary
				int end = indexOf(body, delim, start);
				if (end < 0) break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd > end) break;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataEnd = end - 2; // CRLF before the next boundary
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
				String name = attr(head, "name"), fileName = attr(head, "filename");
				if (name != null) {
					if (fileName != null) {
						files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(fileName, data));
					} else {
						params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = end;
			}
		}

		private static String attr(String head, String key) {
			Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}

	static void parseUrlEncoded(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // a raw, unencoded value (the report reason is sent so)
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** Wraps an app as a handler: one request at a time per app, errors as the app's Fail body. */
	static HttpHandler handler(App app) {
		return ex -> {
			Res res;
			try {
				Req r = new Req(ex);
				synchronized (app) {
					res = app.handle(r);
				}
			} catch (Fail f) {
				res = f.res;
			} catch (Exception e) {
				e.printStackTrace();
				res = Res.text(500, "text/plain", "server error: " + e);
			}
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res.body);
			}
			ex.close();
		};
	}

	/** Builds a JSON object from key/value pairs; null values are left out. */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) o.add((String) kv[i], el(kv[i + 1]));
		}
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v) a.add(el(x));
			return a;
		}
		return new JsonPrimitive(v.toString());
	}

	/** A seed file beside these sources (stubs/server/stubserver). */
	static JsonObject seed(String name) throws IOException {
		return new JsonParser().parse(new String(seedBytes(name), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static byte[] seedBytes(String name) throws IOException {
		File f = new File("stubs/server/stubserver", name);
		if (!f.exists()) {
			try {
				// target/test-classes -> the project's stubs/server/stubserver
				File classes = new File(Http.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				f = new File(classes, "../../stubs/server/stubserver/" + name);
			} catch (Exception ignored) {
			}
		}
		return Files.readAllBytes(f.toPath());
	}

	/** A plain placeholder: a solid-colour PNG. */
	static byte[] png(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** An uploaded image read back: its format, size and average colour; null if unreadable. */
	static final class Image {
		final String format;
		final int width, height;
		final Color average;

		Image(String format, int width, int height, Color average) {
			this.format = format;
			this.width = width;
			this.height = height;
			this.average = average;
		}

		static Image read(byte[] data) {
			try (InputStream in = new ByteArrayInputStream(data);
			     javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(in)) {
				java.util.Iterator<javax.imageio.ImageReader> it = ImageIO.getImageReaders(iis);
				if (!it.hasNext()) return null;
				javax.imageio.ImageReader reader = it.next();
				String format = reader.getFormatName().toLowerCase();
				reader.setInput(iis);
				BufferedImage img = reader.read(0);
				long r = 0, g = 0, b = 0, n = 0;
				int stepX = Math.max(1, img.getWidth() / 16), stepY = Math.max(1, img.getHeight() / 16);
				for (int y = 0; y < img.getHeight(); y += stepY) {
					for (int x = 0; x < img.getWidth(); x += stepX) {
						int rgb = img.getRGB(x, y);
						r += (rgb >> 16) & 255;
						g += (rgb >> 8) & 255;
						b += rgb & 255;
						n++;
					}
				}
				return new Image(format.equals("jpg") ? "jpeg" : format, img.getWidth(), img.getHeight(),
						new Color((int) (r / n), (int) (g / n), (int) (b / n)));
			} catch (Exception e) {
				return null;
			}
		}
	}

	static String hex(Color c) {
		return String.format("#%06X", c.getRGB() & 0xFFFFFF);
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Http() {
	}
}
