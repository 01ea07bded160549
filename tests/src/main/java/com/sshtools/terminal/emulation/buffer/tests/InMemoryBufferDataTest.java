/*
 * Runs the scripted walkthrough on a FixedSizeInMemoryBufferData first set to 80 by 24, which
 * testBuffer then narrows to 40 columns.
 */
package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.FixedSizeInMemoryBufferData;

public class InMemoryBufferDataTest extends AbstractBufferDataTest {
	
	public static void main(String[] args) throws Exception {
		
		try(var buffer = new FixedSizeInMemoryBufferData()) {
			
			buffer.setWidth(80);
			buffer.setSize(24);
			
			testBuffer(buffer);
		}
	}
}
