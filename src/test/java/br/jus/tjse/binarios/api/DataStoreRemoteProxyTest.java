/*
 * These tests drive DataStoreRemoteProxy against an in-memory HTTP server started once for the
 * whole class on a free port. Each test checks what comes back, and also what reached the server,
 * by reading the lines the server prints into a shared buffer. Each test reads only the lines that
 * contain the uuid it used, so tests can share the server and buffer. Some tests open their own
 * socket or server to produce a timeout, a refused connection, an error packet or a run on port
 * 80.
 */
package br.jus.tjse.binarios.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.jus.tjse.binarios.api.exceptions.DataStoreServiceException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DataStoreServer;

/**
 * Cada uso de DataStoreRemoteProxy contra o servidor substituto de stubs/;
 * o que o servidor recebeu e lido das linhas que ele escreve.
 */
public class DataStoreRemoteProxyTest {
	/**
	 * Every server started here writes into this one buffer, and it grows for the whole run; tests
	 * tell their requests apart only by uuid.
	 */
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The PrintStream is set to autoflush, so each
		// logged line is in the buffer by the time it is read.
		server = DataStoreServer.start(0, new PrintStream(received, true));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static DataStoreRemoteProxy proxy() {
		// The port is read back from the running server, so the proxy always targets the port that
		// was actually chosen.
		return new DataStoreRemoteProxy("test", EndpointList.LOCAL, server.getAddress().getPort());
	}

	/** Linhas "service action key year uuid bytes" recebidas para o uuid */
	private static List<String> received(String uuid) {
		// This splits the whole buffer on every call and keeps any line that contains the uuid,
		// for example "DataStoreService 1 test null <uuid> 8".
		return Arrays.stream(received.toString().split("\n")).filter(l -> l.contains(uuid)).collect(Collectors.toList());
	}

	private static byte[] large(long seed) {
		// 10485760 bytes is 10 MiB, which the server stub counts as LARGE. A fixed seed gives the
		// same bytes on every run, and different seeds give different uuids.
		byte[] data = new byte[10485760];
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	public void smallBinariesRoundTripAndAreUploadedOnce() throws Exception {
		DataStoreRemoteProxy proxy = proxy();
		for (String text : new String[] { "primeiro", "segundo" }) {
			byte[] data = text.getBytes(UTF_8);
			String uuid = proxy.save(data);
			// The id is the name-based UUID of the content itself, so identical bytes always get
			// the same id.
			assertEquals(UUID.nameUUIDFromBytes(data).toString(), uuid);
			assertArrayEquals(data, proxy.retrieve(uuid));
			assertEquals(uuid, proxy.save(data));
			// There must be exactly one action-1 line on DataStoreService, so saving the same
			// bytes a second time does not produce a second upload.
			assertEquals(1, received(uuid).stream().filter(l -> l.startsWith("DataStoreService 1 ")).count());
			// Five lines are expected: four for the save and retrieve, as the year test also
			// counts, plus one more from the second save, which is not an upload.
			assertEquals(5, received(uuid).size());
		}
	}

	@Test
	public void largeBinaryRoundTripsThroughTheStreamService() throws Exception {
		byte[] data = large(1);
		String uuid = proxy().save(data);
		assertEquals(UUID.nameUUIDFromBytes(data).toString(), uuid);
		assertArrayEquals(data, proxy().retrieve(uuid));
		List<String> lines = received(uuid);
		// Indexes 1 and 3 skip the query lines at 0 and 2. The year prints as null because it was
		// never set, and the byte count is the full 10 MiB.
		assertEquals("DataStoreStreamService 2 test null " + uuid + " " + data.length, lines.get(1));
		assertEquals("DataStoreStreamService 4 test null " + uuid + " " + data.length, lines.get(3));
	}

	@Test
	public void unknownUuidIsNotFound() {
		DataStoreServiceException e = assertThrows(DataStoreServiceException.class,
				() -> proxy().retrieve(UUID.randomUUID().toString()));
		assertEquals("Binary not found.", e.getMessage());
	}

	@Test
	public void yearReachesTheServerOnBothRoutes() throws Exception {
		DataStoreRemoteProxy proxy = proxy();
		proxy.setYear(2024);
		// One small binary and one 10 MiB binary, so the year is checked on both the
		// DataStoreService route and the DataStoreStreamService route.
		for (byte[] data : new byte[][] { "com ano".getBytes(UTF_8), large(2) }) {
			String uuid = proxy.save(data);
			proxy.retrieve(uuid);
			List<String> lines = received(uuid);
			assertEquals(4, lines.size());
			for (String line : lines)
				assertTrue(line, line.contains(" test 2024 " + uuid));
		}
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// The socket never accepts, but its backlog of 1 lets the connection open, so the proxy
		// waits for a reply that never comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(EndpointList.LOCAL))) {
			DataStoreRemoteProxy proxy = new DataStoreRemoteProxy("test", EndpointList.LOCAL, silent.getLocalPort());
			proxy.setTimeOut(1000);
			DataStoreServiceException e = assertThrows(DataStoreServiceException.class, () -> proxy.save(new byte[1]));
			// The 1000 ms timeout set above appears in the message as "1 seconds".
			assertEquals("Timeout (1 seconds).", e.getMessage());
		}
	}

