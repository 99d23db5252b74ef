/*
 * Stand-in for the DataStore server, which this project does not have.
 * It serves the three routes that DataStoreRemoteProxy calls, on localhost,
 * keeps the binaries in memory and prints one line per request:
 * service, action, key, year, uuid, bytes.
 *
 * java -cp target/classes stubs/DataStoreServer.java PORT
 */
package stubs;

import br.jus.tjse.binarios.api.ActionList;
import br.jus.tjse.binarios.api.FileType;
import br.jus.tjse.binarios.api.Packet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DataStoreServer {
	private static final int SMALL_BINARY_SIZE = 10485760;

	private final Map<UUID, byte[]> files = new ConcurrentHashMap<>();
	private final PrintStream log;

	private DataStoreServer(PrintStream log) {
		this.log = log;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), System.out);
		System.out.println("DataStore stand-in on http://localhost:" + server.getAddress().getPort() + "/DataStore/");
	}

	/**
	 * Inicia o servidor em localhost
	 * 
	 * @param port
	 *            porta (0: uma porta livre)
	 * @param log
	 *            onde escrever uma linha por requisicao
	 */
	public static HttpServer start(int port, PrintStream log) throws IOException {
		DataStoreServer store = new DataStoreServer(log);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/DataStore/DataQueryService", store::query);
		server.createContext("/DataStore/DataStoreService", store::store);
		server.createContext("/DataStore/DataStoreStreamService", store::stream);
		server.start();
		return server;
	}

	private void query(HttpExchange exchange) throws IOException {
		Packet packet = read(exchange);
		byte[] data = files.get(packet.uuid);
		packet.exist = data != null;
		if (packet.exist)
			packet.fileType = (data.length < SMALL_BINARY_SIZE) ? FileType.SMALL : FileType.LARGE;
		log("DataQueryService", packet, 0);
		answer(exchange, packet);
	}

	private void store(HttpExchange exchange) throws IOException {
		Packet packet = read(exchange);
		int bytes = (packet.data == null) ? 0 : packet.data.length;
		if (packet.action == ActionList.SAVE) {
			files.put(packet.uuid, packet.data);
			packet.data = null;
		} else if (packet.action == ActionList.RETRIEVE && files.containsKey(packet.uuid)) {
			packet.data = files.get(packet.uuid);
			bytes = packet.data.length;
		} else {
			packet.error = "Action " + packet.action + " not served for " + packet.uuid + ".";
		}
		log("DataStoreService", packet, bytes);
		answer(exchange, packet);
	}

	private void stream(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			int i = pair.indexOf('=');
			query.put(pair.substring(0, i), pair.substring(i + 1));
		}
		Packet packet = new Packet();
		packet.application = query.get("key");
		packet.action = Integer.parseInt(query.get("action"));
		packet.year = query.containsKey("year") ? Integer.valueOf(query.get("year")) : null;
		packet.uuid = UUID.fromString(query.get("uuid"));
		packet.fileType = FileType.LARGE;

		if (packet.action == ActionList.SAVE_STREAM) {
			byte[] data = exchange.getRequestBody().readAllBytes();
			files.put(packet.uuid, data);
			log("DataStoreStreamService", packet, data.length);
			answer(exchange, packet);
		} else if (packet.action == ActionList.RETRIEVE_STREAM && files.containsKey(packet.uuid)) {
			byte[] data = files.get(packet.uuid);
			log("DataStoreStreamService", packet, data.length);
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		} else {
			log("DataStoreStreamService", packet, 0);
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static Packet read(HttpExchange exchange) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
			return (Packet) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange exchange, Packet packet) throws IOException {
		exchange.sendResponseHeaders(200, 0);
		try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
			out.writeObject(packet);
		}
	}

	private void log(String service, Packet packet, int bytes) {
		log.println(service + " " + packet.action + " " + packet.application + " " + packet.year + " " + packet.uuid + " " + bytes);
	}
}
