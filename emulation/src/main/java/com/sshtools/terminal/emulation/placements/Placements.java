package com.sshtools.terminal.emulation.placements;

import com.sshtools.terminal.emulation.TerminalViewport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * The image placements of a page. Rows are absolute buffer rows (as the window base counts
 * them), so placements move with the text as it scrolls.
 */
public class Placements {
	private final List<Placement> placements = new ArrayList<>();

	/**
	 * Add a placement, replacing one with the same image and (non-zero) placement id.
	 *
	 * @param placement placement
	 */
	public synchronized void add(Placement placement) {
		if (placement.placementId() != 0)
			placements.removeIf(p -> p.imageId() == placement.imageId() && p.placementId() == placement.placementId());
		placements.add(placement);
	}

	public synchronized void clear() {
		placements.clear();
	}

	/**
	 * Lines were dropped from the top of the buffer: move placements up, removing those whose
	 * top row left the buffer.
	 *
	 * @param lines lines dropped
	 */
	public synchronized void scroll(int lines) {
		placements.replaceAll(p -> p.atRow(p.row() - lines));
		placements.removeIf(p -> p.row() < 0);
	}

	/**
	 * Get the placements with a z-index in a range that cover display rows in a range, with their
	 * rows made relative to the viewport's window, lowest z first.
	 *
	 * @param viewport viewport
	 * @param startRow first display row
	 * @param endRow display row after the last
	 * @param minZ lowest z-index
	 * @param maxZ highest z-index
	 * @return placements
	 */
	public List<Placement> intersects(TerminalViewport<?, ?, ?> viewport, int startRow, int endRow, int minZ,
			int maxZ) {
		return intersects(viewport, minZ, maxZ, (top, bottom) -> top < endRow && bottom > startRow);
	}

	/**
	 * Get the placements with a z-index in a range that cover any of a set of display rows, with
	 * their rows made relative to the viewport's window, lowest z first.
	 *
	 * @param viewport viewport
	 * @param rows display rows
	 * @param minZ lowest z-index
	 * @param maxZ highest z-index
	 * @return placements
	 */
	public List<Placement> intersects(TerminalViewport<?, ?, ?> viewport, Set<Integer> rows, int minZ, int maxZ) {
		return intersects(viewport, minZ, maxZ,
				(top, bottom) -> rows.stream().anyMatch(r -> r >= top && r < bottom));
	}

	private List<Placement> intersects(TerminalViewport<?, ?, ?> viewport, int minZ, int maxZ,
			BiPredicate<Integer, Integer> rows) {
		/* The viewport is read before taking this lock, which the emulator takes while holding its own */
		int base = viewport.getPage().windowBase();
		int cw = viewport.getDisplay().getCharacterWidth();
		int ch = viewport.getDisplay().getCharacterHeight();
		List<Placement> all;
		synchronized (this) {
			all = new ArrayList<>(placements);
		}
		return all.stream().filter(p -> p.z() >= minZ && p.z() <= maxZ).map(p -> p.atRow(p.row() - base))
				.filter(p -> rows.test(p.row(), p.row() + p.spanRows(cw, ch)))
				.sorted(Comparator.comparingInt(Placement::z)).collect(Collectors.toList());
	}
}
