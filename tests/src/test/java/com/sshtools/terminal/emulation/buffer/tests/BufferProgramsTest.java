package com.sshtools.terminal.emulation.buffer.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs the in-memory script and checks the steps whose results its comments tell.
 */
class BufferProgramsTest {

	@Test
	void inMemoryScriptPrintsWhatEachStepDoes() throws Exception {
		var out = new ByteArrayOutputStream();
		var was = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			InMemoryBufferDataTest.main(new String[0]);
		} finally {
			System.setOut(was);
		}
		var text = out.toString(StandardCharsets.UTF_8);
		var emoji = "\uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F";
		/* 28 columns of a 40 wide line, writes past the 24 rows grow the buffer */
		assertStep(text, "Writing", "000 (000) :  40 ( 80) : [Hello line 0! " + emoji + "            ]");
		assertStep(text, "Scroll the viewport", "limit now: 34");
		assertStep(text, "Shrinking back to height (34 vs 24)", "size now: 24 x 40 (80)");
		/* writing resumes at row 5 after the shrink to 5 rows */
		assertStep(text, "add 19 items", "005 (005) :  40 ( 80) : [Hello line 34! ");
		assertStep(text, "Shrinking width", "000 (000) :  10 ( 80) : [Hello line]");
		assertStep(text, "Grow width back", "023 (023) :  40 ( 80) : [Hello line 52! " + emoji + "           ]");
		assertStep(text, "Clear 10 lines", "010 (010) :  30 ( 80) : [" + " ".repeat(30) + "]");
		assertStep(text, "Delete lines 10 to line 20 (shrink)", "limit now: 14");
		assertStep(text, "Delete all lines", "limit now: 0");
		/* ten lines plus five blank rows, so the next write is row 15 */
		assertStep(text, "Insert 5 empty lines at row 5", "limit now: 15");
		assertStep(text, "Insert 16 empty lines up", "015 (015) :  30 ( 80) : [" + " ".repeat(30) + "]");
		assertStep(text, "Copy lines 20-23 to 0", "003 (003) :  30 ( 80) : [Hello line 89! ");
		/* overlapping copy: rows 6 to 9 get what rows 0 to 3 held before */
		assertStep(text, "Copy lines 0-10 to 6", "009 (009) :  30 ( 80) : [Hello line 89! ");
		assertStep(text, "Add increasing spaces", "001 (001) :  30 ( 80) : [H  ello line 87! ");
		assertStep(text, "Checking getCharacter", "008 (008) :  30 ( 80) : [Hello\uD83C\uDF0Fline 88!");
		assertStep(text, "Delete 5 chars from start of line 16", "016 (016) :  30 ( 80) : [ line 82! ");
	}

	private static void assertStep(String text, String header, String line) {
		var at = text.indexOf(header);
		assertTrue(at >= 0, header);
		var next = text.indexOf("\n-----", text.indexOf('\n', text.indexOf("\n-----", at) + 1) + 1);
		var step = text.substring(at, next < 0 ? text.length() : next);
		assertTrue(step.contains(line), () -> header + " lacks " + line + " in\n" + step);
	}
}
