// Stand-in for the app's back-end server, which can't be had: the REST API of both bases (SERVER_PREFS
// "login" and "normal") on com.sun.net.httpserver, and the S3 object calls of util/AmazonS3Util (SERVER_PREFS
// "s3"). S3 gets its own plain socket on the next port, because the AWS SDK reads the "ETag" reply header
// case-sensitively and HttpServer sends it as "Etag".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

	private final HttpServer http;
	private final ServerSocket s3;
	private final Api api;
	/** S3 objects by "/bucket/key": bytes, content type, canned ACL. */
	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>(), acls = new ConcurrentHashMap<>();

	/** Runs on 127.0.0.1, port args[0] (default 8080; S3 on the next one), seed file args[1] (default stubs/server/seed.json). */
	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/seed.json");
		System.out.println("API " + s.baseUrl() + "  S3 " + s.s3Url());
	}

	/** Starts on the port (0 = any free one) with the seed beside the server, read from the working directory. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port, "stubs/server/seed.json");
	}

	private StubServer(int port, String seed) throws IOException {
		api = new Api(Api.obj(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.start();
		s3 = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!s3.isClosed()) {
				try {
					Socket c = s3.accept();
					new Thread(() -> serveS3(c)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The base for both SERVER_PREFS "login" and "normal", ending in "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The endpoint for SERVER_PREFS "s3". */
	public String s3Url() {
		return "http://127.0.0.1:" + s3.getLocalPort();
	}

	/** The devices registered for push, each {uuid, type, identifier, osversion}. */
	public String devices() {
		synchronized (api) {
			return api.devices.toString();
		}
	}

	/** The reminders set, each {alid, upid, uuid, timeDiff, timestamp}. */
	public String alerts() {
		synchronized (api) {
			return api.alerts.toString();
		}
	}

	public void stop() throws IOException {
		http.stop(0);
		s3.close();
	}

	private void serve(HttpExchange ex) throws IOException {
		Api.Req r = new Api.Req();
		r.method = ex.getRequestMethod();
		String raw = ex.getRequestURI().getRawPath().substring(1), query = ex.getRequestURI().getRawQuery();
		r.path = raw;
		r.legacy = raw.startsWith("login/") || raw.startsWith("account/");
		String[] seg = raw.split("/");
		for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i]);
		boolean index = seg.length > 1 && seg[1].equals("index");
		r.resource = seg[0] + (index ? "/index" : "");
		r.uuid = ex.getRequestHeaders().getFirst("X-Uuid");
		r.token = ex.getRequestHeaders().getFirst("X-Token");
		if (r.method.equals("POST")) {
			// The query of a POST is a dummy (plans?plan=plan): the values are in the form body.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String kv : body.split("&"))
				if (!kv.isEmpty()) r.p.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], "UTF-8") : "");
		} else {
			// Path pairs after the resource (plans/index/groups/[..]/time/{..}), or key=value segments (feeds).
			for (int i = index ? 2 : 1; i < seg.length; i += seg[i].contains("=") ? 1 : 2) {
				String[] kv = seg[i].contains("=") ? seg[i].split("=", 2) : new String[]{seg[i], i + 1 < seg.length ? seg[i + 1] : ""};
				r.p.put(kv[0], kv[1]);
			}
			for (String kv : query == null ? new String[0] : query.split("&"))
				if (!kv.isEmpty()) r.p.put(decode(kv.split("=", 2)[0]), kv.contains("=") ? decode(kv.split("=", 2)[1]) : "");
		}
		int code = 200;
		String out;
		try {
			synchronized (api) {
				out = api.handle(r).toString();
			}
		} catch (Api.Fail f) {
			// Legacy failures go in the envelope with HTTP 200: a 4xx never reaches the app's parser.
			code = r.legacy ? 200 : f.code;
			out = Api.o("success", false, "errorCode", f.code, "errorMessage", f.getMessage()).toString();
		} catch (RuntimeException e) {
			code = r.legacy ? 200 : 400;
			out = Api.o("success", false, "errorCode", 0, "errorMessage", String.valueOf(e)).toString();
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** Percent-decoding as Spring's UriTemplate encodes: "+" stays "+". */
	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	/** One S3 connection: PUT object (Expect: 100-continue, Content-Length body), PUT ?acl, GET. */
	private void serveS3(Socket c) {
		try (Socket socket = c) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				String[] request = line.split(" ");
				Map<String, String> h = new ConcurrentHashMap<>();
				for (String l; !(l = readLine(in)).isEmpty(); ) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
				if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
				URI uri = URI.create(request[1]);
				String key = uri.getPath(), status = "200 OK", head = "";
				byte[] reply = new byte[0];
				if (request[0].equals("PUT") && uri.getQuery() == null) {
					objects.put(key, body);
					types.put(key, h.getOrDefault("content-type", "application/octet-stream"));
					acls.put(key, h.getOrDefault("x-amz-acl", "private"));
					StringBuilder md5 = new StringBuilder();
					for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
					head = "ETag: \"" + md5 + "\"\r\n";
				} else if (request[0].equals("PUT") && "acl".equals(uri.getQuery()) && objects.containsKey(key)) {
					acls.put(key, h.getOrDefault("x-amz-acl", "private"));
				} else if (request[0].equals("GET") && objects.containsKey(key) && (h.containsKey("authorization") || "public-read".equals(acls.get(key)))) {
					reply = objects.get(key);
					head = "Content-Type: " + types.get(key) + "\r\n";
				} else {
					status = objects.containsKey(key) ? "403 Forbidden" : "404 Not Found";
				}
				out.write(("HTTP/1.1 " + status + "\r\n" + head + "Content-Length: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(reply);
				out.flush();
			}
		} catch (Exception e) {
			// connection closed
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int ch; (ch = in.read()) != '\n'; ) {
			if (ch < 0) return "";
			if (ch != '\r') b.append((char) ch);
		}
		return b.toString();
	}
}
