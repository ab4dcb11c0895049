/*
 * Checks how OnetModel moves tiles, using a 6x4 board whose tiles are all distinct so that each
 * tile's new cell can be traced. Each gravity test gravitates a fresh board, confirms that the
 * same multiset of values survives, and compares each line of cells against the tiles read in
 * order from an untouched copy. getPrevious must name the cell each tile came from. The rotation
 * and snake tests use a full board and spot-check single steps. The randomize test checks that
 * shuffling keeps the values and the empty cells and leaves a pair.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnetModelTest {
	/**
	 * Every helper and every list of starting cells built in the tests assumes these sizes.
	 */
	private static final int W = 6, H = 4;

	/** A 6x4 board of distinct tiles with some cells empty, or full. */
	private static OnetModel board(boolean full) {
		int[] data = new int[W * H];
		for (int i = 0; i < data.length; i++) {
			// i * 7 % 5 is 0 exactly when i is a multiple of 5, so cells 0, 5, 10, 15 and 20 are
			// empty; every other cell holds its own index, which keeps all tiles distinct.
			data[i] = !full && i * 7 % 5 == 0 ? -1 : i;
		}
		return new OnetModel(W, H, data);
	}

	private static int[] sorted(int[] data) {
		// Sorting a copy lets two boards be compared as multisets without reordering the array
		// passed in.
		int[] copy = data.clone();
		Arrays.sort(copy);
		return copy;
	}

	/** Lines that start at each of the given cells and step by (dx, dy) across the board. */
	private static List<List<Point>> lines(List<Point> starts, int dx, int dy) {
		List<List<Point>> lines = new ArrayList<List<Point>>();
		for (Point p : starts) {
			List<Point> line = new ArrayList<Point>();
			// Stops at the first step off the board, so start (0, 3) with step (1, -1) gives (0,
			// 3), (1, 2), (2, 1), (3, 0).
			for (int x = p.x, y = p.y; x >= 0 && x < W && y >= 0 && y < H; x += dx, y += dy) {
				line.add(new Point(x, y));
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Both ranges are inclusive, with x outer and y inner; equal bounds give a single row or
	 * column.
	 */
	private static List<Point> cells(int x0, int x1, int y0, int y1) {
		List<Point> cells = new ArrayList<Point>();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				cells.add(new Point(x, y));
			}
		}
		return cells;
	}

	/** Gravitates and checks that along each line the tiles close up toward its start, in order. */
	private static void assertPulled(int gravity, List<List<Point>> lines) {
		// Two boards are built because gravitate changes model in place, while before keeps the
		// original values from which the expected order is read.
		OnetModel before = board(false), model = board(false);
		model.gravitate(gravity);
		// No tile may be lost or duplicated: the sorted values must match.
		assertArrayEquals(sorted(before.getData()), sorted(model.getData()));
		for (List<Point> line : lines) {
			List<Integer> tiles = new ArrayList<Integer>();
			for (Point p : line) {
				// Collects the line's non-empty tiles in line order; these must end up packed at
				// the line's start.
				if (before.getData(p.x, p.y) != -1) tiles.add(before.getData(p.x, p.y));
			}
			for (int i = 0; i < line.size(); i++) {
				Point p = line.get(i);
				// Past the collected tiles, the rest of the line must be empty.
				int expected = i < tiles.size() ? tiles.get(i) : -1;
				assertEquals("gravity " + gravity + " at " + p, expected, model.getData(p.x, p.y));
				if (expected != -1) {
					// getPrevious must point to a cell whose original value is the tile now found
					// here.
					Point from = model.getPrevious(p.x, p.y);
					assertEquals(expected, before.getData(from.x, from.y));
				}
			}
		}
	}

	@Test
	public void straightAndDiagonalGravitiesCloseUpTowardTheirSide() {
		// Straight gravities use one line per column or row, starting from the side the tiles move
		// toward.
		assertPulled(OnetModel.GRAVITY_TOP, lines(cells(0, W - 1, 0, 0), 0, 1));
		assertPulled(OnetModel.GRAVITY_BOTTOM, lines(cells(0, W - 1, H - 1, H - 1), 0, -1));
		assertPulled(OnetModel.GRAVITY_LEFT, lines(cells(0, 0, 0, H - 1), 1, 0));
		assertPulled(OnetModel.GRAVITY_RIGHT, lines(cells(W - 1, W - 1, 0, H - 1), -1, 0));
		// Top-row starts plus left-column rows 1 to H - 1 give 6 + 3 = 9 starts, one for each of
		// the W + H - 1 diagonals.
		List<Point> topLeft = cells(0, W - 1, 0, 0);
		topLeft.addAll(cells(0, 0, 1, H - 1));
		assertPulled(OnetModel.GRAVITY_TOP_LEFT, lines(topLeft, 1, 1));
		List<Point> topRight = cells(0, W - 1, 0, 0);
		topRight.addAll(cells(W - 1, W - 1, 1, H - 1));
		assertPulled(OnetModel.GRAVITY_TOP_RIGHT, lines(topRight, -1, 1));
		// The left column is taken only up to H - 2, since (0, H - 1) is already a bottom-row
		// start.
		List<Point> bottomLeft = cells(0, W - 1, H - 1, H - 1);
		bottomLeft.addAll(cells(0, 0, 0, H - 2));
		assertPulled(OnetModel.GRAVITY_BOTTOM_LEFT, lines(bottomLeft, 1, -1));
		List<Point> bottomRight = cells(0, W - 1, H - 1, H - 1);
		bottomRight.addAll(cells(W - 1, W - 1, 0, H - 2));
		assertPulled(OnetModel.GRAVITY_BOTTOM_RIGHT, lines(bottomRight, -1, -1));
	}

	@Test
	public void halvesAndZigzagsCloseUpTheirOwnWay() {
		// the halves are columns 0-2 and 3-5, each row pulled apart or together
		List<List<Point>> outside = new ArrayList<List<Point>>();
		List<List<Point>> inside = new ArrayList<List<Point>>();
		for (int y = 0; y < H; y++) {
			outside.add(Arrays.asList(new Point(0, y), new Point(1, y), new Point(2, y)));
			outside.add(Arrays.asList(new Point(5, y), new Point(4, y), new Point(3, y)));
			inside.add(Arrays.asList(new Point(2, y), new Point(1, y), new Point(0, y)));
			inside.add(Arrays.asList(new Point(3, y), new Point(4, y), new Point(5, y)));
		}
		assertPulled(OnetModel.GRAVITY_OUTSIDE, outside);
		assertPulled(OnetModel.GRAVITY_INSIDE, inside);
		// even columns go up and odd ones down; even rows go left and odd ones right
		List<List<Point>> vertical = new ArrayList<List<Point>>();
		for (int x = 0; x < W; x++) {
			// Each column's line starts on the side its tiles move toward: row 0 for even x, row H
			// - 1 for odd x.
			vertical.addAll(lines(Arrays.asList(new Point(x, x % 2 == 0 ? 0 : H - 1)), 0, x % 2 == 0 ? 1 : -1));
		}
		assertPulled(OnetModel.GRAVITY_ZIGZAG_VERT, vertical);
		List<List<Point>> horizontal = new ArrayList<List<Point>>();
		for (int y = 0; y < H; y++) {
			horizontal.addAll(lines(Arrays.asList(new Point(y % 2 == 0 ? 0 : W - 1, y)), y % 2 == 0 ? 1 : -1, 0));
		}
		assertPulled(OnetModel.GRAVITY_ZIGZAG_HORZ, horizontal);
	}

	private static OnetModel moved(int gravity) {
		// A full board has no gaps to close, so only the moves that shift every tile show up; the
		// set of values must still be unchanged.
		OnetModel model = board(true);
		model.gravitate(gravity);
		assertArrayEquals(sorted(board(true).getData()), sorted(model.getData()));
		return model;
	}

	private static int at(int x, int y) {
		// On the full board the value at (x, y) is its index y * W + x, so at(5, 3) is 23.
		return board(true).getData(x, y);
	}

	@Test
	public void rotationsAndSnakeMoveEveryTileOneStep() {
		// ring 0 is the border, ring 1 the 4x2 inside; clockwise, (0, 0) goes to (1, 0)
		OnetModel cw = moved(OnetModel.GRAVITY_ROTATE_CW);
		assertEquals(at(0, 0), cw.getData(1, 0));
		assertEquals(at(0, 1), cw.getData(0, 0));
		assertEquals(at(1, 1), cw.getData(2, 1));
		OnetModel ccw = moved(OnetModel.GRAVITY_ROTATE_CCW);
		assertEquals(at(1, 0), ccw.getData(0, 0));
		assertEquals(at(2, 1), ccw.getData(1, 1));
		OnetModel cwCcw = moved(OnetModel.GRAVITY_ROTATE_CW_CCW);
		assertEquals(at(0, 0), cwCcw.getData(1, 0));
		assertEquals(at(2, 1), cwCcw.getData(1, 1));
		OnetModel ccwCw = moved(OnetModel.GRAVITY_ROTATE_CCW_CW);
		assertEquals(at(1, 0), ccwCw.getData(0, 0));
		assertEquals(at(1, 1), ccwCw.getData(2, 1));

		// along the top row, down column 5, up column 4, ... and back from (0, 1) to (0, 0)
		OnetModel snake = moved(OnetModel.GRAVITY_SNAKE);
		assertEquals(at(0, 0), snake.getData(1, 0));
		assertEquals(at(5, 0), snake.getData(5, 1));
		assertEquals(at(5, 3), snake.getData(4, 3));
		assertEquals(at(4, 2), snake.getData(4, 1));
		assertEquals(at(0, 1), snake.getData(0, 0));
	}

	@Test
	public void randomizeKeepsTheTilesAndLeavesAPair() {
		int[] data = new int[W * H];
		for (int i = 0; i < data.length; i++) {
			// Cells with i % 3 == 0 are empty and the rest hold i / 2, so the values 2, 5, 8 and
			// 11 occur twice and 0, 1, 3, 4, 6, 7, 9 and 10 occur once.
			data[i] = i % 3 == 0 ? -1 : i / 2;
		}
		// The model gets a clone so that data keeps the original layout for the comparisons below.
		OnetModel model = new OnetModel(W, H, data.clone());
		model.randomize();
		assertArrayEquals(sorted(data), sorted(model.getData()));
		for (int i = 0; i < data.length; i++) {
			// The shuffle moves only tiles: each cell stays empty or filled as it was.
			assertEquals(data[i] == -1, model.getData()[i] == -1);
		}
		// hasPair must hold after randomize.
		assertTrue(model.hasPair());

	}
}
