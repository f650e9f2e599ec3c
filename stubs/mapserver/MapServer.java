/*
 * Stand-in for the game's map server, which is outside this project: a small Java SE HTTP server.
 * GET /wans/resolve2 answers with the address of its map endpoint in the wansaddr header; POST
 * /map?v=N answers with a new session id and the "RPG" payload for map N, built from the map data
 * files it holds (a folder a map, a file a page) and the save bytes the game uploaded.
 * Start: java -cp target/classes mapserver.MapServer [port] [maps folder]
 */
package mapserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MapServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8070;
		HttpServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/maps"));
		System.out.println("Map server on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Serves on this machine's loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, final File maps) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wans/resolve2", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("wansaddr",
						"http://" + exchange.getRequestHeaders().getFirst("Host") + "/map?v=");
				send(exchange, new byte[0]);
			}
		});
		server.createContext("/map", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, answer(maps, version(exchange), readAll(exchange.getRequestBody())));
			}
		});
		server.start();
		return server;
	}

	public static int version(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		int start = query.indexOf("v=") + 2;
		int end = query.indexOf('&', start);
		return Integer.parseInt(query.substring(start, end < 0 ? query.length() : end));
	}

	public static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The request body is an int session id, a short local version (-1: no save follows) and the
	 * save bytes. The answer is the next session id and the payload.
	 */
	public static byte[] answer(File maps, int version, byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		int sessionId = in.readInt();
		byte[] save = null;
		if (in.readShort() != -1) {
			save = readAll(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(sessionId + 1);
		out.write(payload(new File(maps, String.valueOf(version)), version, save));
		return bytes.toByteArray();
	}

	/**
	 * "RPG", a status, the int total length, a short that XORs the whole payload to zero, a short,
	 * then on status 0 the short-length file data (the version), a short, the page count, the
	 * names and the short-length pages; on status 1 a message.
	 */
	public static byte[] payload(File map, int version, byte[] save) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RPG");
		String[] files = map.list();
		if (files == null) {
			out.writeByte(1);
			out.writeInt(0);
			out.writeInt(0);
			out.writeUTF("地图" + version + "尚未开放，敬请期待。");
			return bytes.toByteArray();
		}
		Arrays.sort(files);
		out.writeByte(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeShort(2);
		out.writeShort(version);
		out.writeShort(0);
		out.writeShort(files.length + (save == null ? 0 : 1));
		for (int i = 0; i < files.length; i++) {
			out.writeUTF(files[i].substring(0, files[i].lastIndexOf('.')));
		}
		if (save != null) {
			out.writeUTF("save");
		}
		for (int i = 0; i < files.length; i++) {
			byte[] page = readAll(new FileInputStream(new File(map, files[i])));
			out.writeShort(page.length);
			out.write(page);
		}
		if (save != null) {
			out.writeShort(save.length);
			out.write(save);
		}
		byte[] data = bytes.toByteArray();
		int length = data.length;
		data[4] = (byte) (length >> 24);
		data[5] = (byte) (length >> 16);
		data[6] = (byte) (length >> 8);
		data[7] = (byte) length;
		byte[] sum = new byte[2];
		for (int i = 0; i < length; i++) {
			sum[i & 1] ^= data[i];
		}
		data[8] = sum[0];
		data[9] = sum[1];
		return data;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}
}
