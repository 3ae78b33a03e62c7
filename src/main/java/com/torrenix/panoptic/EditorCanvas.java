/*
 * Edits the widgets of one panel. A RelativeLayout holds one inflated view per widget of the panel
 * chosen by setPanelId, and a transparent EditableOverlay stacked above it takes every touch and
 * draws frames, grid and marks. One mState value drives both drawing and touch handling. A tap
 * opens a popup of widget actions, a one-second hold starts a multi-select action mode, and the
 * popup's move and resize buttons switch to dragging modes. Geometry and removal edits are written
 * to the panel manager as fractions of the panel size. Views are added, updated or removed in
 * onEvent when E.WidgetModified arrives.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

/**
 * Owns the editing state shared with the inner overlay: the current widget, the multi-selection,
 * the snap flag and the popup. It implements OnClickListener only to serve the popup's buttons.
 */
public class EditorCanvas extends FrameLayout implements View.OnClickListener {
    private static final String tag = "EditorCanvas";

    /**
     * The five states mState can hold. EditableOverlay.onDraw and onTouchEvent both switch on it,
     * so a new state needs a case in each.
     */
    private static final int NONE_STATE = -1;
    private static final int SELECTED_STATE = 0;
    private static final int MOVE_STATE = 1;
    private static final int RESIZE_STATE = 2;
    private static final int CONTEXT_STATE = 3;

    /**
     * Widgets picked in context mode in addition to the current one, which align uses as its
     * reference. Emptied by closeContextMode.
     */
    private List<String> mSelectedWidgetIds = new ArrayList<>();
    /**
     * Id of the widget being edited. enterNoneState sets it to null, and every state except
     * NONE_STATE reads the current widget without a null check.
     */
    private String mCurrentWidgetId;
    private String mPanelId;
    private Resources mResources;
    private float mDensity;
    private RelativeLayout mWidgetContainer;
    private EditableOverlay mOverlay;
    private int mState = NONE_STATE;
    /**
     * Called directly by the popup's remove and copy buttons and by the context-menu delete, so
     * setOnEditorEventListener must run before those can be used.
     */
    OnEditorEventListener mOnEditorEventListener;
    /**
     * A new popup is built on each openWidgetOptionsWindow call; onClick dismisses the latest one.
     */
    private PopupWindow mPopupWidgetActions;
    /**
     * When true, SELECTED_STATE draws the referenced drawable behind the current widget.
     * setCurrentToSelected sets it; a touch outside the widget clears it.
     */
    private boolean mHighlighted = false;
    /**
     * Starts from the "snapToGrid" preference (false when absent) and is changed afterwards only
     * through setSnap.
     */
    private boolean mSnap = false;
    /**
     * Non-null while the context action mode is shown. onDestroyActionMode sets it back to null.
     */
    ActionMode mActionMode;

    public EditorCanvas(Context context) {
        this(context, null);
    }

    public EditorCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditorCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mResources = context.getResources();
        // Used throughout to turn dp values from WidgetHelper (padding, limits, long-press slop)
        // into pixels.
        mDensity = mResources.getDisplayMetrics().density;
        mWidgetContainer = new RelativeLayout(context);
        mOverlay = new EditableOverlay(context);

