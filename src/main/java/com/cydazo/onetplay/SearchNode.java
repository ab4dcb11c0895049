/*
 * Holds one step of a grid path search: a cell position, the cells and lines counts, a parent link
 * for walking the path back, and a DIR_ constant for the direction taken.
 */
package com.cydazo.onetplay;

public class SearchNode {
	public static final int DIR_NONE = 0;
	public static final int DIR_LEFT = 1;
	public static final int DIR_UP = 2;
	public static final int DIR_RIGHT = 3;
	public static final int DIR_DOWN = 4;
	
	public int x, y, cells, lines;
	public SearchNode parent;
	public int direction;
	
	SearchNode(int _x, int _y, int _cells, int _lines, SearchNode _parent, int _direction) {
		x = _x;
		y = _y;
		cells = _cells;
		lines = _lines;
		parent = _parent;
		direction = _direction;
	}
}
