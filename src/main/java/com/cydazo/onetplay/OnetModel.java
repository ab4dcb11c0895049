/*
 * Holds an Onet board as a row-major array of tile values, with EMPTY for cleared cells, and a
 * parallel array giving, per cell, where its tile stood before the latest shuffle or gravity move.
 * gravitate and randomize reset that array to identity and then carry each Point along with its
 * tile. gravitate turns a portrait board to landscape, applies a slide, ring rotation or path
 * shift, then turns it back. randomize reshuffles until hasPair finds two equal tiles for which
 * DFSAlgorithm returns a node.
 */
package com.cydazo.onetplay;

import android.graphics.Point;
import android.graphics.Rect;

import com.cydazo.onetplay.theme.Theme;

import java.util.ArrayList;

public class OnetModel {
	/**
	 * Marks a cleared cell; getData also returns it for coordinates off the grid.
	 */
	public static final int EMPTY = -1;
	public static final int GRAVITY_TOP = 2;
	public static final int GRAVITY_BOTTOM = 3;
	public static final int GRAVITY_RIGHT = 4;
	public static final int GRAVITY_LEFT = 5;
	public static final int GRAVITY_OUTSIDE = 6;
	public static final int GRAVITY_INSIDE = 7;
	public static final int GRAVITY_TOP_LEFT = 8;
	public static final int GRAVITY_TOP_RIGHT = 9;
	public static final int GRAVITY_BOTTOM_LEFT = 10;
	public static final int GRAVITY_BOTTOM_RIGHT = 11;
	public static final int GRAVITY_ROTATE_CW = 12;
	public static final int GRAVITY_ROTATE_CCW = 13;
	public static final int GRAVITY_ROTATE_CW_CCW = 14;
	public static final int GRAVITY_ROTATE_CCW_CW = 15;
	public static final int GRAVITY_SNAKE = 16;
	public static final int GRAVITY_ZIGZAG_VERT = 17;
	public static final int GRAVITY_ZIGZAG_HORZ = 18;
	
	private int mWidth;
	private int mHeight;
	private int[] mData;
	/**
	 * Origin points, indexed like mData; both transient fields are left out of Java serialization.
	 */
	private transient Point [] mPrevious;
	private transient DFSAlgorithm mDFS = new DFSAlgorithm();
	
	OnetModel(int width, int height) {
		mWidth = width;
		mHeight = height;
		mData = new int[width * height];
		resetPrevious();
	}
	
	/**
	 * Uses the given array as the board itself, so its length must be width * height.
	 */
	OnetModel(int width, int height, int[] data) {
		mWidth = width;
		mHeight = height;
		mData = data;
		resetPrevious();
	}
	
	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
	
	/**
	 * Walks from (x, y) against (dx, dy) until it leaves r, moving each tile to the next free slot
	 * (fx, fy), so tiles pack toward the start in their old order. Row A, EMPTY, B with dx = 1
	 * from x = 2: B stays, the slot moves to 1, A moves into it, giving EMPTY, A, B.
	 */
	private void pullFromStart(int x, int y, int dx, int dy, Rect r) {
		int fx = x, fy = y;
		while (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
			if (getData(x, y) != EMPTY) {
				if (x != fx || y != fy) {
					int data = getData(x, y);
					setData(fx, fy, data);
					setData(x, y, EMPTY);
					Point p = getPrevious(x, y);
					setPrevious(fx, fy, p);
				}
				fx -= dx;
				fy -= dy;
			}
			x -= dx;
			y -= dy;
		}
	}
	
	/**
	 * One walk per row or column of r, starting at the edge dx or dy points to; when both are
	 * non-zero both loops run, so each diagonal is packed from its leading column or row.
	 */
	private void pull(int dx, int dy, Rect r) {
		if (dx != 0) {
			for (int y = r.top; y <= r.bottom; y++) {
				int x = dx < 0 ? r.left : r.right;
				pullFromStart(x, y, dx, dy, r);
			}
		}
		if (dy != 0) {
			for (int x = r.left; x <= r.right; x++) {
				int y = dy < 0 ? r.top : r.bottom;
				pullFromStart(x, y, dx, dy, r);
			}
		}
	}
	
	/**
	 * Lists ring r clockwise from its top-left corner, with corners taken by the rows only; ring 0
	 * of a 4 x 3 board gives 4 + 1 + 4 + 1 = 10 points.
	 */
	private ArrayList<Point> circlePoints(int r) {
		ArrayList<Point> ps = new ArrayList<Point>();
		for (int x = r; x < mWidth - r; x++) {
			ps.add(new Point(x, r));
		}
		for (int y = r + 1; y < mHeight - r - 1; y++) {
			ps.add(new Point(mWidth - r - 1, y));			
		}
		for (int x = mWidth - r - 1; x >= r; x--) {
			ps.add(new Point(x, mHeight - r - 1));			
		}
		for (int y = mHeight - r - 2; y > r; y--) {
			ps.add(new Point(r, y));
		}
		return ps;
	}
	
