// Stand-in for the book server (the real one can't be had here). It answers version, home and
// book/detail from a catalog folder, and serves the books' PDFs and covers with "Range: bytes=N-".
// Catalog folder: version.json (minVersion, currentVersion, description, upgradeUrl) and books/,
// which holds <id>.json (year, title, content, sequence, periods, publication, catalogData),
// <id>.pdf and <id>.png for each book.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookServer {
	private final File mBooks;
	private final File mVersion;
	private final HttpServer mServer;

	/** Starts serving the catalog folder on 127.0.0.1:port (0 takes a free port). */
	public BookServer(int port, File catalog) throws IOException {
		mBooks = new File(catalog, "books");
		mVersion = new File(catalog, "version.json");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The base URL that the app's requests start with. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
			if (path.equals("/version")) {
				JSONObject data = read(mVersion);
				data.put("years", String.join(",", years()));
				sendJson(exchange, data);
			} else if (path.equals("/home")) {
				JSONObject data = new JSONObject();
				for (String id : ids()) {
					JSONObject book = read(new File(mBooks, id + ".json"));
					if (!data.has(book.getString("year"))) {
						data.put(book.getString("year"), new JSONArray());
					}
					data.getJSONArray(book.getString("year")).put(new JSONObject().put("id", id).put("title", book.getString("title"))
							.put("imgUrl", base + id + ".png").put("bookUrl", base + id + ".pdf"));
				}
				sendJson(exchange, data);
			} else if (path.equals("/book/detail")) {
				String query = exchange.getRequestURI().getQuery();
				String id = query != null && query.startsWith("bookId=") ? query.substring("bookId=".length()) : "";
				if (!ids().contains(id)) {
					send(exchange, 404, "text/plain; charset=utf-8", "没有找到这本书".getBytes(StandardCharsets.UTF_8));
					return;
				}
				JSONObject book = read(new File(mBooks, id + ".json"));
				JSONArray catalogData = (JSONArray) book.remove("catalogData");
				book.put("id", id).put("bookUrl", base + id + ".pdf").put("imgUrl", base + id + ".png");
				sendJson(exchange, new JSONObject().put("book", book).put("catalogData", catalogData));
			} else if (path.matches("/files/[\\w.-]+") && new File(mBooks, path.substring(7)).isFile()) {
				sendFile(exchange, new File(mBooks, path.substring(7)));
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** Book ids: the names of the catalog's .json files. */
	private TreeSet<String> ids() {
		TreeSet<String> ids = new TreeSet<String>();
		for (String name : mBooks.list()) {
			if (name.endsWith(".json")) {
				ids.add(name.substring(0, name.length() - 5));
			}
		}
		return ids;
	}

	private TreeSet<String> years() throws Exception {
		TreeSet<String> years = new TreeSet<String>();
		for (String id : ids()) {
			years.add(read(new File(mBooks, id + ".json")).getString("year"));
		}
		return years;
	}

	private static JSONObject read(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static void sendJson(HttpExchange exchange, JSONObject data) throws Exception {
		send(exchange, 200, "application/json; charset=utf-8", new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The whole file, or with "Range: bytes=N-" its rest from N as 206. */
	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		long start = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
		if (start >= file.length() && start > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
			exchange.sendResponseHeaders(416, -1);
			return;
		}
		byte[] body = new byte[(int) (file.length() - start)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(body);
		}
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		send(exchange, range != null ? 206 : 200, file.getName().endsWith(".pdf") ? "application/pdf" : "image/png", body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** java bookserver.BookServer PORT CATALOG_FOLDER */
	public static void main(String[] args) throws Exception {
		System.out.println("book server: " + new BookServer(Integer.parseInt(args[0]), new File(args[1])).getUrl());
	}
}
