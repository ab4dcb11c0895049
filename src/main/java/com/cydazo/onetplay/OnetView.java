package com.cydazo.onetplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.cydazo.onetplay.theme.Theme;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OnetView component is a derivative of GLSurfaceView and implements a basic
 * onet game engine. The OnetView takes a model to maintain a grid cell state.
 * On each update, OnetView renders the grid cells according to the state
 * specified by the model. The engine also handle animations such as selection,
 * zooming, randomize, gravity, and path matching.
 * 
 */
public class OnetView extends GLSurfaceView implements GLSurfaceView.Renderer {

	// Constants --------------------------------------------------------------

	/**
	 * Gravity animation time in milliseconds
	 */
	private static final long GRAVITY_TIME = 200;

	/**
	 * The time delay to wait before the zoom operation started.
	 */
	private static final long ZOOM_DELAY = 200;

	/**
	 * The amount of milliseconds required to reach the zoom target.
	 */
	private static final long ZOOM_TIME = 200;

	/**
	 * The amount of milliseconds required to restore normal zoom (1.0). The
	 * value is used in calculating the duration to reach normal zoom from the
	 * current zoom value.
	 */
	private static final long UNZOOM_TIME = 100;

	/**
	 * The amount of milliseconds to wait before the entire match operation
	 * starts.
	 */
	private static final long MATCH_DELAY = 100;

	/**
	 * The amount of milliseconds required to zoom out the match icons.
	 */
	private static final long MATCH_TIME = 200;

	/**
	 * Randomize animation time in milliseconds.
	 */
	private static final long RANDOM_TIME = 500;

	/**
	 * Number of frame pers second
	 */
	private static final int FPS = 60;

	/**
	 * The duration of one frame.
	 */
	private static final int FRAME_DURATION = 1000 / FPS;

	/**
	 * The target zoom scale to reach in touch zoom.
	 */
	private static final float ZOOM_TARGET = 1.5f;

	/**
	 * Size of side cell relative to the main cell size.
	 */
	private static final float SIDE_CELL_SIZE = 0.2f;

	// Game listener reference ------------------------------------------------

	private GameListener mListener;

	// Game models reference --------------------------------------------------

	/**
	 * Onet model reference. Holds the game grid state.<br>
	 * <i>(Synchronized)</i>
	 */
	private OnetModel mModel;

	// Selection --------------------------------------------------------------

	/**
	 * List of points of selected cells. The size of this array is at most two
	 * because a match is checked as soon as two cells are selected.
	 * <i>(Synchronized)</i>
	 */
	private final ArrayList<Point> mSelected = new ArrayList<Point>(2);

	/**
	 * List of points of hinted cells. The size of this array is always zero
	 * or two.
	 * <i>(Synchronized)</i>
	 */
	private final ArrayList<Point> mHinted = new ArrayList<Point>(2);

	/**
	 * Last measured portrait mode. Used to flip selected and hinted cells when
	 * mode change occurs.<br>
	 * <i>(Synchronized)</i>
	 */
	private boolean mLastPortrait;

	// Search algorithms ------------------------------------------------------

	/**
	 * BFS is the default path search algorithm.
	 */
	private BFSAlgorithm mBFS;

	/**
	 * DFS is the path search algorithm used when both cells are on the same
	 * row and the second cell lies to the left of the first one.
	 */
	private DFSAlgorithm mDFS;

	/**
	 * Reference to the start node returned by search algorithms when the search
	 * succeeded. This node is used in drawing the match highlight. The value of
	 * this variable is set to null when a match highlight is not in progress.
	 * <i>(Synchronized)</i>
	 */
	private SearchNode mMatchNode;

	// Touch handling ---------------------------------------------------------

	/**
	 * Point of the last touch event, used as the zoom center.
	 */
	private final PointF mTouchPoint = new PointF();

	/**
	 * Last time a touch event occur in millisecond. Used to limit rendering
	 * during touch event.
	 */
	private long mLastTouchEventMillis;

	// Grid rendering fields --------------------------------------------------

	/**
	 * The width and height of grid cell in pixels. The value is calculated
	 * in calcLayout() and will be changed when view size is changed.
	 */
	private float mCellSize;

	/**
	 * The left and top offset of the grid cells. The value is calculated in
	 * calcLayout().
	 * <i>(Synchronized)</i>
	 */
	private PointF mOffset = new PointF();

	/**
	 * Size of the surface from the last calcLayout, zero until then. Used to
	 * lay out a model that is set afterwards.
	 * <i>(Synchronized)</i>
	 */
	private float mSurfaceWidth, mSurfaceHeight;

	/**
	 * Width of the highlight line in pixels, converted from the value in DP.
	 */
	private float mLineWidth;

