/*
 * Runs the fill-rate measurement on a FixedSizeInMemoryBufferData with default settings, closing
 * it afterwards through try-with-resources.
 */
package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.FixedSizeInMemoryBufferData;

public class InMemoryBufferDataPerf extends AbstractBufferDataPerf {

	public static void main(String[] args) throws Exception {
		try(var buffer = new FixedSizeInMemoryBufferData()) {
			perfBuffer(buffer);
		}
	}
}