        // Both children share one params object, so each fills the whole canvas and widget rects
        // and touch points use the same coordinates.
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mWidgetContainer, params);
        // Added last, so it sits above the widget views, draws over them and receives touches
        // first.
        addView(mOverlay, params);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mSnap = prefs.getBoolean("snapToGrid", false);
    }

    // Registered on the default EventBus while attached, so onEvent receives E.WidgetModified posts
    // and a discarded canvas is not kept.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass call, mirroring registration after it on attach.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Clears all widget views first, so calling it again replaces the panel rather than adding to
     * it.
     */
    public void setPanelId(String panelId) {
        mWidgetContainer.removeAllViews();
        // Must be assigned before the loop, because getWidgets reads mPanelId.
        mPanelId = panelId;
        for (WidgetConfig w : getWidgets()) {
            // Later code finds these views with findViewWithTag using the widget id.
            View v = WidgetHelper.from(w).inflate(getContext(), false);
            mWidgetContainer.addView(v);
        }
    }

    public void setOnEditorEventListener(OnEditorEventListener l) {
        mOnEditorEventListener = l;
    }

    /**
     * The grid is drawn only in MOVE_STATE and RESIZE_STATE, so other states need no redraw.
     */
    public void setSnap(boolean enabled) {
        mSnap = enabled;
        // update overlay if needed
        if (mState == MOVE_STATE || mState == RESIZE_STATE)
            mOverlay.invalidate();
    }

    /**
     * Linear search by id through the panel's widget list, returning -1 when no widget matches,
     * including when mCurrentWidgetId is null.
     */
    private int getCurrentWidgetPosition() {
        for (int i = 0; i < getWidgets().size(); i++) {
            if (getWidgets().get(i).id.equals(mCurrentWidgetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places the actions popup next to widget rect r, given in canvas coordinates, with an arrow
     * pointing at the widget's centre.
     */
    private void openWidgetOptionsWindow(Rect r) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.l_quick_action_widget_options, null, false);
        ((ImageButton) contentView.findViewById(R.id.btn_move)).setOnClickListener(this);
        ((ImageButton) contentView.findViewById(R.id.btn_resize)).setOnClickListener(this);
        ((ImageButton) contentView.findViewById(R.id.btn_settings)).setOnClickListener(this);
        ((ImageButton) contentView.findViewById(R.id.btn_remove)).setOnClickListener(this);
        ((ImageButton) contentView.findViewById(R.id.btn_copy)).setOnClickListener(this);

        // Built focusable with zero size; the real size is set once the content has been measured
        // below.
        mPopupWidgetActions = new PopupWindow(contentView, 0, 0, true);
        // onClick dismisses the popup after the button's action runs, so move and resize have
        // already changed mState here and are kept. Every other dismissal, including a tap
        // outside, returns to NONE_STATE.
        mPopupWidgetActions.setOnDismissListener(() -> {
            if (mState != MOVE_STATE && mState != RESIZE_STATE) {
                mState = NONE_STATE;
            }
        });

        contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        final int w = contentView.getMeasuredWidth();
        final int h = contentView.getMeasuredHeight();
        mPopupWidgetActions.setWidth(w);
        mPopupWidgetActions.setHeight(h);
        // An empty background together with setOutsideTouchable lets a tap outside the popup
        // dismiss it.
        mPopupWidgetActions.setBackgroundDrawable(new BitmapDrawable());
        mPopupWidgetActions.setOutsideTouchable(true);
        Rect windowRect = new Rect(0, 0, getWidth(), getHeight());
        int arrowPos;
        int posX;

        // If the popup would run past the right edge, it is placed to the left of the widget and
        // clamped at 0. Otherwise it is centred on a widget wider than itself, or aligned to the
        // widget's left edge. Example: r spans x 100..200 and w is 300, so posX is 100 and
        // arrowPos is 150 - 100 = 50.
        if ((r.left + w) > getWidth()) {
            posX = r.left - w - r.width();
            if (posX < 0) {
                posX = 0;
            }
            arrowPos = r.centerX() - posX;
        } else {
            // Example: r spans x 100..500 and w is 300, so posX = 300 - 150 = 150 and arrowPos is
            // 150, the popup's middle.
            if (r.width() > w) {
                posX = r.centerX() - w / 2;
            } else
                posX = r.left;
            arrowPos = r.centerX() - posX;
        }

        final int posY;
        final boolean onTop;
        int[] location = new int[2];
        getLocationOnScreen(location);
        final ImageView arrow = ((ImageView) contentView.findViewById(R.id.arrow_down));
        // location[1] is the canvas's screen y, and showAtLocation takes screen coordinates, so it
        // is added to the canvas-relative rect values. The popup goes above the widget with a down
        // arrow when there is room for half its height above r.top, and below with an up arrow
        // otherwise. windowRect.top is 0 here.
        if ((r.top - h/2 - location[1]) > 0) {
            posY = (r.top - h) + location[1] + windowRect.top + arrow.getMeasuredHeight();
            onTop = true;
        } else {
            posY = r.bottom + location[1] + windowRect.top;
            onTop = false;
        }

        // arrowPos is the x offset inside the popup where the arrow is centred.
        showArrow(contentView, onTop ? R.id.arrow_down : R.id.arrow_up, arrowPos);
        mPopupWidgetActions.showAtLocation(EditorCanvas.this, Gravity.NO_GRAVITY, posX, posY);
    }

    /**
     * Shows one arrow and hides the other, then sets the visible arrow's left margin so it is
     * centred on pos. The width is taken from the up arrow for both.
     */
    private void showArrow(View contentView, int whichArrow, int pos) {
        final ImageView arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        final ImageView arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
        final View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;
        showArrow.setVisibility(View.VISIBLE);
        hideArrow.setVisibility(View.GONE);
        int arrowWidth = arrowUp.getMeasuredWidth();
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        param.leftMargin = pos - arrowWidth / 2;
    }

    @Override
    public void onClick(View v) {

        // Every branch falls through to the dismiss below. Move and resize set mState first, so
        // the dismiss listener does not reset them.
        switch (v.getId()) {
            case R.id.btn_move:
                enterMoveState();
                break;
            case R.id.btn_resize:
                enterResizeState();
                break;
            case R.id.btn_settings:
                // The settings editor is opened elsewhere: this posts the panel and widget ids on
                // the bus.
                EventBus.getDefault().post(new E.OpenWidgetEditor(mPanelId, mCurrentWidgetId));
                break;
            case R.id.btn_remove:
                mOnEditorEventListener.onRemove(false);
                break;
            // The listener is told first, then the panel manager copies the current widget. Any
            // new view appears only through onEvent.
            case R.id.btn_copy:
                mOnEditorEventListener.onCopy();
                App.getPanelManager().copyWidget(mCurrentWidgetId);
                break;
        }

        mPopupWidgetActions.dismiss();
    }

    /**
     * Changes only the stored panel; this method adds or removes no views itself.
     */
    public void removeWidget() {
        App.getPanelManager().get(mPanelId).remove(mCurrentWidgetId);
    }

    /**
     * Removes the current widget and every selected one. It needs an active action mode, because
     * it finishes mActionMode; finishing leads to onDestroyActionMode, which clears the selection
     * as well.
     */
    public void removeWidgets() {
        removeWidget();

        for (String id : mSelectedWidgetIds) {
            App.getPanelManager().get(mPanelId).remove(id);
        }

        mActionMode.finish();
        closeContextMode();
    }

    /**
     * Highlights a widget chosen from outside without opening the popup, for example one picked
     * from a list.
     */
    public void setCurrentToSelected(String widgetId) {
        mState = SELECTED_STATE;
        mHighlighted = true;
        mCurrentWidgetId = widgetId;
        mOverlay.invalidate();
    }

    private void openContextMode() {
        // The context must be an Activity, because the action mode is started on it.
        mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
    }

    /**
     * Empties the selection and drops to NONE_STATE, which also makes every widget view visible
     * again.
     */
    final void closeContextMode() {
        mSelectedWidgetIds.clear();
        enterNoneState();
    }

    /**
     * Drives the multi-select action bar. Each align item passes a rule to align, and delete asks
     * the listener to remove several widgets.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(tag, "onCreateActionMode()");
            mode.getMenuInflater().inflate(R.menu.edit_mode_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(tag, "onPrepareActionMode()");
            // Returns false because the menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.om_align_top:
                    // Moves r's top to the base's top when r still fits below it. Example:
                    // base.top 100, r height 300 and canvas height 1000 give 400 <= 1000, so r
                    // goes to (r.left, 100).
                    align((base, r) -> {
                        if (base.top + r.height() <= getHeight()) {
                            return new Point(r.left, base.top);
                        }
                        return null;
                    });

                    break;
                case R.id.om_align_bottom:
                    align((base, r) -> {
                        // Example: base.bottom 600 and r height 200 give a new top of 400; null
                        // only if that top would be negative.
                        if (base.bottom - r.height() >= 0) {
                            return new Point(r.left, base.bottom - r.height());
                        }

                        return null;
                    });
                    break;
                case R.id.om_align_left:
                    align((base, r) -> {
                        if (base.left + r.width() <= getWidth()) {
                            return new Point(base.left, r.top);
                        }
                        return null;
                    });
                    break;
                case R.id.om_align_right:
                    align((base, r) -> {
                        if (base.right - r.width() >= 0) {
                            return new Point(base.right - r.width(), r.top);
                        }
                        return null;
                    });
                    break;
                case R.id.om_align_center_vertical:
                    // Centres r on the base's vertical centre. Example: centerY 500 and height 200
                    // give a new top of 400, accepted because 400 >= 0 and 600 <= canvas height.
                    align((base, r) -> {
                        if (base.centerY() - r.height()/2 >= 0
                                && base.centerY() + r.height()/2 <= getHeight()) {
                            return new Point(r.left, base.centerY() - r.height() / 2);
                        }

                        return null;
                    });
                    break;
                case R.id.om_align_center_horizontal:
                    align((base, r) -> {
                        if (base.centerX() - r.width()/2 >= 0
                                && base.centerX() + r.width()/2 <= getWidth()) {
                            return new Point(base.centerX() - r.width() / 2, r.top);
                        }
                        return null;
                    });
                    break;
                case R.id.om_delete:
                    mOnEditorEventListener.onRemove(true);
                    break;
            }

            // Every item counts as handled, and the mode stays open after an align so more
            // alignments can follow.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(tag, "onDestroyActionMode()");
            mActionMode = null;
            closeContextMode();
        }
    };

    /**
     * Shows nothing for 0, the singular string for exactly 1 and the plural string above 1, with
     * the count prefixed, for example "3 " followed by the plural text.
     */
    private void notifyInvalidAction(int invalidCnt) {
        if (invalidCnt > 1) {
            Toast.makeText(getContext(), invalidCnt + " " +
                            mResources.getString(R.string.invalid_widgets_align_notification),
                    Toast.LENGTH_LONG).show();
        } else if (invalidCnt > 0) {
            Toast.makeText(getContext(), invalidCnt + " " +
                            mResources.getString(R.string.invalid_widget_align_notification),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the base and target rects with their horizontal padding already removed. Returns
     * the new top-left for the target's content rect, or null to leave that widget unchanged and
     * count it as failed.
     */
    public interface Aligner {
        Point performAlign(Rect base, Rect r);
    }

    /**
     * Aligns every selected widget against the current one, comparing content edges rather than
     * padded view edges. Example: at density 2 a padding of 4 dp is 8 px. A widget at x 100..300
     * has content 108..292; moving the content left to 58 and widening back by 8 gives 50..250,
     * stored as left 0.05 on a 1000 px panel.
     */
    public void align(Aligner aligner) {
        int invalidCnt = 0;
        WidgetHelper helper = WidgetHelper.from(getCurrentWidget());
        int padding = (int) (helper.getPadding() * mDensity);
        Rect base = helper.getRect();
        base.inset(padding, 0);
        // The current widget itself is not moved; only ids in the selection are.
        for (String id : mSelectedWidgetIds) {
            helper = WidgetHelper.from(getWidget(id));
            final Rect r = helper.getRect();
            // Aligned by its content edges too, so the widening below restores its width.
            r.inset((int) (helper.getPadding() * mDensity), 0);
            Point offset = aligner.performAlign(base, r);
            if (offset != null) {
                r.offsetTo(offset.x, offset.y);
                r.inset((int) (-helper.getPadding() * mDensity), 0);
                mOverlay.invalidate();
                // Stored positions are fractions of the panel size from the panel manager, not of
                // this view's size.
                int w = App.getPanelManager().getPanelWidth();
                int h = App.getPanelManager().getPanelHeight();
                WidgetConfig wc = getWidget(id).edit()
                        .left((float) r.left / w)
                        .top((float) r.top / h)
                        .bottom((float) r.bottom / h)
                        .right((float) r.right / w)
                        .end();
                App.getPanelManager().get(mPanelId).save(wc);
            } else {
                invalidCnt++;
            }
        }

        notifyInvalidAction(invalidCnt);
    }

    /**
     * Undoes any hiding done by showOverlay by making every widget view visible, and forgets the
     * current widget.
     */
    private void enterNoneState() {
        Log.d(tag, "enterNoneState()");
        mCurrentWidgetId = null;
        mState = NONE_STATE;
        int cnt = mWidgetContainer.getChildCount();
        for (int i = 0; i < cnt; i++) {
            mWidgetContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }
        mOverlay.invalidate();
    }

    private void enterSelectedState() {
        Log.d(tag, "enterSelectedState()");

        mState = SELECTED_STATE;
        mOverlay.invalidate();

        // The popup is anchored to the current widget's rect, so mCurrentWidgetId must already be
        // set.
        openWidgetOptionsWindow(WidgetHelper.from(getCurrentWidget()).getRect());
    }

    private void enterMoveState() {
        Log.d(tag, "enterMoveState()");
        mState = MOVE_STATE;
        // All views are shown first, then showOverlay hides only the current one, so the overlay's
        // drawn copy is the only image of that widget while it is dragged.
        int cnt = mWidgetContainer.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = mWidgetContainer.getChildAt(i);
            v.setVisibility(View.VISIBLE);
        }
        showOverlay();
        mOverlay.invalidate();
    }

    private void enterResizeState() {
        mState = RESIZE_STATE;
        int cnt = mWidgetContainer.getChildCount();
        for (int i = 0; i < cnt; i++) {
            mWidgetContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }
        showOverlay();
        mOverlay.invalidate();
    }

    private void enterContextState() {
        Log.d(tag, "enterContextState()");
        mState = CONTEXT_STATE;
        // The selection is drawn by onDraw's CONTEXT_STATE case, next to the started action mode.
        openContextMode();
        mOverlay.invalidate();
    }

    /**
     * Hides the current widget's real view so only the overlay copy shows. A view tagged with
     * mCurrentWidgetId must exist.
     */
    private void showOverlay() {
        mWidgetContainer.findViewWithTag(mCurrentWidgetId).setVisibility(
                INVISIBLE);
    }

    /**
     * Shows the current widget's real view again; same precondition as showOverlay.
     */
    private void hideOverlay() {
        mWidgetContainer.findViewWithTag(mCurrentWidgetId).setVisibility(View.VISIBLE);
    }

    private List<WidgetConfig> getWidgets() {
        // Read from the panel manager on every call, so drawing and hit tests always use the
        // stored data.
        return App.getPanelManager().get(mPanelId).getWidgets();
    }

    private WidgetConfig getCurrentWidget() {
        return App.getPanelManager().get(mPanelId).get(mCurrentWidgetId);
    }

    private WidgetConfig getWidget(String id) {
        return App.getPanelManager().get(mPanelId).get(id);
    }

    /**
     * Handles three cases. A widget with no view yet is inflated, made current and put straight
     * into move mode. A widget that already has a view gets that view updated. A null widget means
     * removal: its view goes and the editor resets to NONE_STATE.
     */
    public void onEvent(E.WidgetModified e) {
        // Events for other panels are ignored.
        if (!e.panelId.equals(mPanelId)) {
            return;
        }

        if (e.widget != null) {
            View v = mWidgetContainer.findViewWithTag(e.widget.id);
            if (v == null) {
                // The new view is looked up by e.widget.id but made current by e.widgetId.
                mCurrentWidgetId = e.widgetId;
                v = WidgetHelper.from(e.widget).inflate(getContext(), false);
                mWidgetContainer.addView(v);
                // enterMoveState below calls showOverlay, which hides this view again, so only the
                // overlay copy shows while it is placed.
                hideOverlay();

                enterMoveState();
            } else {
                // update existing view
                WidgetHelper.from(e.widget).update(v);
                mOverlay.invalidate();
            }
        } else {
            View v = mWidgetContainer.findViewWithTag(e.widgetId);
            if (v != null) {
                mWidgetContainer.removeView(v);
            }
            enterNoneState();
            invalidate();
        }
    }

    /**
     * Transparent layer over the widget views that draws the editing decorations for mState and
     * turns every touch into selection, dragging or resizing.
     */
    private class EditableOverlay extends View {
        // Move
        private PointF mStartTouchPoint;
        /**
         * The widget rect at ACTION_DOWN. Each move event applies the total delta from the down
         * point to this rect, so deltas do not accumulate rounding.
         */
        private Rect mBackupRect;
        // resize
        private Rect mMultiplyingRect;
        /**
         * Set by mLongPressRunnable once a press has lasted 1000 ms without moving too far; the
         * next ACTION_UP reads it and resets it.
         */
        private boolean mOnLongClick = false;
        /**
         * Created on the thread that builds the view, so the long-press runnable runs on that
         * thread.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                mOnLongClick = true;
                mVibrator.vibrate(50);
            }
        };

        private Paint mGridPaint;
        private Paint mMarkTextPaint;
        private int mCellSize;
        private float mLongClickMoveThreshold;
        private Vibrator mVibrator;

        public EditableOverlay(Context context) {
            this(context, null);
        }

        public EditableOverlay(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public EditableOverlay(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Example: at density 2 a finger may drift 20 px before a pending long press is
            // cancelled.
            mLongClickMoveThreshold = 10 * mDensity;
            setBackgroundColor(Color.TRANSPARENT);

            mGridPaint = new Paint();
            mGridPaint.setColor(Color.LTGRAY);
            mGridPaint.setStrokeWidth(1);

            mMarkTextPaint = new Paint();
            mMarkTextPaint.setTextAlign(Paint.Align.CENTER);
            mMarkTextPaint.setTextSize(10);
            mMarkTextPaint.setColor(Color.WHITE);
            mMarkTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // Grid step in pixels: density 2.0 gives 40, 1.5 gives 20 (not above 1.5) and 1.0
            // gives 10.
            if (mDensity > 1.5) {
                mCellSize = 40;
            } else if (mDensity > 1.0) {
                mCellSize = 20;
            } else {
                mCellSize = 10;
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            // Stays null when there is no current widget. Only NONE_STATE works without it; the
            // other cases use helper directly.
            WidgetHelper helper = null;
            if (getCurrentWidget() != null) {
                helper = WidgetHelper.from(getCurrentWidget());
            }

            switch (mState) {
                case SELECTED_STATE:
                    // SELECTED_STATE has no break, so after the highlight it also draws the marks
                    // of NONE_STATE.
                    if (mHighlighted) {
                        Rect insetRect = helper.getRect();
                        int insetValue = helper.getMoveRectInset();
                        insetRect.inset(insetValue, insetValue);
                        Drawable background = helper.getReferencedDrawable(mResources);
                        background.setBounds(insetRect);
                        background.draw(c);
                    }
                case NONE_STATE:
                    for(WidgetConfig w : getWidgets()) {
                        // Widgets with a model get a mark: the function mark when the driver
                        // registry knows the driver, model and args, otherwise the "?" broken
                        // mark.
                        if (w.model != null) {
                            if (App.getDriverRegistry().has(w.model.driverId,
                                    w.model.modelId, w.model.args)) {
                                drawFunctionMark(WidgetHelper.from(w).getFunctionMarkRect(mDensity), c);
                            } else {
                                drawBrokenMark(WidgetHelper.from(w).getFunctionMarkRect(mDensity), c);
                            }
                        }
                    }
                    break;
                case MOVE_STATE: {
                    if (mSnap) {
                        drawGrid(c);
                    }

                    // The widget drawable is drawn first with its right edge pulled in by the left
                    // padding, then the move frame over it.
                    Drawable d = helper.getDrawable(mResources);
                    Rect insetRect = helper.getRect();
                    insetRect.right -= (int) (helper.getLeftPadding() * mDensity);
                    d.setBounds(insetRect);
                    d.draw(c);
                    insetRect = helper.getRect();
                    int insetValue = helper.getMoveRectInset();
                    insetRect.inset(insetValue, insetValue);
                    Drawable background = helper.getMoveDrawable(mResources);
                    background.setBounds(insetRect);
                    background.draw(c);
                    break;
                }
                case RESIZE_STATE: {
                    if (mSnap) {
                        drawGrid(c);
                    }

                    Drawable d = helper.getDrawable(mResources);
                    // Draw resized widget outline
                    Rect insetRect = helper.getRect();
                    // Here the resize frame is drawn first and the widget drawable over it, the
                    // reverse of the move case.
                    int insetValue = helper.getResizeRectInset();
                    insetRect.inset(insetValue, insetValue);
                    Drawable background = helper.getResizeDrawable(mResources);
                    background.setBounds(insetRect);
                    background.draw(c);
                    insetRect = helper.getRect();
                    insetRect.right -= (int) (helper.getLeftPadding() * mDensity);
                    d.setBounds(insetRect);
                    d.draw(c);
                    break;
                }
                case CONTEXT_STATE: {
                    // The current widget, which align uses as the reference, gets the referenced
                    // drawable; each selected widget gets the multi-selected drawable.
                    Rect insetRect = helper.getRect();
                    int insetValue = helper.getMoveRectInset();
                    insetRect.inset(insetValue, insetValue);
                    Drawable background = helper.getReferencedDrawable(mResources);
                    background.setBounds(insetRect);
                    background.draw(c);

                    for (String id : mSelectedWidgetIds) {
                        helper = WidgetHelper.from(getWidget(id));
                        insetRect = helper.getRect();
                        insetValue = helper.getMoveRectInset();
                        insetRect.inset(insetValue, insetValue);
                        background = helper.getMultiSelectedDrawable(mResources);
                        background.setBounds(insetRect);
                        background.draw(c);
                    }

                    break;
                }
            }
        }

        private void drawFunctionMark(Rect r, Canvas c) {
            Paint rectPaint = new Paint();
            rectPaint.setColor(0xffb23300);
            c.drawRect(r, rectPaint);

            String mark = getContext().getString(R.string.assigned_function_mark);
            Rect textRect = new Rect();
            mMarkTextPaint.getTextBounds(mark, 0, 1, textRect);
            // Uses the first character's bounds: the baseline goes half the glyph height below the
            // centre, so the glyph sits roughly centred in the box.
            c.drawText(mark, r.centerX(), r.centerY() + textRect.height() / 2, mMarkTextPaint);
        }

        private void drawBrokenMark(Rect r, Canvas c) {
            Paint rectPaint = new Paint();
            rectPaint.setColor(0xffb23300);
            c.drawRect(r, rectPaint);

            Rect textRect = new Rect();
            mMarkTextPaint.getTextBounds("?", 0, 1, textRect);
            c.drawText("?", r.centerX(), r.centerY() + textRect.height() / 2, mMarkTextPaint);
        }

        /**
         * Draws a grid inside a margin equal to the current widget's padding, plus closing lines
         * on the right and bottom. Example: width 1000, padding 8 and cell 40 give stopX 984 and
         * 24 cells. Vertical lines fall at 8, 48 … 968, and the closing line at 992.
         */
        private void drawGrid(Canvas c) {
            WidgetHelper helper = WidgetHelper.from(getCurrentWidget());
            int padding = (int) (helper.getPadding() * mDensity);
            int stopX = getWidth() - (padding * 2);
            int stopY = getHeight() - (padding * 2);
            int xCells = stopX / mCellSize;
            int yCells = stopY / mCellSize;
            int i;
            for (i = 0; i <= xCells; i++) {
                c.drawLine(padding + i * mCellSize, padding, padding + i * mCellSize, padding + stopY, mGridPaint);
            }
            c.drawLine(getWidth() - padding, padding, getWidth() -padding, getHeight() - padding, mGridPaint);
            for (i = 0; i <= yCells; i++) {
                c.drawLine(padding, padding + i * mCellSize, padding + stopX, padding + i * mCellSize, mGridPaint);
            }
            c.drawLine(padding, getHeight() - padding, getWidth() - padding, getHeight() - padding, mGridPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Always returns true at the end, so the overlay consumes every event and the widget
            // views below never get touches.
            PointF p = new PointF(event.getX(), event.getY());

            switch (mState) {
                case NONE_STATE:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The first widget in list order that contains the touch becomes
                            // current. Touching empty space leaves mCurrentWidgetId null, also
                            // after a popup closed by a touch outside it, and the next ACTION_UP
                            // does nothing.
                            mCurrentWidgetId = null;
                            for (WidgetConfig w : getWidgets()) {
                                Rect r = WidgetHelper.from(w).getRect();
                                if (r.contains((int) p.x, (int) p.y)) {
                                    mCurrentWidgetId = w.id;
                                    mStartTouchPoint = p;
                                    mHandler.postDelayed(mLongPressRunnable, 1000);
                                    break;
                                }
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            // Nothing was hit on the down, so a tap on empty space only clears the
                            // current widget.
                            if (mCurrentWidgetId == null)
                                break;

                            // A press held for the full second opens context mode; a shorter one
                            // opens the actions popup.
                            if(mOnLongClick) {
                                enterContextState();
                                mOnLongClick = false;
                            } else {
                                enterSelectedState();
                            }

                            // Removing the pending runnable stops a short tap from setting
                            // mOnLongClick afterwards.
                            mHandler.removeCallbacks(mLongPressRunnable);
                            mStartTouchPoint = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(mCurrentWidgetId != null && mStartTouchPoint != null) {
                                // Moving more than the threshold on either axis cancels the
                                // pending long press.
                                if (Math.abs(mStartTouchPoint.x - p.x) > mLongClickMoveThreshold ||
                                        Math.abs(mStartTouchPoint.y - p.y) > mLongClickMoveThreshold) {
                                    mHandler.removeCallbacks(mLongPressRunnable);
                                }
                            }
                            break;
                    }
                    break;
                case SELECTED_STATE:
                    // A down inside the current widget does nothing; a down outside clears the
                    // highlight and leaves selection.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Rect r = WidgetHelper.from(getCurrentWidget()).getRect();
                        if (!r.contains((int) p.x, (int) p.y)) {
                            mHighlighted = false;
                            enterNoneState();
                            break;
                        }
                    }
                    break;
                case MOVE_STATE:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Only touches inside the move frame (the rect inset by the move
                            // inset) start a drag. Anything else ends move mode: it shows the real
                            // view and returns early, since enterNoneState already requested a
                            // redraw.
                            Rect insetRect = WidgetHelper.from(getCurrentWidget()).getRect();
                            int insetValue = WidgetHelper.from(getCurrentWidget()).getMoveRectInset();
                            insetRect.inset(insetValue, insetValue);
                            if (!insetRect.contains((int) p.x, (int) p.y)) {
                                hideOverlay();
                                enterNoneState();
                                return true;
                            }

                            mBackupRect = WidgetHelper.from(getCurrentWidget()).getRect();
                            mStartTouchPoint = p;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mBackupRect = null;
                            mStartTouchPoint = null;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // The total offset since the down point is applied to mBackupRect, so
                            // the widget keeps its offset from the finger.
                            int dx = (int) (p.x - mStartTouchPoint.x);
                            int dy = (int) (p.y - mStartTouchPoint.y);
                            Rect r = WidgetHelper.from(getCurrentWidget()).getRect();
                            r.offsetTo(mBackupRect.left + dx, mBackupRect.top + dy);
                            // adjustment if out of border
                            if (r.left <= 0 || r.top <= 0 || r.right >= getWidth() || r.bottom >= getHeight()) {
                                // left-top
                                if (r.left < 0 && r.top < 0) {
                                    r.offsetTo(0, 0);
                                    // right-top
                                } else if (r.left > getWidth() - r.width()
                                        && r.top < 0) {
                                    r.offsetTo(getWidth() - r.width(), 0);
                                    // right-bottom
                                } else if (r.left > getWidth() - r.width()
                                        && r.top > getHeight() - r.height()) {
                                    r.offsetTo(getWidth() - r.width(),
                                            getHeight() - r.height());
                                    // left-bottom
                                } else if (r.left < 0
                                        && r.top > getHeight() - r.height()) {
                                    r.offsetTo(0, getHeight() - r.height());
                                    // left
                                } else if (r.left < 0) {
                                    r.offsetTo(0, r.top);
                                    // top
                                } else if (r.top < 0) {
                                    r.offsetTo(r.left, 0);
                                    // right
                                } else if (r.right > getWidth()) {
                                    r.offsetTo(getWidth() - r.width(), r.top);
                                    // bottom
                                } else if (r.bottom > getHeight()) {
                                    r.offsetTo(r.left, getHeight() - r.height());
                                }
                            }

                            // Only the top-left corner snaps and the size is kept. Integer
                            // division floors positive values: left 57 with cell 40 becomes 40.
                            if(mSnap) {
                                int newLeft = (r.left / mCellSize) * mCellSize;
                                int newTop = (r.top / mCellSize) * mCellSize;
                                Log.d(tag, "snap to l=" + newLeft + " t=" + newTop);
                                r.offsetTo(newLeft, newTop);
                            }

                            // Saved on every move event as fractions of the panel size. Example:
                            // left 400 on a 1000 px wide panel is stored as 0.4.
                            int w = App.getPanelManager().getPanelWidth();
                            int h = App.getPanelManager().getPanelHeight();
                            WidgetConfig wc = getCurrentWidget().edit()
                                    .left((float) r.left / w)
                                    .top((float) r.top / h)
                                    .bottom((float) r.bottom / h)
                                    .right((float) r.right / w)
                                    .end();
                            App.getPanelManager().get(mPanelId).save(wc);
                        }
                    }

                    // Redraws after every event in this state, except the early return above.
                    invalidate();
                    break;
                case RESIZE_STATE:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Rect resizeRect = WidgetHelper.from(getCurrentWidget()).getRect();
                            int resizeInsetValue = WidgetHelper.from(getCurrentWidget()).getResizeRectInset();
                            // The hit area is the resize frame grown by 40 px minus the resize
                            // inset on each side. Example: an inset of 10 grows it by 30 px, so a
                            // touch a little outside the widget still grabs an edge.
                            resizeRect.inset(resizeInsetValue - 20 * 2, resizeInsetValue - 20 * 2);

                            if (!resizeRect.contains((int) p.x, (int) p.y)) {
                                hideOverlay();
                                enterNoneState();
                                return true;
                            }

                            mBackupRect = WidgetHelper.from(getCurrentWidget()).getRect();
                            mStartTouchPoint = p;

                            Rect r = new Rect(mBackupRect);

                            // Distances are measured to the enlarged hit rect. Example: hit rect x
                            // 100..500 and y 100..300 with a touch at (110, 200) give left 10, top
                            // 100, right 390 and bottom 100, so the left edge is chosen.
                            float toLeft = Math.abs(p.x - resizeRect.left);
                            float toTop = Math.abs(p.y - resizeRect.top);
                            float toRight = Math.abs(resizeRect.right - p.x);
                            float toBottom = Math.abs(resizeRect.bottom - p.y);

                            // pick the edge nearest to the touch point
                            if (toLeft < toTop && toLeft < toRight && toLeft < toBottom) {
                                mMultiplyingRect = new Rect(1, 0, 0, 0);
                            } else if (toTop < toLeft && toTop < toRight && toTop < toBottom) {
                                mMultiplyingRect = new Rect(0, 1, 0, 0);
                            } else if (toRight < toLeft && toRight < toTop && toRight < toBottom) {
                                mMultiplyingRect = new Rect(0, 0, 1, 0);
                            } else {
                                mMultiplyingRect = new Rect(0, 0, 0, 1);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mBackupRect = null;
                            mStartTouchPoint = null;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            int dx = (int) (p.x - mStartTouchPoint.x);
                            int dy = (int) (p.y - mStartTouchPoint.y);
                            Log.d(tag, "dx=" + dx + " dy=" + dy);
                            Log.d(tag, "backup rect: w=" + mBackupRect.width() + " h=" + mBackupRect.height());
                            Log.d(tag, "multiplying rect: l=" + mMultiplyingRect.left + " t=" + mMultiplyingRect.top +
                                    " r=" + mMultiplyingRect.right + " b=" + mMultiplyingRect.bottom);
                            Rect r = new Rect();
                            // The multipliers leave every edge at its backup position except the
                            // chosen one. Example: left chosen and dx -30 move left from 100 to
                            // 70, and dy is ignored.
                            r.left = mBackupRect.left + mMultiplyingRect.left * dx;
                            r.right = mBackupRect.right + mMultiplyingRect.right * dx;
                            r.top = mBackupRect.top + mMultiplyingRect.top * dy;
                            r.bottom = mBackupRect.bottom + mMultiplyingRect.bottom * dy;

                            WidgetHelper helper = WidgetHelper.from(getCurrentWidget());

                            // Only the moving edge snaps. Right and bottom are floored to the grid
                            // and then extended by twice the padding: right 517, cell 40 and
                            // padding 8 px give 480 + 16 = 496.
                            if(mSnap) {
                                if(mMultiplyingRect.left == 1) {
                                    r.left = (r.left / mCellSize) * mCellSize;
                                } else if(mMultiplyingRect.top == 1) {
                                    r.top = (r.top / mCellSize) * mCellSize;
                                } else if(mMultiplyingRect.right == 1) {
                                    r.right = (r.right / mCellSize) * mCellSize + (int) (helper.getPadding() * mDensity)*2;
                                } else if(mMultiplyingRect.bottom == 1) {
                                    r.bottom = (r.bottom / mCellSize) * mCellSize + (int) (helper.getPadding() * mDensity)*2;
                                }
                            }

                            Log.d(tag, "rect w=" + r.width() + " h=" + r.height());
                            // Limits come from WidgetHelper in dp and are scaled and rounded. A
                            // rect outside them is dropped and the method returns before
                            // invalidate, so the widget stays at its last saved size.
                            if (r.width() < Math.round(helper.getMinWidth() * mDensity)
                                    || r.height() < Math.round(helper.getMinHeight() * mDensity)
                                    || r.width() > Math.round(helper.getMaxWidth() * mDensity)
                                    || r.height() > Math.round(helper.getMaxHeight() * mDensity)) {
                                Log.d(tag, "does not meet limitations");
                                Log.d(tag, "max w=" + Math.round(helper.getMaxWidth() * mDensity) +
                                        " h=" + Math.round(helper.getMaxHeight() * mDensity));
                                Log.d(tag, "min w=" + Math.round(helper.getMinWidth() * mDensity) +
                                        " h=" + Math.round(helper.getMinHeight() * mDensity));
                                // Ignore
                                return true;
                            } else if (r.left <= 0 || r.top <= 0 || r.right >= getWidth() || r.bottom >= getHeight()) {
                                // Ignore
                            } else {
                                int w = App.getPanelManager().getPanelWidth();
                                int h = App.getPanelManager().getPanelHeight();
                                Log.d(tag, "save newly resized rect");
                                App.getPanelManager().get(mPanelId).save(getCurrentWidget().edit()
                                        .left((float) r.left / w)
                                        .top((float) r.top / h)
                                        .bottom((float) r.bottom / h)
                                        .right((float) r.right / w)
                                        .end());
                            }
                        }
                    }
                    invalidate();
                    break;
                case CONTEXT_STATE:
                    switch (event.getAction()) {
                        // Only widgets other than the current one start a long-press timer here;
                        // mCurrentWidgetId is set whenever this state is active.
                        case MotionEvent.ACTION_DOWN: {
                            for(WidgetConfig w : getWidgets()) {
                                if(!mCurrentWidgetId.equals(w.id)) {
                                    Rect r = WidgetHelper.from(w).getRect();
                                    if (r.contains((int) p.x, (int) p.y)) {
                                        mStartTouchPoint = p;
                                        mHandler.postDelayed(mLongPressRunnable, 1000);
                                        break;
                                    }
                                }
                            }

                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // A long press on another widget makes it the new reference: it leaves
                            // the selection, the old current joins it, and it becomes current. If
                            // several widgets contain the point, each takes that role in list
                            // order and the last one ends as current.
                            if(mOnLongClick) {
                                for (WidgetConfig w : getWidgets()) {
                                    Rect r = WidgetHelper.from(w).getRect();
                                    if (r.contains((int) p.x, (int) p.y)) {
                                        if (mSelectedWidgetIds.contains(w.id)) {
                                            mSelectedWidgetIds.remove(w.id);
                                        }
                                        mSelectedWidgetIds.add(mCurrentWidgetId);
                                        mCurrentWidgetId = w.id;
                                    }
                                }

                                mOnLongClick = false;
                            } else {
                                // A short tap toggles a non-current widget in or out of the
                                // selection; the contains check keeps ids from being added twice.
                                for (WidgetConfig w : getWidgets()) {
                                    if (!mCurrentWidgetId.equals(w.id)) {
                                        Rect r = WidgetHelper.from(w).getRect();
                                        if (r.contains((int) p.x, (int) p.y)) {
                                            if (mSelectedWidgetIds.contains(w.id)) {
                                                mSelectedWidgetIds.remove(w.id);
                                            } else {
                                                mSelectedWidgetIds.add(w.id);
                                            }
                                        }
                                    }
                                }
                            }

                            mHandler.removeCallbacks(mLongPressRunnable);
                            mStartTouchPoint = null;
                            invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            if(mStartTouchPoint != null) {
                                if (Math.abs(mStartTouchPoint.x - p.x) > mLongClickMoveThreshold ||
                                        Math.abs(mStartTouchPoint.y - p.y) > mLongClickMoveThreshold) {
                                    mHandler.removeCallbacks(mLongPressRunnable);
                                }
                            }
                            break;
                    }
            }

            return true;
        }
    }

    /**
     * onRemove gets true for the context-menu delete of several widgets and false for the popup's
     * single remove. onCopy is called just before the panel manager copies the current widget.
     */
    public interface OnEditorEventListener {
        public void onRemove(boolean muliple);
        public void onCopy();
    }
}