	/**
	 * Plan object pool to save allocation time during update. This is set when
	 * a model is attached and will be changed only when a different model is
	 * used.<br>
	 * <i>(Synchronized)</i>
	 */
	private Plan[] mPlanPool;

	/**
	 * Plan array to save active plans. Active cells are copied there when the
	 * grid is traversed, then sorted before drawing.
	 * <i>(Synchronized)</i>
	 */
	private ArrayList<Plan> mPlans;

	// Animation variables ----------------------------------------------------

	/**
	 * The current zoom value.
	 * <i>(Synchronized)</i>
	 */
	private final AnimatedValue mZoom = new AnimatedValue(1.0f,
			new LinearInterpolator());

	/**
	 * The value is a floating point number from 0 to 1 inclusive, where 1 means
	 * the cell is large as normal and zero means the cell is barely invisible.
	 * Used as a scale factor to resize a cell depends on the action where the
	 * match cells are zooming in or out.
	 * <i>(Synchronized)</i>
	 */
	private final AnimatedValue mMatchScale = new AnimatedValue(1.0f,
			new LinearInterpolator());

	/**
	 * The value is a floating point number from 0 to 1 inclusive, where 1 means
	 * the cell is located in the old position and 0 means the cell is located
	 * in the new position. Used as a interpolating factor between old and new
	 * position in calculating the cell vertex coordinates to render the
	 * gravitation motion.
	 * <i>(Synchronized)</i>
	 */
	private final AnimatedValue mGravity = new AnimatedValue(0.0f,
			new DecelerateInterpolator());

	// Resource fields --------------------------------------------------------

	/**
	 * Extra cell padding. Positive values shrink cell, and negative values
	 * extend cell. Default all value for zero.
	 * <i>(Synchronized)</i>
	 */
	private float mIconPadding, mTilePadding;

	/**
	 * Resource index for background, and tile.
	 * <i>(Synchronized)</i>
	 */
	private int mBackground, mTile;

	/**
	 * Cache tile colors.
	 * <i>(Synchronized)</i>
	 */
	private int mNormalColor, mSelectedColor, mHintedColor, mMatchColor;

	/**
	 * Resource index for icons.
	 * <i>(Synchronized)</i>
	 */
	private final int[] mIcons = new int[Theme.ICON_COUNT];

	/**
	 * OpenGL resource index for buffer objects and active texture.
	 */
	private int mRectVertexBuffer, mQuadVertexBuffer, mIndexBuffer,
			mActiveTexture;

	/**
	 * Intermediate nio buffer for draw lines. Allocated in onSurfaceCreated.
	 */
	private IntBuffer mVertexBuffer;

	/**
	 * Copy of resources from outside. Used in OnetView whenever new resource is
	 * available, and during rendering, resources is copied to GL resources for
	 * better performance.
	 */
	private BitmapSource mBackgroundSource, mTileSource;
	private final BitmapSource[] mIconsSource = new BitmapSource[Theme.ICON_COUNT];

	/**
	 * List of resource flags. When a resource is not loaded in the memory
	 * (due to resource has changed), this flag will be set. During rendering
	 * whenever a flag is set, appropriate resource will be copied to the GL
	 * memory.
	 * <i>(Synchronized)</i>
	 */
	private boolean mBackgroundReload, mTileReload, mIconsReload;

	// Temporary rectangles & points for use as parameter to methods ----------

	private final RectF mRect1 = new RectF();
	private final RectF mRect2 = new RectF();
	/**
	 * Reused as the loop cursor in onDrawFrame, which also lets it be passed to contains.
	 */
	private final Point mPoint = new Point();

	// Condition fields -------------------------------------------------------

	/**
	 * Indicate that touch zoom is enabled. Default the value is false.
	 * <i>(Synchronized)</i>
	 */
	private boolean mZoomEnabled;

	// ----- Constructor ------------------------------------------------------

	public OnetView(Context context) {
		super(context);

		mBFS = new BFSAlgorithm();
		mDFS = new DFSAlgorithm();
		mMatchNode = null;

		// Convert highlight line width from DP to pixels
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.0f, dm);

		// Setup opengl surface view
		setEGLConfigChooser(false);
		setRenderer(this);
		// Frames are drawn only on requestRender, so every state change must request one.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	// Game listener setter ---------------------------------------------------

	public void setListener(GameListener listener) {
		mListener = listener;
	}

	// Game model setter/getter -----------------------------------------------

	public OnetModel getModel() {
		return mModel;
	}

