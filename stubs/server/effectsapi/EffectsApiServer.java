/*
 * Stand-in for the effects API server, which can't be had here. It serves, on 127.0.0.1, the
 * protocol the app uses (init, rcmnd.xml, get_effects, images, create_effect) from the catalogue
 * in stubs/server/catalogue.txt. Images are solid-colour PNGs made per effect and logo;
 * create_effect applies the effect's colour transform to the uploaded photo's pixels and keeps
 * the result for download. The app's host names reach it through the JVM's http.proxyHost setting.
 */
package effectsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class EffectsApiServer {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private final List<String[]> effects = new ArrayList<String[]>();
	private final List<String[]> apps = new ArrayList<String[]>();
	/** Image path below the server's root -> PNG or JPEG bytes. */
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private HttpServer server;
	private String base;
	private int results;

	public EffectsApiServer(final File catalogue) throws IOException {
		for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (fields[0].equals("effect")) {
				effects.add(fields);
				int color = Integer.parseInt(fields[6], 16);
				images.put("/img/list/" + fields[1] + ".png", solidPng(120, 120, color));
				images.put("/img/preview/" + fields[1] + ".png",
						solidPng(Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), color));
			} else if (fields[0].equals("app")) {
				apps.add(fields);
				images.put("/" + fields[1], solidPng(64, 64, Integer.parseInt(fields[10], 16)));
			}
		}
	}

	/** Starts on a free port of 127.0.0.1. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			public void handle(final HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void serve(final HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/aapi") && exchange.getRequestMethod().equals("POST")) {
			send(exchange, 200, "application/json", createEffect(exchange).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/aapi")) {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body;
			if ("init".equals(query.get("do"))) {
				body = "{\"api_url\":" + quote(base + "/aapi") + ",\"api_img_url\":" + quote(base + "/img/")
						+ ",\"amount\":" + effects.size() + "}";
			} else if ("get_effects".equals(query.get("do"))) {
				body = effectsJson(query.get("limit"));
			} else {
				send(exchange, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/rcmnd.xml")) {
			send(exchange, 200, "text/xml", recommendedXml().getBytes(StandardCharsets.UTF_8));
		} else if (images.containsKey(path)) {
			send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", images.get(path));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The catalogue's effects, newest first, cut to limit=FROM,COUNT. */
	private String effectsJson(final String limit) {
		List<String[]> sorted = new ArrayList<String[]>(effects);
		sorted.sort(new Comparator<String[]>() {
			public int compare(final String[] a, final String[] b) {
				return Integer.parseInt(a[5]) - Integer.parseInt(b[5]);
			}
		});
		String[] range = limit.split(",");
		int from = Math.min(Integer.parseInt(range[0]), sorted.size());
		int to = Math.min(from + Integer.parseInt(range[1]), sorted.size());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder json = new StringBuilder("[");
		for (String[] effect : sorted.subList(from, to)) {
			long added = System.currentTimeMillis() - Integer.parseInt(effect[5]) * DAY_MILLIS;
			json.append(json.length() > 1 ? "," : "")
					.append("{\"id\":").append(quote(effect[1]))
					.append(",\"name\":").append(quote(effect[2]))
					.append(",\"window_width\":").append(quote(effect[3]))
					.append(",\"window_height\":").append(quote(effect[4]))
					.append(",\"preview_url\":").append(quote("preview/" + effect[1] + ".png"))
					.append(",\"list_url\":").append(quote("list/" + effect[1] + ".png"))
					.append(",\"date_added\":").append(quote(format.format(new Date(added))))
					.append("}");
		}
		return json.append("]").toString();
	}

	private String recommendedXml() {
		String[] tags = { "logo", "link", "name_en", "name_ru", "name_de", "name_es", "name_fr", "name_it", "name_pt" };
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
		for (int i = 0; i < apps.size(); i++) {
			xml.append("<app").append(i + 1).append(">");
			for (int t = 0; t < tags.length; t++) {
				xml.append("<").append(tags[t]).append(">").append(apps.get(i)[t + 1].replace("&", "&amp;"))
						.append("</").append(tags[t]).append(">");
			}
			xml.append("</app").append(i + 1).append(">\n");
		}
		return xml.append("</apps>\n").toString();
	}

	/** do=create_effect: applies the effect's transform to the photo in "foto" and answers its URL. */
	private String createEffect(final HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = parseMultipart(exchange);
		String id = new String(parts.get("id"), StandardCharsets.UTF_8);
		if (!"create_effect".equals(new String(parts.get("do"), StandardCharsets.UTF_8))) {
			throw new IOException("unknown request");
		}
		String[] effect = null;
		for (String[] e : effects) {
			if (e[1].equals(id)) {
				effect = e;
			}
		}
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(parts.get("foto")));
		if (effect == null || photo == null) {
			throw new IOException("no such effect or no readable photo");
		}
		BufferedImage result = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < photo.getHeight(); y++) {
			for (int x = 0; x < photo.getWidth(); x++) {
				result.setRGB(x, y, transform(effect[7], photo.getRGB(x, y)));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(result, "jpg", out);
		String path = "/img/result/" + id + "_" + (++results) + ".jpg";
		images.put(path, out.toByteArray());
		return "{\"img\":" + quote(base + path) + "}";
	}

	static int transform(final String name, final int rgb) {
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
		int gray = (r * 299 + g * 587 + b * 114) / 1000;
		switch (name) {
		case "sepia":
			r = Math.min(255, gray + 40);
			g = Math.min(255, gray + 20);
			b = Math.max(0, gray - 20);
			break;
		case "gray":
			r = g = b = gray;
			break;
		case "invert":
			r = 255 - r;
			g = 255 - g;
			b = 255 - b;
			break;
		case "red":
			r = Math.min(255, r + 80);
			break;
		case "green":
			g = Math.min(255, g + 80);
			break;
		case "blue":
			b = Math.min(255, b + 80);
			break;
		case "bright":
			r = Math.min(255, r + 60);
			g = Math.min(255, g + 60);
			b = Math.min(255, b + 60);
			break;
		case "dark":
			r = r / 2;
			g = g / 2;
			b = b / 2;
			break;
		default:
			throw new IllegalArgumentException("unknown transform " + name);
		}
		return (r << 16) | (g << 8) | b;
	}

	private static Map<String, byte[]> parseMultipart(final HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			byte[] content = new byte[next - 2 - (headerEnd + 4)];
			System.arraycopy(body, headerEnd + 4, content, 0, content.length);
			parts.put(name, content);
			start = next;
		}
		return parts;
	}

	private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(final String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static byte[] solidPng(final int width, final int height, final int color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String quote(final String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