	/**
	 * Each point takes the tile and origin of the next one and the first tile wraps to the last,
	 * so a clockwise list moves tiles one cell counterclockwise; empty cells shift too.
	 */
	private void rotatePoints(ArrayList<Point> points) {
		Point first = points.get(0);
		int data = getData(first.x, first.y);
		Point prev = getPrevious(first.x, first.y);
		for (int i = 0; i < points.size() - 1; i++) {
			Point p1 = points.get(i);
			Point p2 = points.get(i + 1);
			setData(p1.x, p1.y, getData(p2.x, p2.y));
			setPrevious(p1.x, p1.y, getPrevious(p2.x, p2.y));
		}
		Point p = points.get(points.size() - 1);
		setData(p.x, p.y, data);
		setPrevious(p.x, p.y, prev);
	}
	
	private void reversePoints(ArrayList<Point> points) {
		for (int i = 0; i < points.size() / 2; i++) {
			Point tmp = points.get(i);
			points.set(i, points.get(points.size() - i - 1));
			points.set(points.size() - i - 1, tmp);
		}
	}
	
	/**
	 * Ring depth parity picks the flag; true reverses the list so tiles move clockwise. With
	 * min(width, height) / 2 rings, the middle row or column of an odd side stays put.
	 */
	private void rotate(boolean cwEven, boolean cwOdd) {
		int count = Math.min(mWidth, mHeight) / 2;
		for (int r = 0; r < count; r++) {
			ArrayList<Point> points = circlePoints(r);
			if (((r % 2 == 0) ? cwEven : cwOdd)) {
				reversePoints(points);
			}
			rotatePoints(points);
		}
	}
	
	/**
	 * Path runs along the top row, then down and up column pairs from the right edge; reversing
	 * before rotatePoints moves each tile one step forward, the last tile wrapping to (0, 0).
	 */
	private void snake() {
		ArrayList<Point> points = new ArrayList<Point>();
		for (int i = 0; i < mWidth; i++) {
			points.add(new Point(i, 0));
		}
		for (int i = mWidth - 2; i >= 0; i -= 2) {
			for (int j = 1; j < mHeight; j++) {
				points.add(new Point(i + 1, j));
			}
			for (int j = mHeight - 1; j >= 1; j--) {
				points.add(new Point(i, j));
			}
		}
		reversePoints(points);
		rotatePoints(points);
	}
	
	/**
	 * Packs even columns up and odd columns down, one single-column rect at a time.
	 */
	private void zigzagVertical() {
		Rect r = new Rect(0, 0, 0, mHeight - 1);
		for (int i = 0; i < mWidth; i += 2) {
			r.right = i;
			r.left = i;
			pull(0, -1, r);
		}
		for (int i = 1; i < mWidth; i += 2) {
			r.right = i;
			r.left = i;
			pull(0, 1, r);
		}
	}
	
	/**
	 * Packs even rows left and odd rows right.
	 */
	private void zigzagHorizontal() {
		Rect r = new Rect(0, 0, mWidth - 1, 0);
		for (int i = 0; i < mHeight; i += 2) {
			r.bottom = i;
			r.top = i;
			pull(-1, 0, r);
		}
		for (int i = 1; i < mHeight; i += 2) {
			r.bottom = i;
			r.top = i;
			pull(1, 0, r);
		}
	}
	
	/**
	 * Directions refer to the landscape layout, because a portrait board is turned before the move
	 * and turned back after; an unknown code only resets origins.
	 */
	public void gravitate(int gravity) {
		resetPrevious();
		boolean lastPortrait = isPortrait();
		setPortrait(false);
		Rect r = new Rect(0, 0, mWidth - 1, mHeight - 1);
		// Splits columns at width / 2: with width 9, r1 is columns 0 to 3 and r2 is 4 to 8.
		Rect r1 = new Rect(0, 0, mWidth / 2 - 1, mHeight - 1);
		Rect r2 = new Rect(mWidth / 2, 0, mWidth - 1, mHeight - 1);

		switch (gravity) {
		case GRAVITY_TOP:
			pull(0, -1, r);
			break;
		case GRAVITY_BOTTOM:
			pull(0, 1, r);
			break;
		case GRAVITY_RIGHT:
			pull(1, 0, r);
			break;
		case GRAVITY_LEFT:
			pull(-1, 0, r);
			break;
		case GRAVITY_TOP_LEFT:
			pull(-1, -1, r);
			break;
		case GRAVITY_TOP_RIGHT:
			pull(1, -1, r);
			break;
		case GRAVITY_BOTTOM_LEFT:
			pull(-1, 1, r);
			break;
		case GRAVITY_BOTTOM_RIGHT:
			pull(1, 1, r);
			break;
		case GRAVITY_OUTSIDE:
			pull(-1, 0, r1);
			pull(1, 0, r2);
			break;
		case GRAVITY_INSIDE:
			pull(1, 0, r1);
			pull(-1, 0, r2);
			break;
		case GRAVITY_ROTATE_CW:
			rotate(true, true);
			break;
		case GRAVITY_ROTATE_CCW:
			rotate(false, false);
			break;
		case GRAVITY_ROTATE_CW_CCW:
			rotate(true, false);
			break;
		case GRAVITY_ROTATE_CCW_CW:
			rotate(false, true);
			break;
		case GRAVITY_SNAKE:
			snake();
			break;
		case GRAVITY_ZIGZAG_VERT:
			zigzagVertical();
			break;
		case GRAVITY_ZIGZAG_HORZ:
			zigzagHorizontal();
			break;
		}
		setPortrait(lastPortrait);
	}
	
