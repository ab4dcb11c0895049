/*
 * Runs OnetView's path search on small boards drawn as strings and validates every path it finds.
 * search builds the model from the rows, takes the two 'a' cells in row order as start and target
 * (or swaps them), and passes any result to checkPath. checkPath walks the parent chain from the
 * target back to the start. The tests then assert how many lines each path takes, or that no path
 * exists.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathSearchTest {

	/**
	 * Kept as fields so that checkPath can read the board and the tests can see which cells were
	 * paired.
	 */
	private OnetModel model;
	private Point first, second;

	/** Searches as OnetView does between the two 'a' cells; 'x' is another tile, '.' empty. */
	private SearchNode search(boolean fromSecond, String... rows) {
		int w = rows[0].length(), h = rows.length;
		int[] data = new int[w * h];
		first = second = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				char c = rows[y].charAt(x);
				data[y * w + x] = c == '.' ? -1 : c == 'a' ? 0 : 1;
				if (c == 'a') {
					// The first 'a' in row-major order becomes first and any later one becomes
					// second, so a third 'a' would overwrite second.
					if (first == null) first = new Point(x, y);
					else second = new Point(x, y);
				}
			}
		}
		model = new OnetModel(w, h, data);
		OnetView view = new OnetView(RuntimeEnvironment.getApplication());
		view.setModel(model);
		Point start = fromSecond ? second : first, target = fromSecond ? first : second;
		SearchNode node = view.findPath(start, target);
		if (node != null) {
			checkPath(node, start, target);
		}
		return node;
	}

	/** The chain leads from the target back to the start in steps through empty cells, in its lines. */
	private void checkPath(SearchNode node, Point start, Point target) {
		assertEquals(target, new Point(node.x, node.y));
		int lines = 0, direction = SearchNode.DIR_NONE;
		SearchNode cur = node;
		// Only the start node has no parent, so the loop ends on it and the start cell is never
		// checked for emptiness.
		while (cur.parent != null) {
			SearchNode prev = cur.parent;
			assertEquals(1, Math.abs(cur.x - prev.x) + Math.abs(cur.y - prev.y));
			assertTrue(cur.x >= -1 && cur.x <= model.getWidth() && cur.y >= -1 && cur.y <= model.getHeight());
			// The target holds a tile, so only the cells between the target and the start must be
			// empty.
			if (cur != node) {
				assertEquals(-1, model.getData(cur.x, cur.y));
			}
			// direction starts at DIR_NONE, so the first step counts as a line, and each later
			// change of direction adds one more.
			if (cur.direction != direction) {
				lines++;
				direction = cur.direction;
			}
			cur = prev;
		}
		assertEquals(start, new Point(cur.x, cur.y));
		assertEquals(node.lines, lines);
		assertTrue(lines <= 3);
	}

	@Test
	public void pathsOfAtMostThreeLines() {
		assertEquals(1, search(false, "a..a").lines);
		assertEquals(2, search(false, "a..", "x..", "x.a").lines);
		assertEquals(3, search(false, "....", ".axa", "....").lines);
		// around the outside ring
		SearchNode ring = search(false, "axxx", "xxxx", "axxx");
		assertEquals(3, ring.lines);
		// The target (0, 2) is entered from (-1, 2), the ring column left of the board.
		assertEquals(-1, ring.parent.x);
		// shut in
		assertNull(search(false, "xxx", "xax", "xxx", "..a"));
		// would take four lines
		assertNull(search(false, "axx", "x.x", "xxa"));
	}

	@Test
	public void targetLeftOnTheSameRowIsSearchedDepthFirst() {
		// Start (3, 0), target (0, 0): the tile at (2, 0) blocks the row, so the path goes up into
		// row -1, then left, then down, which makes three lines.
		SearchNode node = search(true, "a.xa");
		assertNotNull(node);
		assertEquals(3, node.lines);
		assertNotNull(search(true, "a..a"));
		// The x between the two a cells blocks the row, and the surrounding x cells force any way
		// round through the ring past three lines.
		assertNull(search(true, "xxx", "axa", "xxx"));
	}
}