	/**
	 * Old selections and hints refer to the previous grid, so they are cleared.
	 */
	public synchronized void setModel(OnetModel model) {
		mModel = model;

		mSelected.clear();
		mHinted.clear();

		int total = mModel.getWidth() * mModel.getHeight();

		mPlanPool = new Plan[total];
		for (int i = 0; i < total; i++) {
			mPlanPool[i] = new Plan();
		}
		mPlans = new ArrayList<Plan>(total);

		// The surface keeps its size, so no onSurfaceChanged lays out the new grid.
		if (mSurfaceWidth > 0) {
			calcLayout(mSurfaceWidth, mSurfaceHeight);
		}
		requestLayout();
		requestRender();
	}

	// Resource setters -------------------------------------------------------

	public synchronized void setBackground(BitmapSource background) {
		mBackgroundSource = background;
		mBackgroundReload = true;
		requestRender();
	}

	public synchronized void setIcons(BitmapSource[] icons) {
		// Exactly ICON_COUNT entries are copied, so the array needs at least that many.
		for (int i = 0; i < Theme.ICON_COUNT; i++) {
			mIconsSource[i] = icons[i];
		}
		mIconsReload = true;
		requestRender();
	}

	public synchronized void setTile(BitmapSource tile) {
		mTileSource = tile;
		mTileReload = true;
		requestRender();
	}

	public float getIconPadding() {
		return mIconPadding;
	}

	public synchronized void setIconPadding(float padding) {
		mIconPadding = padding;
		requestRender();
	}

	public float getTilePadding() {
		return mTilePadding;
	}

	public synchronized void setTilePadding(float padding) {
		mTilePadding = padding;
		requestRender();
	}

	// Grid geometry calculation ----------------------------------------------

	/**
	 * Get rectangle of the cell given by its indices in 2D grid. Side cells
	 * (index -1 or equal to the grid size) are narrower than normal cells.
	 */
	private RectF getCellRect(int x, int y, RectF rect) {
		// Cell (0, 0) starts at mOffset. Side cells at -1 or at the grid size are only
		// SIDE_CELL_SIZE of a cell wide. With a 50 px cell and offset 10, x = -1 gives left 0 and
		// width 10.
		float l = mOffset.x + mCellSize * x;
		float t = mOffset.y + mCellSize * y;
		float w = mCellSize;
		float h = mCellSize;

		if (x == -1 || x == mModel.getWidth()) {
			w *= SIDE_CELL_SIZE;
		}
		if (y == -1 || y == mModel.getHeight()) {
			h *= SIDE_CELL_SIZE;
		}
		if (x == -1) {
			l = mOffset.x - w;
		}
		if (y == -1) {
			t = mOffset.y - h;
		}

		if (rect == null) {
			rect = new RectF();
		}
		rect.left = l;
		rect.top = t;
		rect.right = l + w;
		rect.bottom = t + h;

		return rect;
	}

	/**
	 * Scale rectangle around center position so that the new rectangle is
	 * smaller (if scale is less than one) or larger (if scale is larger than
	 * one) than the original rectangle.
	 * 
	 * @param r
	 *            the rectangle
	 * @param scale
	 *            scale factor
	 */
	private void scaleRect(RectF r, float scale) {
		if (scale != 1.0f) {
			// The inset is taken from mCellSize, not from the rect. A 100 px cell at scale 0.5 is
			// inset 25 px per side.
			int inset = (int) (mCellSize * (1.0f - scale) / 2.0f);
			r.inset(inset, inset);
		}
	}

	// Onet game logic --------------------------------------------------------

	/**
	 * Checks whether the two selected cells hold the same value and can be
	 * connected by a path. When they can, the match animation is started and
	 * both cells are removed when it finishes. Otherwise the first selected
	 * cell is deselected.
	 */
	public void checkMatch() {
		final Point a = mSelected.get(0), b = mSelected.get(1);

		// Find a path to match between two selected plans
		int valA = mModel.getData(a.x, a.y);
		int valB = mModel.getData(b.x, b.y);

		// The path search runs only for equal values. A null node means no match.
		mMatchNode = (valA == valB) ? findPath(a, b) : null;

		if (mMatchNode == null) {
			// If no path found, reset first selected index
			mSelected.remove(0);
		} else {
			Runnable before = new Runnable() {
				public void run() {
					mListener.beforeMatch();
				}
			};

			Runnable after = new Runnable() {

				public void run() {
					// This runs on the UI thread from the animation callback while onDrawFrame may
					// read the model. The lock keeps a frame from seeing one cell removed and not
					// the other.
					synchronized (OnetView.this) {
						// Cell values can be changed here by touch events
						mModel.setData(a.x, a.y, OnetModel.EMPTY);
						mModel.setData(b.x, b.y, OnetModel.EMPTY);

						mMatchNode = null;
						mMatchScale.set(1.0f);
						mSelected.clear();
						mHinted.clear();

						requestRender();
					}

					// The listener is called after the lock is released.
					mListener.afterMatch();
				}

			};

			synchronized (this) {
				mMatchScale.start(1.0f, 0.0f, MATCH_DELAY, MATCH_TIME, before,
						after);
			}
		}
	}

