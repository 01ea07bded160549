package com.sshtools.terminal.web;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that shows a {@link WebVirtualTerminal} to a page by HTTP alone.
 * <ul>
 * <li>GET with <code>version</code>: waits (up to 20 seconds) until the screen
 * differs from that version, and returns it as HTML with its version in the
 * <code>X-Version</code> header.</li>
 * <li>POST with <code>width</code> and <code>height</code>: resizes the
 * terminal.</li>
 * <li>POST with <code>key</code>, <code>chars</code> and <code>mods</code>: a
 * key typed (see {@link WebVirtualTerminal#keyPressed(String, String, int)}).</li>
 * </ul>
 * Subclasses say which session a request belongs to.
 */
public abstract class AbstractWebTerminalController extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		doInit();
	}

	/**
	 * Set up the application, e.g. register the scheme handlers.
	 *
	 * @throws ServletException on error
	 */
	protected abstract void doInit() throws ServletException;

	/**
	 * Get (or create and start) the session a request belongs to.
	 *
	 * @param request request
	 * @return session
	 * @throws IOException             on error
	 * @throws ProfileException        on error
	 * @throws AuthenticationException on error
	 */
	protected abstract AbstractWebTerminalSession getWebSession(HttpServletRequest request)
			throws IOException, ProfileException, AuthenticationException;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		var vt = terminal(req);
		var version = req.getParameter("version");
		try {
			resp.setHeader("X-Version",
					String.valueOf(vt.waitForChange(version == null ? -1 : Long.parseLong(version), 20000)));
		} catch (InterruptedException e) {
			throw new ServletException(e);
		}
		resp.setContentType("text/html;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-store");
		resp.getWriter().write(vt.getScreen());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		var vt = terminal(req);
		if (req.getParameter("width") != null)
			vt.getEmulation().setScreenSize(Integer.parseInt(req.getParameter("width")),
					Integer.parseInt(req.getParameter("height")), false);
		else
			vt.keyPressed(req.getParameter("key"), req.getParameter("chars"),
					Integer.parseInt(req.getParameter("mods")));
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	private WebVirtualTerminal terminal(HttpServletRequest req) throws ServletException, IOException {
		try {
			return getWebSession(req).getTerminal();
		} catch (ProfileException | AuthenticationException e) {
			throw new ServletException(e);
		}
	}
}