	public boolean isPortrait() {
		return mWidth < mHeight;
	}
	
	/**
	 * Quarter turn, clockwise into portrait and counterclockwise back, so gravitate's two calls
	 * cancel out; tiles and origins move together. On a 3 x 2 board, cell (2, 0) becomes (1, 2) of
	 * the 2 x 3 board, index 2 * 2 + 1 = 5.
	 */
	public void setPortrait(boolean portrait) {
		if (isPortrait() != portrait) {
			int [] newData = new int[mWidth * mHeight];
			Point [] newPrevs = new Point[mWidth * mHeight];
			for (int y = 0; y < mHeight; y++) {
				for (int x = 0; x < mWidth; x++) {
					int nx = portrait ? mHeight - y - 1 : y;
					int ny = portrait ? x : mWidth - x - 1;
					newData[ny * mHeight + nx] = getData(x, y);
					newPrevs[ny * mHeight + nx] = getPrevious(x, y);
				}
			}
			int tmp = mWidth;
			mWidth = mHeight;
			mHeight = tmp;
			mData = newData;
			mPrevious = newPrevs;
		}
	}
	
	/**
	 * Unlike getData, no range check; callers must pass on-grid coordinates.
	 */
	public void setData(int x, int y, int value) {
		mData[mWidth * y + x] = value;
	}
	
	public int[] getData() {
		return mData;
	}
	
	public int getData(int x, int y) {
		return x >= 0 && x < mWidth && y >= 0 && y < mHeight ?
			mData[mWidth * y + x] : EMPTY;
	}

	/**
	 * Fills pairs 0, 0, 1, 1, ... restarting at 0 after Theme.ICON_COUNT - 1, then shuffles.
	 */
	public void newGame() {
		int count = 0;
		int value = 0;
		for (int i = 0; i < mData.length; i++) {
			mData[i] = value;
			if (++count == 2) {
				value++;
				count = 0;
				if (value >= Theme.ICON_COUNT) {
					value = 0;
				}
			}
		}
		randomize();
	}
	
	public boolean isEmpty() {
		for (int i = 0; i < mData.length; i++) {
			if (mData[i] != EMPTY) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The early return matters: hasPair is false on an empty board, so the outer loop would never
	 * end. Swaps carry origin points along, and empty cells keep their place.
	 */
	public void randomize() {
		if (isEmpty()) return;
		resetPrevious();
		do {
			for (int i = 0; i < mData.length; i++) {
				if (mData[i] == EMPTY) {
					continue;
				}
				int random;
				do {
					random = (int) (Math.random() * mData.length);
				} while (mData[random] == EMPTY);
				int temp = mData[i];
				mData[i] = mData[random];
				mData[random] = temp;
				Point p = mPrevious[i];
				mPrevious[i] = mPrevious[random];
				mPrevious[random] = p;
			}
		} while (!hasPair());
	}
	
	/**
	 * Each tile is compared only with later cells in row-major order, so no pair is tested twice
	 * or against itself.
	 */
	protected boolean hasPair() {
		if (isEmpty()) {
			return false;
		}
		
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int data = getData(x, y);
				if (data == EMPTY) {
					continue;
				}
				int n = x + mWidth * y;
				for (int k = n + 1; k < mWidth * mHeight; k++) {
					int i = k % mWidth;
					int j = k / mWidth;
					if (getData(i, j) != data) {
						continue;
					}
					SearchNode node = mDFS.getNodeDFS(this,
							new Point(x, y),
							new Point(i, j));
					if (node != null) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	private void resetPrevious() {
		int total = mWidth * mHeight;
		Point [] prev = new Point[mWidth * mHeight];
		for (int i = 0; i < total; i++) {
			int x = i % mWidth;
			int y = i / mWidth;
			prev[i] = new Point(x, y);
		}
		mPrevious = prev;
	}
	
	public Point getPrevious(int x, int y) { 
		return mPrevious[mWidth * y + x];
	}
	
	public void setPrevious(int x, int y, Point p) {
		mPrevious[mWidth * y + x] = p;
	}
}
