/*
 * Holds the launch settings for a native program (working directory, extra arguments, environment
 * entries and a login-shell flag) and converts them to and from a nanoxml "schemeOptions" element.
 * getElement writes only the parts that are set, and init rebuilds state from such an element
 * after clearing earlier values, so the two round-trip. The lazy getters create empty collections
 * on first use and return the live objects, so callers edit the settings in place.
 */
package com.sshtools.terminal.schemes.exe;

import com.sshtools.profile.AbstractSchemeOptions;
import com.sshtools.profile.ProfileException;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import nanoxml.XMLElement;

public class NativeSchemeOptions extends AbstractSchemeOptions {

	private List<String> arguments;
	private File directory;
	private Properties env;
	private boolean loginShell;

	public NativeSchemeOptions() {
		super("exe");
	}

	public NativeSchemeOptions(String scheme) {
		super(scheme);
	}

	/**
	 * The stored list itself is returned, not a copy, so a caller's additions are what getElement
	 * later writes out.
	 */
	public synchronized List<String> getArguments() {
		if(arguments == null)
			arguments = new ArrayList<String>();
		return arguments;
	}

	public File getDirectory() {
		return directory;
	}

	public synchronized XMLElement getElement() {
		XMLElement el = new XMLElement();
		el.setName("schemeOptions");
		if (directory != null)
			el.setAttribute("directory", directory.getPath());
		el.setAttribute("loginShell", String.valueOf(loginShell));

		// A null list writes no arguments element, while an empty list writes an empty one; init
		// restores these as null and as an empty list.
		if (arguments != null) {
			XMLElement args = new XMLElement();
			args.setName("arguments");
			el.addChild(args);
			for (String v : arguments) {
				XMLElement arg = new XMLElement();
				arg.setName("argument");
				args.addChild(arg);
				arg.setContent(v);
			}
		}

		if (env != null) {
			XMLElement environment = new XMLElement();
			environment.setName("environment");
			el.addChild(environment);
			for (Object k : env.keySet()) {
				XMLElement arg = new XMLElement();
				arg.setName("entry");
				String key = String.valueOf(k);
				String val = env.getProperty(key);
				arg.setAttribute("key", key);
				arg.setContent(val);
				environment.addChild(arg);
			}
		}
		return el;
	}

	public synchronized Properties getEnv() {
		if(env == null)
			env = new Properties();
		return env;
	}

	public int getTransportProvider() {
		return 0;
	}

	public synchronized void init(XMLElement element) throws ProfileException {
		// Clearing first keeps sections that are absent from the element at null instead of
		// holding values from an earlier init; loginShell is not cleared here and changes only
		// when element is non-null.
		reset();
		if (element != null) {
			String n = (String) element.getAttribute("directory");
			// Only the exact string "true" sets the flag; a missing attribute or any other text
			// gives false.
			loginShell = "true".equals(element.getAttribute("loginShell"));
			// An empty or absent attribute maps to null, the same state getElement treats as no
			// directory.
			directory = (n == null || n.equals("")) ? null : new File(n);
			Vector<?> children = element.getChildren();
			Enumeration<?> en = children.elements();
			while (en.hasMoreElements()) {
				XMLElement c = (XMLElement) en.nextElement();
				if (c.getName().equals("arguments")) {
					arguments = new ArrayList<String>();
					Enumeration<?> ain = c.getChildren().elements();
					while (ain.hasMoreElements()) {
						XMLElement a = (XMLElement) ain.nextElement();
						arguments.add(a.getContent());
					}
				} else if (c.getName().equals("environment")) {
					env = new Properties();
					Enumeration<?> ain = c.getChildren().elements();
					while (ain.hasMoreElements()) {
						XMLElement a = (XMLElement) ain.nextElement();
						env.put(a.getAttribute("key"), a.getContent());
					}
				}
			}
		}
	}

	public boolean isAppropriateForScheme(String schemeName) {
		return schemeName.equalsIgnoreCase("native");
	}

	public boolean isLoginShell() {
		return loginShell;
	}

	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void setEnv(Properties env) {
		this.env = env;
	}

	public void setLoginShell(boolean loginShell) {
		this.loginShell = loginShell;
	}

	private void reset() {
		directory = null;
		env = null;
		arguments = null;
	}

}