	// Touch screen event handling --------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mZoomEnabled) {
				synchronized (this) {
					mTouchPoint.x = event.getX();
					mTouchPoint.y = event.getY();
					mZoom.start(mZoom.get(), ZOOM_TARGET, ZOOM_DELAY,
							ZOOM_TIME, null, null);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			synchronized (this) {
				mTouchPoint.x = event.getX();
				mTouchPoint.y = event.getY();

				if (mZoomEnabled) {
					// Restore to normal zoom level
					long duration = (long) (UNZOOM_TIME * (mZoom.get() - 1.0f) / (ZOOM_TARGET - 1.0f));
					mZoom.start(mZoom.get(), 1.0f, 0, duration, null, null);
				}

				if (mCellSize == 0)
					break;

				if (action != MotionEvent.ACTION_CANCEL) {
					// Calculate position index
					int x = (int) ((mTouchPoint.x - mOffset.x) / mCellSize);
					int y = (int) ((mTouchPoint.y - mOffset.y) / mCellSize);

					if (mTouchPoint.x < mOffset.x)
						x--;
					if (mTouchPoint.y < mOffset.y)
						y--;

					// Select a cell
					int val = mModel.getData(x, y);
					// The size check blocks any new selection while two cells are selected, which
					// holds until the match animation's finish clears them.
					boolean valid = val != OnetModel.EMPTY
							&& mSelected.size() < 2;

					if (valid) {
						mListener.onSelect();

						// Save portrait mode for this selection
						mLastPortrait = mModel.isPortrait();

						Point p = new Point(x, y);

						// Tapping an already selected cell clears the whole selection.
						// Point.equals compares coordinates.
						if (mSelected.contains(p))
							mSelected.clear();
						else
							mSelected.add(p);

						// Check match only when two icons are selected
						if (mSelected.size() == 2) {
							checkMatch();
						}

						requestRender();
					}
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mZoom.get() > 1) {
				long millis = SystemClock.uptimeMillis();

				// Limit to 60 fps in dragging
				if (millis - mLastTouchEventMillis >= FRAME_DURATION) {
					// Moves arriving within one frame of the last handled move are dropped.
					mLastTouchEventMillis = millis;
					synchronized (this) {
						mTouchPoint.x = event.getX();
						mTouchPoint.y = event.getY();
						requestRender();
					}
				}
			}
		}

		return true;
	}

	protected SearchNode findPath(Point a, Point b) {
		// DFS is used only when both cells share a row and b lies left of a; BFS is used
		// otherwise.
		return (a.y == b.y && b.x < a.x) ? mDFS.getNodeDFS(mModel, a, b)
				: mBFS.getNodeBFS(mModel, a, b);
	}

	/**
	 * Flip points to match current grid orientation.
	 */
	private void fixPoints(ArrayList<Point> points) {
		boolean portrait = mModel.isPortrait();
		int w = mModel.getWidth(), h = mModel.getHeight();

		for (Point p : points) {
			// In portrait, (x, y) maps to (w - y - 1, x); in landscape, (x, y) maps to (y, h - x -
			// 1). w and h are the dimensions after the orientation change. For example, with w = 4
			// in portrait, the landscape point (5, 1) becomes (2, 5).
			int nx = portrait ? w - p.y - 1 : p.y;
			int ny = portrait ? p.x : h - p.x - 1;
			p.x = nx;
			p.y = ny;
		}
	}

	private void fixOrientation(boolean portrait) {
		// The model orientation must be set before the points are remapped, because the remapping
		// reads the new width and height.
		mModel.setPortrait(portrait);

		// mLastPortrait records the orientation the stored points refer to. Points are remapped
		// only when that orientation differs.
		if (mLastPortrait != portrait) {
			// Swap hinted cells dimension
			mLastPortrait = portrait;

			fixPoints(mHinted);
			fixPoints(mSelected);
		}
	}

	/**
	 * Recaclulate cell size and grid offset.
	 */
	private synchronized void calcLayout(float width, float height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;

		// Swap hinted cells dimension
		fixOrientation(width < height);

		// Calculate new cell size
		float cw = width / (mModel.getWidth() + SIDE_CELL_SIZE * 2);
		float ch = height / (mModel.getHeight() + SIDE_CELL_SIZE * 2);
		mCellSize = Math.min(cw, ch);
		// The main grid is centered, and the side bands fall inside the margin.
		mOffset.x = (width - mCellSize * mModel.getWidth()) / 2;
		mOffset.y = (height - mCellSize * mModel.getHeight()) / 2;
	}

