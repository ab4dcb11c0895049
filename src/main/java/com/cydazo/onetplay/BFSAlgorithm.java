package com.cydazo.onetplay;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Breadth-first path search by line count, so the path found has the fewest lines. Follows the
 * rules of DFSAlgorithm: only empty cells can be passed through, the ring one cell outside the
 * board may be used, and at most 3 lines are allowed.
 */
public class BFSAlgorithm {

	private static final int[] DX = { 0, -1, 0, 1, 0 };
	private static final int[] DY = { 0, 0, -1, 0, 1 };

	public SearchNode getNodeBFS(OnetModel model, Point start, Point target) {
		int w = model.getWidth() + 2;
		boolean[] queued = new boolean[w * (model.getHeight() + 2)];
		ArrayList<SearchNode> level = new ArrayList<SearchNode>();
		level.add(new SearchNode(start.x, start.y, 0, 0, null, SearchNode.DIR_NONE));
		queued[(start.y + 1) * w + start.x + 1] = true;

		// Each round turns every node of the last round into a new line
		for (int lines = 1; lines <= 3 && !level.isEmpty(); lines++) {
			ArrayList<SearchNode> next = new ArrayList<SearchNode>();
			for (SearchNode node : level) {
				for (int dir = SearchNode.DIR_LEFT; dir <= SearchNode.DIR_DOWN; dir++) {
					if (dir == node.direction) {
						continue;
					}
					SearchNode cur = node;
					int x = node.x + DX[dir], y = node.y + DY[dir];
					while (x >= -1 && x <= model.getWidth() && y >= -1 && y <= model.getHeight()) {
						cur = new SearchNode(x, y, cur.cells + 1, lines, cur, dir);
						if (x == target.x && y == target.y) {
							return cur;
						}
						if (model.getData(x, y) != OnetModel.EMPTY) {
							break;
						}
						int i = (y + 1) * w + x + 1;
						if (!queued[i]) {
							queued[i] = true;
							next.add(cur);
						}
						x += DX[dir];
						y += DY[dir];
					}
				}
			}
			level = next;
		}
		return null;
	}
}
