package com.sshtools.terminal.emulation.buffer;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A screen with a scrollback above it, seen as one {@link BufferData}. Rows 0 up to the
 * scrollback's limit are the scrollback (oldest first), the screen's rows follow. Lines that
 * scroll off the top of the screen move into the scrollback, whose size is the most lines it
 * keeps (its oldest go first).
 */
public class SplitBuffer implements BufferData {
	private final BufferData screen;
	private final BufferData scrollback;

	public SplitBuffer(BufferData screen, BufferData scrollback) {
		this.screen = screen;
		this.scrollback = scrollback;
		scrollback.setMaximumWidth(screen.getMaximumWidth());
		scrollback.setWidth(screen.getWidth());
	}

	public BufferData getScreen() {
		return screen;
	}

	public BufferData getScrollback() {
		return scrollback;
	}

	@Override
	public LineData get(int row) {
		var s = scrollback.getLimit();
		if (row < s)
			return scrollback.get(row);
		var r = row - s;
		var h = screen.getSize();
		if (r >= h) {
			insertUp(s + h - 1, r - h + 1);
			r = h - 1;
		}
		return screen.get(r);
	}

	@Override
	public Iterable<LineData> get() {
		return () -> Stream.concat(StreamSupport.stream(scrollback.get().spliterator(), false),
				StreamSupport.stream(screen.get().spliterator(), false)).iterator();
	}

	@Override
	public LineData emptyRow() {
		return screen.emptyRow();
	}

	@Override
	public int getSize() {
		return scrollback.getLimit() + screen.getSize();
	}

	/**
	 * Sets the screen's rows; when more screen rows are in use than fit, the top ones move into
	 * the scrollback.
	 */
	@Override
	public void setSize(int size) {
		scrollOff(screen.getLimit() - size);
		screen.setSize(size);
	}

	@Override
	public int getLimit() {
		return scrollback.getLimit() + screen.getLimit();
	}

	@Override
	public int getMaximumSize(int defaultValue) {
		return scrollback.getSize() + screen.getSize();
	}

	@Override
	public int getWidth() {
		return screen.getWidth();
	}

	@Override
	public void setWidth(int width) {
		screen.setWidth(width);
		scrollback.setWidth(width);
	}

	@Override
	public int getMaximumWidth() {
		return screen.getMaximumWidth();
	}

	@Override
	public void setMaximumWidth(int maximumWidth) {
		screen.setMaximumWidth(maximumWidth);
		scrollback.setMaximumWidth(maximumWidth);
	}

	@Override
	public void clear(int row, int count) {
		var s = scrollback.getLimit();
		if (row < s)
			scrollback.clear(row, Math.min(count, s - row));
		var from = Math.max(row, s);
		if (row + count > from)
			screen.clear(from - s, row + count - from);
	}

	@Override
	public void deleteLines(int row, int count) {
		var s = scrollback.getLimit();
		if (row < s) {
			var n = Math.min(count, s - row);
			scrollback.deleteLines(row, n);
			count -= n;
			row = s;
		}
		if (count > 0)
			screen.deleteLines(row - s, count);
	}

	@Override
	public void delete() {
		scrollback.delete();
		screen.delete();
	}

	@Override
	public void insertDown(int row, int count) {
		var s = scrollback.getLimit();
		if (row < s)
			scrollback.insertDown(row, count);
		else
			screen.insertDown(row - s, count);
	}

	/**
	 * Within the screen, the lines leaving its top move into the scrollback.
	 */
	@Override
	public void insertUp(int row, int count) {
		var s = scrollback.getLimit();
		if (row < s) {
			scrollback.insertUp(row, count);
			return;
		}
		var r = Math.min(row - s, screen.getSize() - 1);
		if (r < 0)
			return;
		count = Math.min(count, r + 1);
		screen.get(r);
		scrollOff(count);
		screen.insertUp(r, count);
	}

	@Override
	public void close() {
		scrollback.close();
		screen.close();
	}

	/* Copies the top count screen lines to the end of the scrollback */
	private void scrollOff(int count) {
		var max = scrollback.getSize();
		count = Math.min(count, screen.getLimit());
		for (var i = 0; i < count && max > 0; i++) {
			if (scrollback.getLimit() >= max)
				scrollback.deleteLines(0, 1);
			scrollback.get(scrollback.getLimit()).copyFrom(screen.get(i));
		}
	}
}
