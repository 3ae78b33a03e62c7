/*
 * Turns a touch on a list row into a drag. onTouchEvent starts the drag on a down, follows the
 * finger on each move and ends it on lift or cancel. startDrag snapshots the row into a bitmap
 * that dispatchDraw paints at the finger. stopDrag clears that state and passes the start and end
 * positions to the drop listener.
 */
package com.torrenix.panoptic.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged to a new position: a touch on a row picks it up, the row's
 * image follows the finger, and lifting drops it on the row below the finger.
 */
public class DragNDropListView extends ListView {

	private DragListener mDragListener;
	private DropListener mDropListener;

	private int mStartPosition = INVALID_POSITION;
	private View mDragView;
	private Bitmap mDragImage;
	private int mDragOffsetY;
	private int mDragY;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int position = pointToPosition(x, y);
				if (position == INVALID_POSITION) {
					break;
				}
				startDrag(position, y);
				// Consuming the down keeps the rest of the gesture coming here, and super never
				// sees it.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mDragView != null) {
					mDragY = y;
					if (mDragListener != null) {
						mDragListener.onDrag(x, y, this);
					}
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragView != null) {
					stopDrag(ev.getAction() == MotionEvent.ACTION_UP ? dropPosition(y) : INVALID_POSITION);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(int position, int y) {
		mStartPosition = position;
		// A child index is the adapter position minus the first visible position: position 12 with
		// 10 first visible is child 2.
		mDragView = getChildAt(position - getFirstVisiblePosition());
		if (mDragView.getWidth() > 0 && mDragView.getHeight() > 0) {
			// createBitmap rejects a zero width or height, so a row with no size gets no image.
			mDragImage = Bitmap.createBitmap(mDragView.getWidth(), mDragView.getHeight(), Bitmap.Config.ARGB_8888);
			mDragView.draw(new Canvas(mDragImage));
		}
		// Keeps the image where it was grabbed: row top 200 and a touch at 230 give 30, so a
		// finger at 400 draws the image at 370.
		mDragOffsetY = y - mDragView.getTop();
		mDragY = y;
		if (mDragListener != null) {
			mDragListener.onStartDrag(mDragView);
		}
		invalidate();
	}

	/**
	 * The row under y, the dragged row too, though it is hidden (pointToPosition skips it); above
	 * the first shown row gives that row, below the last shown the last.
	 */
	private int dropPosition(int y) {
		for (int i = 0; i < getChildCount(); i++) {
			// Children run top to bottom, so the first whose bottom is below y holds y: bottoms
			// 100, 200, 300, first visible 5 and y 150 give 6.
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getLastVisiblePosition();
	}

	private void stopDrag(int to) {
		View v = mDragView;
		// Cleared before the listeners run, so the floating image is gone on the next draw.
		mDragView = null;
		mDragImage = null;
		if (mDragListener != null) {
			mDragListener.onStopDrag(v);
		}
		if (to != INVALID_POSITION && mDropListener != null) {
			mDropListener.onDrop(mStartPosition, to);
			if (getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
		mStartPosition = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragImage != null) {
			// Drawn after the children so it lies on top; x stays 0, so the image moves only
			// vertically.
			canvas.drawBitmap(mDragImage, 0, mDragY - mDragOffsetY, null);
		}
	}
}
