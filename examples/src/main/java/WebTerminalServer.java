import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the web terminal in embedded Jetty on a loopback port (the first
 * argument, default 8080): the {@link WebTerminalController} servlet, the
 * {@link ServerSideWebSocketEndpoint} and {@link ClientSideWebSocketEndpoint},
 * and the pages servlet.html, server-emulation.html and client-emulation.html.
 */
public class WebTerminalServer {

	private static final Logger LOG = LoggerFactory.getLogger(WebTerminalServer.class);

	public static Server start(int port) throws Exception {
		var server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		var context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResource(Resource.newClassPathResource("/com/sshtools/terminal/web/browser"));
		// Started with the server, as its init registers the schemes the endpoints use too
		context.addServlet(WebTerminalController.class, "/terminal/controller").setInitOrder(0);
		context.addServlet(DefaultServlet.class, "/");
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
			container.addEndpoint(ServerSideWebSocketEndpoint.class);
			container.addEndpoint(ClientSideWebSocketEndpoint.class);
		});
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		LOG.info("Web terminal on " + server.getURI());
		server.join();
	}
}
