/*
 * Checks that NativeSchemeOptions survive being written to XML, parsed back by nanoxml and loaded
 * through init, comparing the directory, the login shell flag, the arguments and one environment
 * entry.
 */
package com.sshtools.terminal.schemes.exe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import nanoxml.XMLElement;

class NativeSchemeOptionsTest {

	@Test
	void xmlRoundTripKeepsEveryOption() throws Exception {
		var opts = new NativeSchemeOptions("native");
		// The space in the path makes sure it is not split or trimmed along the way.
		opts.setDirectory(new File("/tmp/a dir"));
		opts.setLoginShell(true);
		opts.getArguments().add("-c");
		// Quotes, angle brackets and an ampersand are all XML-special, so this argument shows they
		// come back unchanged.
		opts.getArguments().add("echo \"<x>\" & done");
		opts.getEnv().setProperty("LANG", "C.UTF-8");

		var parsed = new XMLElement();
		parsed.parseString(opts.getElement().toString());
		var back = new NativeSchemeOptions("native");
		back.init(parsed);

		assertEquals(new File("/tmp/a dir"), back.getDirectory());
		assertTrue(back.isLoginShell());
		assertEquals(List.of("-c", "echo \"<x>\" & done"), back.getArguments());
		assertEquals("C.UTF-8", back.getEnv().getProperty("LANG"));
	}
}
