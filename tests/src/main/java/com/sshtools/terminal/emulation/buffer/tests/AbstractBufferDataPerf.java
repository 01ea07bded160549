/*
 * Measures how fast a BufferData fills by writing the same 75-character line into every row up to
 * its reported maximum size, then prints the row count, elapsed seconds and rows per second.
 */
package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.BufferData;

import java.io.IOException;
import java.nio.CharBuffer;

public abstract class AbstractBufferDataPerf {
	protected static void perfBuffer(BufferData buffer) throws IOException {
		var started = System.currentTimeMillis();
		var maxSz = buffer.getMaximumSize(-1);
		// A maximum of -1 is taken as unbounded, so the loop then runs up to Integer.MAX_VALUE
		// rows.
		var rows = maxSz == -1 ? Integer.MAX_VALUE : maxSz;
		for (var i = 0; i < rows; i++) {
			buffer.get(i).setCharacters(CharBuffer.wrap("ABCDEFGHIJKLMNOPQRSTUVXYZABCDEFGHIJKLMNOPQRSTUVXYZABCDEFGHIJKLMNOPQRSTUVXYZ"));
		}
		double took = (System.currentTimeMillis() - started) / 1000.0;
		double each = rows / took;
		System.out.format("%8d rows took %5.1f s, @ %f per seconds%n", rows, took, each);
	}
}