	@Test
	public void serviceDownAndServerErrorsAreReported() throws Exception {
		int port;
		// The port is closed again at once, so nothing listens on it and the connection is
		// refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		DataStoreServiceException down = assertThrows(DataStoreServiceException.class,
				() -> new DataStoreRemoteProxy("test", EndpointList.LOCAL, port).save(new byte[1]));
		assertEquals("Service unavaliable or invalid endpoint configuration.", down.getMessage());

		// This server answers every path under /DataStore/ with a Packet whose only content is an
		// error.
		HttpServer failing = HttpServer.create(new InetSocketAddress(EndpointList.LOCAL, 0), 0);
		failing.createContext("/DataStore/", exchange -> {
			Packet packet = new Packet();
			packet.error = "Disco cheio.";
			// A length of 0 sends the response body with no fixed length.
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeObject(packet);
			}
		});
		failing.start();
		try {
			DataStoreServiceException error = assertThrows(DataStoreServiceException.class,
					() -> new DataStoreRemoteProxy("test", EndpointList.LOCAL, failing.getAddress().getPort()).save(new byte[1]));
			// The server's error text becomes the exception message unchanged.
			assertEquals("Disco cheio.", error.getMessage());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void clusterConstructorUsesPort80() throws Exception {
		HttpServer cluster;
		try {
			cluster = DataStoreServer.start(80, new PrintStream(received, true));
		} catch (BindException e) {
			// If port 80 cannot be bound, the test is marked as skipped rather than failed; any
			// other exception still fails it.
			Assume.assumeNoException("port 80 not available", e);
			return;
		}
		try {
			// The constructor takes no port, so this only passes if it uses 80.
			DataStoreRemoteProxy proxy = new DataStoreRemoteProxy("test", EndpointList.LOCAL);
			byte[] data = "no cluster".getBytes(UTF_8);
			assertArrayEquals(data, proxy.retrieve(proxy.save(data)));
		} finally {
			cluster.stop(0);
		}
	}

	@Test
	public void cloneGoesOnByItself() throws Exception {
		DataStoreRemoteProxy proxy = proxy();
		proxy.setYear(2000);
		// The year set on the copy below must not change the original's year.
		DataStoreRemoteProxy copy = (DataStoreRemoteProxy) proxy.clone();
		copy.setYear(1999);
		String original = proxy.save("original".getBytes(UTF_8));
		String copied = copy.save("copia".getBytes(UTF_8));
		// Two lines are expected for each new content, a query and an upload, and each carries its
		// own proxy's year.
		assertEquals(2, received(original).stream().filter(l -> l.contains(" test 2000 " + original)).count());
		assertEquals(2, received(copied).stream().filter(l -> l.contains(" test 1999 " + copied)).count());
	}
}
