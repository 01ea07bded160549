/*
 * Keeps buffer lines in a circular array: head is the slot of row 0 and limit counts rows in use,
 * so row i lives at slot (head + i) mod capacity. get(row) both raises the logical size and fills
 * blank lines up to that row. Once a row would pass maximumSize, the top rows are dropped by
 * advancing head, so losing the oldest line moves nothing. Inserts and removes elsewhere shift
 * entries one slot at a time, and the array doubles when every slot is in use.
 */
package com.sshtools.terminal.emulation.buffer;

import java.util.stream.IntStream;

/**
 * {@link BufferData} held in memory, in a ring so the oldest line goes cheaply once the buffer
 * is full.
 */
public class FixedSizeInMemoryBufferData implements BufferData {
	/**
	 * Rows a buffer made with no maximum may grow to.
	 */
	public static final int DEFAULT_MAXIMUM_SIZE = 100000;

	/**
	 * Capacity starts at 16 and only ever doubles; it does not shrink after delete.
	 */
	private LineData[] ring = new LineData[16];
	private int head;
	private int limit;
	private int size;
	private int maximumSize;
	private int width = 80;
	private int maximumWidth = 80;

	public FixedSizeInMemoryBufferData() {
		this(DEFAULT_MAXIMUM_SIZE);
	}

	/**
	 * @param maximumSize most rows the buffer grows to, 0 or less for no maximum
	 */
	public FixedSizeInMemoryBufferData(int maximumSize) {
		this.maximumSize = maximumSize;
	}

	@Override
	public LineData get(int row) {
		if (row < 0)
			throw new IndexOutOfBoundsException(row);
		if (row >= size) {
			// Example: maximumSize 100 with 100 rows in use and row 102 asked for removes min(3,
			// 100) = 3 top rows, then serves row 99, so the caller gets the last row rather than
			// the index it asked for.
			if (maximumSize <= 0 || row < maximumSize)
				size = row + 1;
			else {
				size = maximumSize;
				for (var i = Math.min(row - size + 1, limit); i > 0; i--)
					remove(0);
				row = size - 1;
			}
		}
		while (limit <= row)
			insert(limit, emptyRow());
		return at(row);
	}

	@Override
	public Iterable<LineData> get() {
		return () -> IntStream.range(0, limit).mapToObj(this::at).iterator();
	}

	@Override
	public LineData emptyRow() {
		return new LineData(this, maximumWidth);
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setSize(int size) {
		// A size above a positive maximum raises the maximum instead of being refused.
		if (maximumSize > 0 && size > maximumSize)
			maximumSize = size;
		while (limit > size)
			remove(0);
		this.size = size;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public int getMaximumSize(int defaultValue) {
		return maximumSize > 0 ? maximumSize : defaultValue;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		if (width > maximumWidth)
			setMaximumWidth(width);
		this.width = width;
	}

	@Override
	public int getMaximumWidth() {
		return maximumWidth;
	}

	@Override
	public void setMaximumWidth(int maximumWidth) {
		// Only rows in use are resized; lines made later by emptyRow take the new width from the
		// field set next.
		for (var i = 0; i < limit; i++)
			at(i).resize(maximumWidth);
		this.maximumWidth = maximumWidth;
		width = Math.min(width, maximumWidth);
	}

	@Override
	public void clear(int row, int count) {
		for (var i = Math.max(0, row); i < Math.min(limit, row + count); i++)
			at(i).clear();
	}

	@Override
	public void deleteLines(int row, int count) {
		for (var i = Math.min(count, limit - row); i > 0; i--)
			remove(row);
	}

	@Override
	public void delete() {
		while (limit > 0)
			remove(limit - 1);
		head = 0;
	}

	@Override
	public void insertDown(int row, int count) {
		if (row < 0 || row >= size)
			return;
		count = Math.min(count, size - row);
		while (limit < row)
			insert(limit, emptyRow());
		// Each blank inserted at row can push one line past size, which is removed at once, so at
		// most count bottom lines are lost.
		for (var i = 0; i < count; i++) {
			insert(row, emptyRow());
			if (limit > size)
				remove(limit - 1);
		}
	}

	@Override
	public void insertUp(int row, int count) {
		row = Math.min(row, size - 1);
		if (row < 0)
			return;
		get(row);
		// Each step drops row 0 and puts a blank at row, so count is capped at row + 1.
		for (var i = Math.min(count, row + 1); i > 0; i--) {
			remove(0);
			insert(row, emptyRow());
		}
	}

	@Override
	public void close() {
		delete();
	}

	private LineData at(int index) {
		return ring[(head + index) % ring.length];
	}

	private void set(int index, LineData line) {
		ring[(head + index) % ring.length] = line;
	}

	private void insert(int index, LineData line) {
		// Growing copies the rows into slots 0 to limit - 1 in order, which is why head goes back
		// to 0.
		if (limit == ring.length) {
			var grown = new LineData[ring.length * 2];
			for (var i = 0; i < limit; i++)
				grown[i] = at(i);
			ring = grown;
			head = 0;
		}
		limit++;
		for (var i = limit - 1; i > index; i--)
			set(i, at(i - 1));
		set(index, line);
	}

	private void remove(int index) {
		// Removing row 0 only advances head; any other index shifts the later entries left and
		// nulls the freed slot.
		if (index == 0) {
			set(0, null);
			head = (head + 1) % ring.length;
		} else {
			for (var i = index; i < limit - 1; i++)
				set(i, at(i + 1));
			set(limit - 1, null);
		}
		limit--;
	}
}