	// Cell color setter/getter -----------------------------------------------

	public int getNormalColor() {
		return mNormalColor;
	}

	public synchronized void setNormalColor(int normalColor) {
		mNormalColor = normalColor;
		requestRender();
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	public synchronized void setSelectedColor(int selectedColor) {
		mSelectedColor = selectedColor;
		requestRender();
	}

	public int getHintedColor() {
		return mHintedColor;
	}

	public synchronized void setHintedColor(int hintedColor) {
		mHintedColor = hintedColor;
		requestRender();
	}

	public int getMatchColor() {
		return mMatchColor;
	}

	public synchronized void setMatchColor(int matchColor) {
		mMatchColor = matchColor;
		requestRender();
	}

	// Public action methods --------------------------------------------------

	public synchronized void showHint() {
		int total = mModel.getWidth() * mModel.getHeight();

		// Save portrait mode.
		mLastPortrait = mModel.isPortrait();

		outer: for (int i = 0; i < total; i++) {
			// Index i maps row-major to (i % w, i / w). Starting j at i + 1 tests each pair once.
			// The first connectable pair wins, and if none is found, mHinted is left unchanged.
			Point p1 = new Point(i % mModel.getWidth(), i / mModel.getWidth());

			if (mModel.getData(p1.x, p1.y) != OnetModel.EMPTY) {
				for (int j = i + 1; j < total; j++) {
					Point p2 = new Point(j % mModel.getWidth(), j
							/ mModel.getWidth());
					if (mModel.getData(p1.x, p1.y) == mModel.getData(p2.x, p2.y)) {
						if (findPath(p1, p2) != null) {
							mHinted.clear();
							mHinted.add(p1);
							mHinted.add(p2);

							requestRender();

							break outer;
						}
					}
				}
			}
		}
	}

	public void randomize() {
		mListener.onRandomize();

		synchronized (this) {
			mModel.randomize();
			mGravity.start(1.0f, 0.0f, 0, RANDOM_TIME, null, null);
		}
	}

	public synchronized void gravitate(int gravity) {
		mModel.gravitate(gravity);
		mGravity.start(1.0f, 0.0f, 0, GRAVITY_TIME, null, new Runnable() {

			public void run() {
				// Once the falling animation ends, the board is shuffled if no pair remains.
				if (!mModel.hasPair()) {
					randomize();
				}
			}
		});
	}

	public boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	public synchronized void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
		mZoom.set(1.0f);
	}

	// OpenGL texture managment -----------------------------------------------

