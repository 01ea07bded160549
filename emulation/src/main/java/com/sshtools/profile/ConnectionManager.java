package com.sshtools.profile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered {@link SchemeHandler}s, keyed by scheme name.
 */
public class ConnectionManager {

	private static final ConnectionManager INSTANCE = new ConnectionManager();

	private final Map<String, SchemeHandler> handlers = new ConcurrentHashMap<>();

	public static ConnectionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * A handler registered under a name already in use replaces the earlier one.
	 */
	public void registerSchemeHandler(SchemeHandler handler) {
		handlers.put(handler.getName(), handler);
	}

	/**
	 * @return the handler for the scheme, or null if none is registered
	 */
	public SchemeHandler getSchemeHandler(String name) {
		return name == null ? null : handlers.get(name);
	}
}
