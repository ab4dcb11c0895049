/*
 * Finds a path between two cells of an OnetModel by recursive depth-first search. It returns the
 * target's SearchNode, whose parent chain leads back to the start, or null if there is no path. A
 * path may cross only empty cells, may step one cell past each edge, and may have at most three
 * straight lines.
 */
package com.cydazo.onetplay;

import android.graphics.Point;

public class DFSAlgorithm {

	private Point dfsTarget;
	private OnetModel model; 
	
	public SearchNode getNodeDFS(OnetModel model, Point start, Point target) {
		this.model = model;
		SearchNode node = new SearchNode(start.x, start.y, 0, 0, null, SearchNode.DIR_NONE);
		dfsTarget = target;
		return dfsExpand(node);
	}

	private SearchNode dfsExpand(SearchNode s) {
		SearchNode found = null;

		// The target test runs before the emptiness test, so an occupied target still ends the
		// search.
		if (s.x == dfsTarget.x && s.y == dfsTarget.y) {
			return s;
		}

		// Only empty cells can be passed through, except the start cell
		if (s.parent != null && model.getData(s.x, s.y) != OnetModel.EMPTY) {
			return found;
		}

		// Neighbours are tried left, up, right, then down, and the first path found is returned,
		// which need not be the shortest.
		if ((found = dfsVisit(s.x-1, s.y, s, SearchNode.DIR_LEFT)) == null
				&& (found = dfsVisit(s.x, s.y-1, s, SearchNode.DIR_UP)) == null
				&& (found = dfsVisit(s.x+1, s.y, s, SearchNode.DIR_RIGHT)) == null) {
			found = dfsVisit(s.x, s.y+1, s, SearchNode.DIR_DOWN);
		}

		return found;
	}

	private SearchNode dfsVisit(int x, int y, SearchNode parent, int dir) {
		if (x < -1 || x > model.getWidth() || y < -1 || y > model.getHeight()) {
			return null;
		}

		// A change of direction starts a new line; at most 3 lines are allowed
		int totLines = parent.lines;
		if (dir != parent.direction) {
			totLines++;
			if (totLines > 3) {
				return null;
			}
		}

		if (isVisited(x, y, parent)) {
			return null;
		}

		SearchNode child = new SearchNode(x, y, parent.cells + 1, totLines, parent, dir);
		return dfsExpand(child);
	}

	/**
	 * Only this path's ancestors are checked, so a cell left on a dead branch can be entered again
	 * from another branch.
	 */
	private boolean isVisited(int x, int y, SearchNode node) {
		while (node.parent != null) {
			node = node.parent;
			if (node.x == x && node.y == y) {
				return true;
			}
		}
		return false;
	}
}
