import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the web terminal's three handlers as a browser would, on 127.0.0.1: each
 * shows the URI prompt, connects a native shell, and shows a command's output and
 * its window size. The web app offers no native scheme; the test registers it as
 * the host the pages connect to. Keys typed on the client-side page also reach a
 * telnet server, whose stream holds them until flushed.
 */
public class WebTerminalTest {

	static Server server;
	static String base;
	static SchemeHandler offeredNative;

	@BeforeAll
	static void start() throws Exception {
		server = WebTerminalServer.start(0);
		base = "127.0.0.1:" + server.getURI().getPort() + "/terminal/";
		offeredNative = ConnectionManager.getInstance().getSchemeHandler("native");
		ConnectionManager.getInstance().registerSchemeHandler(new NativeSchemeHandler());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/* Wait until the text shows what is wanted */
	static void await(Supplier<String> text, String wanted) throws InterruptedException {
		var s = text.get();
		for (var i = 0; i < 600 && !s.contains(wanted); i++) {
			Thread.sleep(50);
			s = text.get();
		}
		assertTrue(s.contains(wanted), "Expected '" + wanted + "' in:\n" + s);
	}

	@Test
	void webUsersStartNoLocalProcesses() {
		assertNull(offeredNative);
	}

	@Test
	void servletController() throws Exception {
		var http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		var screen = new String[] { "" };
		var version = new String[] { "-1" };
		Supplier<String> poll = () -> {
			try {
				var r = http.send(HttpRequest.newBuilder(URI.create("http://" + base + "controller?version=" + version[0])).build(),
						HttpResponse.BodyHandlers.ofString());
				version[0] = r.headers().firstValue("X-Version").get();
				return screen[0] = r.body().replaceAll("<[^>]*>", "");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		var post = (java.util.function.Consumer<String>) form -> {
			try {
				http.send(HttpRequest.newBuilder(URI.create("http://" + base + "controller"))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		post.accept("width=100&height=30");
		await(poll, "URI [");
		for (var keys : new String[] { "chars=native%3A", "key=ENTER", "key=ENTER", "key=ENTER",
				"chars=echo+%24%28%286*7%29%29%3B+stty+size", "key=ENTER" })
			post.accept(keys + "&mods=0");
		/* The answer to stty comes after 42, so its screen holds both */
		await(poll, "30 100");
		await(() -> screen[0], "42");
		post.accept("width=90&height=20");
		post.accept("chars=clear%3Bstty+size&mods=0");
		post.accept("key=ENTER&mods=0");
		await(poll, "20 90");
		/* When the shell ends, the session is dropped and the next request gets a new one */
		post.accept("chars=exit&mods=0");
		post.accept("key=ENTER&mods=0");
		await(poll, "URI [");
	}

	/* Collects what a WebSocket is sent: the last text message, and all binary data */
	static class Collector implements WebSocket.Listener {
		final StringBuilder part = new StringBuilder();
		final StringBuffer data = new StringBuffer();
		volatile String screen = "";

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
			part.append(text);
			if (last) {
				screen = part.toString().replaceAll("<[^>]*>", "");
				part.setLength(0);
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer bytes, boolean last) {
			data.append(StandardCharsets.UTF_8.decode(bytes));
			ws.request(1);
			return null;
		}
	}

	static WebSocket open(String path, Collector c) {
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://" + base + path), c).join();
	}

	@Test
	void serverSideEndpoint() throws Exception {
		var path = "server-emulation?sessionId=s1&terminalId=t1";
		var c = new Collector();
		var ws = open(path, c);
		ws.sendText("S100,30", true).join();
		await(() -> c.screen, "URI [");
		for (var m : new String[] { "K0,,native:", "K0,ENTER,", "K0,ENTER,", "K0,ENTER,", "K0,,echo $((6*7)); stty size", "K0,ENTER," })
			ws.sendText(m, true).join();
		await(() -> c.screen, "42");
		await(() -> c.screen, "30 100");
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

		/* The same ids get the same terminal back, and its size changes still reach the shell */
		var c2 = new Collector();
		var ws2 = open(path, c2);
		ws2.sendText("S90,20", true).join();
		await(() -> c2.screen, "42");
		for (var m : new String[] { "K0,,clear;stty size", "K0,ENTER," })
			ws2.sendText(m, true).join();
		await(() -> c2.screen, "20 90");
		for (var m : new String[] { "K0,,exit", "K0,ENTER," })
			ws2.sendText(m, true).join();
		await(() -> c2.screen, "Disconnected");
		ws2.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	void clientSideEndpoint() throws Exception {
		var c = new Collector();
		var ws = open("client-emulation", c);
		ws.sendText("Ixterm,100,30", true).join();
		await(() -> c.data.toString(), "URI [");
		/* Record files stay inside the working directory */
		var rec = Files.createTempFile(Path.of("target"), "rec", ".txt");
		for (var m : new String[] { "Dnative:\r", "D\r", "D" + rec + "\r" })
			ws.sendText(m, true).join();
		/* Typed once connected, as keys typed before go to the prompt */
		await(() -> c.data.toString(), "Connected using");
		Thread.sleep(500);
		ws.sendText("Decho $((6*7)); stty size\r", true).join();
		await(() -> c.data.toString(), "42");
		await(() -> c.data.toString(), "30 100");
		/* The endpoint's terminal records what the transport sends, and passes it on once */
		assertTrue(Files.readString(rec).contains("30 100"));
		assertEquals(c.data.indexOf("30 100"), c.data.lastIndexOf("30 100"));
		ws.sendText("S90,20", true).join();
		ws.sendText("Dstty size\r", true).join();
		await(() -> c.data.toString(), "20 90");
		ws.sendText("Dexit\r", true).join();
		await(() -> c.data.toString(), "Press RETURN to try again.");
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	void clientSideKeysReachTelnet() throws Exception {
		try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			var c = new Collector();
			var ws = open("client-emulation", c);
			ws.sendText("Ixterm,100,30", true).join();
			await(() -> c.data.toString(), "URI [");
			for (var m : new String[] { "Dtelnet://127.0.0.1:" + server.getLocalPort() + "\r", "D\r", "D\r" })
				ws.sendText(m, true).join();
			try (var peer = server.accept()) {
				peer.getOutputStream().write("login: ".getBytes());
				await(() -> c.data.toString(), "login: ");
				ws.sendText("Djoe\r", true).join();
				/* The name arrives as it is typed */
				peer.setSoTimeout(10000);
				var seen = new StringBuilder();
				for (int b; !seen.toString().contains("joe\r") && (b = peer.getInputStream().read()) != -1;)
					seen.append((char) b);
				assertTrue(seen.toString().contains("joe\r"), seen.toString());
			}
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		}
	}
}