	private void beginDrawTexture() {
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
		GLES11.glEnable(GLES11.GL_BLEND);
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);

		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mQuadVertexBuffer);
		GLES11.glVertexPointer(2, GLES11.GL_FIXED, 0, 0);

		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer);
	}

	private void endDrawTexture() {
		GLES11.glDisable(GLES11.GL_TEXTURE_2D);
		GLES11.glDisable(GLES11.GL_BLEND);
		GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
	}

	private void drawTexture(int texture, RectF r) {
		// Rebinding is skipped when the texture is already bound. onSurfaceCreated resets this to
		// 0 because a new context has nothing bound.
		if (mActiveTexture != texture) {
			mActiveTexture = texture;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
		}

		GLES11.glPushMatrix();

		GLES11.glTranslatef(r.left, r.top, 0.0f);
		GLES11.glScalef(r.width(), r.height(), 1.0f);

		GLES11.glDrawElements(GLES11.GL_TRIANGLE_STRIP, 4,
				GLES11.GL_UNSIGNED_BYTE, 0);

		GLES11.glPopMatrix();
	}

	// Cell drawing -----------------------------------------------------------

	private void drawCellBackground(Plan plan) {
		int color;
		if (plan.selected) {
			color = mSelectedColor;
		} else if (plan.hinted) {
			color = mHintedColor;
		} else {
			color = mNormalColor;
		}

		// glColor4x takes 16.16 fixed point, where 65536 is 1.0. Shifting a 0..255 channel left by
		// 8 maps it to 0..65280. For example, 255 << 8 = 65280, which is about 0.996.
		GLES11.glColor4x(Color.red(color) << 8,
				Color.green(color) << 8,
				Color.blue(color) << 8,
				Color.alpha(color) << 8);

		RectF r = plan.rect;
		// The padding is a fraction of the cell width. A 100 px cell with padding 0.1 is inset 10
		// px per side, leaving 80 px. Negative padding enlarges it.
		float inset = r.width() * mTilePadding;
		r.inset(inset, inset);
		drawTexture(mTile, r);
	}

	private void drawCellForeground(Plan plan) {
		RectF r = plan.rect;
		float inset = r.width() * mIconPadding;
		r.inset(inset, inset);
		// The cell value indexes mIcons directly, so model values must lie in 0..35.
		drawTexture(mIcons[plan.val], r);
	}

	// Bitmap resource texture creation ---------------------------------------

	private int loadTexture(BitmapSource source) {
		// 0 means no texture. glGenTextures never returns 0, so unloadTexture skips it.
		int index = 0;

		if (source != null) {
			int[] texture = new int[1];
			Bitmap bitmap = source.getBitmap();

			GLES11.glGenTextures(1, texture, 0);
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture[0]);

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S,
					GLES11.GL_CLAMP_TO_EDGE);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T,
					GLES11.GL_CLAMP_TO_EDGE);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER,
					GLES11.GL_LINEAR);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER,
					GLES11.GL_LINEAR);

			GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
			// getBitmap is called on every load, and its result is recycled after upload.
			bitmap.recycle();

			index = texture[0];
		}

		return index;
	}

	private void unloadTexture(int textureIndex) {
		if (textureIndex != 0) {
			int[] tex = new int[] { textureIndex };
			GLES11.glDeleteTextures(1, tex, 0);
		}
	}

	// Opengl rendering -------------------------------------------------------

	public synchronized void onDrawFrame(GL10 gl) {

		final float zoom = mZoom.get();
		final float gravity = mGravity.get();
		final float matchScale = mMatchScale.get();
		final SearchNode node = mMatchNode;

		GLES11.glViewport(0, 0, this.getWidth(), this.getHeight());
		GLES11.glLoadIdentity();
		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);

		// GL calls need the render thread's context, so the setters only raise flags and the
		// upload happens here.
		if (mTileReload) {
			mTileReload = false;
			unloadTexture(mTile);
			mTile = loadTexture(mTileSource);
		}

		if (mBackgroundReload) {
			mBackgroundReload = false;
			unloadTexture(mBackground);
			mBackground = loadTexture(mBackgroundSource);
		}

		if (mIconsReload) {
			mIconsReload = false;
			for (int i = 0; i < Theme.ICON_COUNT; i++) {
				unloadTexture(mIcons[i]);
				mIcons[i] = loadTexture(mIconsSource[i]);
			}
		}

		// The background is a square of 90% of the shorter side, centered. A 1080x1920 view gives
		// 972 px at (54, 474).
		if (mBackground != 0) {
			float size = Math.min(this.getWidth(), this.getHeight()) * 0.9f;
			float x = (this.getWidth() - size) / 2;
			float y = (this.getHeight() - size) / 2;

			mRect1.left = x;
			mRect1.top = y;
			mRect1.right = x + size;
			mRect1.bottom = y + size;

			beginDrawTexture();
			drawTexture(mBackground, mRect1);
			endDrawTexture();
		}

		// The background is still drawn when no model is set.
		if (mModel == null) {
			return;
		}

		// Translate, scale, translate back: the grid zooms around the touch point, which stays
		// fixed on screen.
		if (zoom != 1) {
			GLES11.glTranslatef(mTouchPoint.x, mTouchPoint.y, 0.0f);
			GLES11.glScalef(zoom, zoom, 1.0f);
			GLES11.glTranslatef(-mTouchPoint.x, -mTouchPoint.y, 0.0f);
		}

		int i = 0;
		int w = mModel.getWidth(), h = mModel.getHeight();
		mPlans.clear();

		for (mPoint.y = 0; mPoint.y < h; mPoint.y++) {
			for (mPoint.x = 0; mPoint.x < w; mPoint.x++) {
				int val = mModel.getData(mPoint.x, mPoint.y);

				if (val != OnetModel.EMPTY) {
					// The pool index counts only non-empty cells, and the pool holds width *
					// height plans from setModel.
					Plan plan = mPlanPool[i++];
					RectF r = plan.rect;
					getCellRect(mPoint.x, mPoint.y, r);

					// With gravity at 1 the cell is drawn at its previous rect, and at 0 at its
					// current rect. At 0.5 it is halfway between.
					if (gravity != 0) {
						Point prev = mModel.getPrevious(mPoint.x, mPoint.y);

						if (!prev.equals(mPoint)) {
							getCellRect(prev.x, prev.y, mRect1);
							r.offset((mRect1.left - r.left) * gravity,
									(mRect1.top - r.top) * gravity);
						}
					}

					plan.val = val;
					plan.selected = mSelected.contains(mPoint);
					plan.hinted = mHinted.contains(mPoint);

					// Only selected cells shrink while a match animates, and the shrink is applied
					// after the gravity offset.
					if (plan.selected)
						scaleRect(r, matchScale);

					mPlans.add(plan);
				}
			}
		}

		// Sort plans obtained above
		Collections.sort(mPlans);

		// Set client array buffers
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mRectVertexBuffer);
		GLES11.glVertexPointer(2, GLES11.GL_FIXED, 0, 0);

		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer);

		int size = mPlans.size();

		beginDrawTexture();

		// Tiles are drawn in a separate pass before icons, so no tile can cover a neighbouring
		// icon. drawCellBackground shrinks plan.rect in place, so the icon padding below is taken
		// from the already padded tile rect.
		for (i = 0; i < size; i++) {
			drawCellBackground(mPlans.get(i));
		}

		endDrawTexture();

		beginDrawTexture();

		for (i = 0; i < size; i++) {
			drawCellForeground(mPlans.get(i));
		}

		endDrawTexture();

		// Draw path when a match occured
		if (node != null) {
			GLES11.glColor4x(Color.red(mMatchColor) << 8,
					Color.green(mMatchColor) << 8, Color.blue(mMatchColor) << 8,
					Color.alpha(mMatchColor) << 8);
			// glLineWidth is in pixels and ignores the modelview scale, so the zoom and match
			// shrink are applied by hand.
			GLES11.glLineWidth(mLineWidth * matchScale * zoom);

			// beginDrawTexture left the quad buffer bound. Unbinding makes glVertexPointer read
			// the client-side mVertexBuffer instead of an offset into a buffer object.
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
			GLES11.glVertexPointer(2, GLES11.GL_FIXED, 0, mVertexBuffer);

			SearchNode cur = node, child = node.parent;

			while (child != null) {
				SearchNode parent = child.parent;

				// Draw a segment only where the path turns or ends
				if (parent == null
						|| (parent.x != cur.x && parent.y != cur.y)) {
					getCellRect(child.x, child.y, mRect1);
					getCellRect(cur.x, cur.y, mRect2);

					int[] line = new int[4];
					// Vertices are GL_FIXED, so pixel coordinates are scaled by 65536. A center at
					// x = 100.5 becomes 6586368.
					line[0] = (int) (mRect1.centerX() * 65536.0f);
					line[1] = (int) (mRect1.centerY() * 65536.0f);
					line[2] = (int) (mRect2.centerX() * 65536.0f);
					line[3] = (int) (mRect2.centerY() * 65536.0f);

					// The buffer is rewound so GL reads the segment from the start.
					mVertexBuffer.put(line).position(0);

					GLES11.glDrawArrays(GLES11.GL_LINE_STRIP, 0, 2);

					cur = child;
				}

				child = parent;
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		calcLayout(width, height);

		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		// top = 0 and bottom = height make y grow downward, matching view and touch coordinates.
		GLES11.glOrthof(0, width, height, 0, 0, 1);
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// These are unit-square corners in 16.16 fixed point. drawTexture scales them to the
		// target rectangle. With GL_TRIANGLE_STRIP only the first 4 indices are drawn.
		final int[] quadVertex = { 0, 0, 65536, 0, 0, 65536, 65536, 65536 };
		final int[] rectVertex = { 0, 0, 0, 65536, 65536, 65536, 65536, 0 };
		final byte[] indexBuffer = { 0, 1, 2, 3, 0 };

		IntBuffer quadBuffer = ByteBuffer
				.allocateDirect(quadVertex.length * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		IntBuffer rectBuffer = ByteBuffer
				.allocateDirect(rectVertex.length * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		ByteBuffer index = ByteBuffer.allocateDirect(indexBuffer.length);

		// Memory buffer for the line vertices in fixed point
		mVertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();

		quadBuffer.put(quadVertex).position(0);
		rectBuffer.put(rectVertex).position(0);
		index.put(indexBuffer).position(0);

		mActiveTexture = 0;

		// Enable vertex array client state
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);

		GLES11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Generate buffer objects
		int[] objects = new int[3];
		GLES11.glGenBuffers(objects.length, objects, 0);
		mQuadVertexBuffer = objects[0];
		mRectVertexBuffer = objects[1];
		mIndexBuffer = objects[2];

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mQuadVertexBuffer);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, quadBuffer.capacity() * 4,
				quadBuffer, GLES11.GL_STATIC_DRAW);

		// The texture coordinate pointer is captured while the quad buffer is bound. Texture
		// coordinates therefore come from the same unit square as the quad vertices for every
		// later draw, even after the vertex pointer is rebound.
		GLES11.glTexCoordPointer(2, GLES11.GL_FIXED, 0, 0);

		// Initialize rectangle buffer
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mRectVertexBuffer);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, rectBuffer.capacity() * 4,
				rectBuffer, GLES11.GL_STATIC_DRAW);

		// Initialize index buffer
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer);
		GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, index.capacity(),
				index, GLES11.GL_STATIC_DRAW);

		mTile = loadTexture(mTileSource);
		mBackground = loadTexture(mBackgroundSource);

		for (int i = 0; i < Theme.ICON_COUNT; i++) {
			mIcons[i] = loadTexture(mIconsSource[i]);
		}

		// Reset reload flag
		mTileReload = mBackgroundReload = mIconsReload = false;
	}

	// Public state checking methods ------------------------------------------

	public boolean isEmpty() {
		return mModel.isEmpty();
	}

	public boolean hasPair() {
		return mModel.hasPair();
	}

	public synchronized void shuffleIconOrder() {
		Random rand = new Random();
		for (int i = 0; i < mIcons.length; i++) {
			// This swaps texture names, which changes the icon shown for each cell value.
			int idx = rand.nextInt(mIcons.length);
			int temp = mIcons[i];
			mIcons[i] = mIcons[idx];
			mIcons[idx] = temp;
		}
	}

	// Plan structure ---------------------------------------------------------

	private static class Plan implements Comparable<Plan> {
		boolean selected, hinted;
		int val;
		RectF rect = new RectF();

		public Plan() {
		}

		public int compareTo(Plan another) {
			// Hinted plans sort after all others, so they are drawn last and end up on top. Within
			// each group plans are ordered by value, so equal icons are drawn one after another
			// and drawTexture can skip rebinding the texture.
			return hinted == another.hinted ? val - another.val
					: hinted ? 1 : -1;
		}
	}

	// Interface declaration --------------------------------------------------

	/**
	 * Listener interface for the game events such as randomize, match and
	 * select.
	 * 
	 */
	public interface GameListener {
		/**
		 * This method is called right before a randomize operation started.
		 */
		void onRandomize();

		/**
		 * This method is called right before a match action is taken.
		 */
		void beforeMatch();

		/**
		 * This method is called right after a match operation is done (after
		 * the matched plan has been removed).
		 */
		void afterMatch();

		/**
		 * This method is called when a cell is selected or deselected.
		 */
		void onSelect();
	}

	/**
	 * Animated value is a class used to manage interpolation of a
	 * floating-point values. The class provides start method to set an animated
	 * value source value, target value, delay, time duration, and an interface
	 * to implement a linear, decelerate, accelerate, or custom interpolator.
	 * 
	 */
	private class AnimatedValue {

		private float mVal, mFrom, mTo;

		private long mStartTime, mDuration;

		private Interpolator mInterpolator;

		private Runnable mOnStart, mOnFinish;

		public AnimatedValue(float val, Interpolator interpolator) {
			mVal = val;
			mInterpolator = interpolator;
		}

		public float get() {
			return mVal;
		}

		public void set(float val) {
			mVal = val;
		}

		public void start(float from, float to, long delay, long duration,
				Runnable onStart, Runnable onFinish) {
			mVal = from;
			mFrom = from;
			mTo = to;
			mStartTime = SystemClock.uptimeMillis() + delay;
			mDuration = duration;

			mOnStart = onStart;
			mOnFinish = onFinish;

			// Dropping any pending update keeps a restarted animation from running two update
			// loops. The first tick comes one frame after the delayed start time.
			removeCallbacks(update);
			postDelayed(update, FRAME_DURATION + delay);
		}

		private final Runnable update = new Runnable() {

			public void run() {
				long elapsed = SystemClock.uptimeMillis() - mStartTime;

				if (mOnStart != null) {
					mOnStart.run();
					mOnStart = null;
				}

				// A zero duration goes straight to the target value and then runs onFinish.
				if (elapsed < mDuration) {
					synchronized (OnetView.this) {
						mVal = mInterpolator.getInterpolation((float) elapsed
								/ mDuration);
						// The interpolated fraction maps linearly between from and to. For
						// example, going from 1.0 to 0.0 over 200 ms with 50 ms elapsed under a
						// linear interpolator gives 0.75.
						mVal = mFrom + (mTo - mFrom) * mVal;

						postDelayed(update, FRAME_DURATION);
						requestRender();
					}
				} else {
					synchronized (OnetView.this) {
						mVal = mTo;
						requestRender();
					}

					if (mOnFinish != null) {
						mOnFinish.run();
					}
				}
			}
		};
	}
}
