package com.torrenix.panoptic.widget;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.driver.Model;

/**
 * Base of the widget helpers: maps a WidgetConfig, whose edges are fractions of the panel size,
 * to pixels, views, editor tabs and the editor's limits. Sizes and paddings are in dp.
 */
public abstract class WidgetHelper {

    protected WidgetConfig config;

    /**
     * Chooses the helper by config.widgetType; null for an unknown type.
     */
    public static WidgetHelper from(WidgetConfig config) {
        WidgetHelper h = fromType(config.widgetType);
        if (h != null) {
            h.config = config;
        }
        return h;
    }

    /**
     * A helper without a config, for defaultConfig.
     */
    public static WidgetHelper fromType(String widgetType) {
        switch (widgetType) {
            case WidgetConfig.BUTTON_WIDGET_NAME:
                return new ButtonHelper();
            case WidgetConfig.TEXTVIEW_WIDGET_NAME:
                return new TextViewHelper();
            case WidgetConfig.SLIDER_WIDGET_NAME:
                return new SliderHelper();
            case WidgetConfig.TOGGLE_BUTTON_WIDGET_NAME:
                return new ToggleButtonHelper();
            case WidgetConfig.PROGRESSBAR_WIDGET_NAME:
                return new ProgressBarHelper();
            default:
                return null;
        }
    }

    public abstract WidgetConfig defaultConfig(float density);

    public abstract View inflate(Context c, boolean controlMode);

    public abstract Drawable getDrawable(Resources res);

    public abstract int getDefaultEditorTabPos();

    public abstract Fragment getEditorTabFragment(int position);

    public abstract int getEditorTabTitle(int position);

    public abstract boolean isTextSupported();

    public abstract boolean isModelDisplayed();

    public abstract boolean isModelValid(Model m);

    public WidgetConfig getConfig() {
        return config;
    }

    /**
     * A new pixel rect from the config's fractions of the panel size.
     */
    public Rect getRect() {
        int w = App.getPanelManager().getPanelWidth();
        int h = App.getPanelManager().getPanelHeight();
        return new Rect(Math.round(config.left * w), Math.round(config.top * h),
                Math.round(config.right * w), Math.round(config.bottom * h));
    }

    /**
     * A 120 x 48 dp rect, kept within the size limits and the panel, centred in the panel.
     */
    public Rect getDefaultRect(float density) {
        int pw = App.getPanelManager().getPanelWidth();
        int ph = App.getPanelManager().getPanelHeight();
        int w = Math.min(pw, (int) (Math.max(getMinWidth(), Math.min(120, getMaxWidth())) * density));
        int h = Math.min(ph, (int) (Math.max(getMinHeight(), Math.min(48, getMaxHeight())) * density));
        int left = (pw - w) / 2;
        int top = (ph - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    public int getEditorTabCount() {
        return 4;
    }

    public int getMinWidth() {
        return 48;
    }

    public int getMaxWidth() {
        return 2000;
    }

    public int getMinHeight() {
        return 48;
    }

    public int getMaxHeight() {
        return 2000;
    }

    /** Pixels the move frame is inset from the widget rect; negative grows it. */
    public int getMoveRectInset() {
        return -10;
    }

    public int getResizeRectInset() {
        return -10;
    }

    /** Transparent margin of the widget's background on each side, in dp. */
    public int getPadding() {
        return 4;
    }

    public int getLeftPadding() {
        return 0;
    }

    /**
     * A square of 8 dp in the top right corner inside the padding.
     */
    public Rect getFunctionMarkRect(float density) {
        Rect r = getRect();
        int p = (int) (getPadding() * density);
        int s = (int) (8 * density);
        return new Rect(r.right - p - s, r.top + p, r.right - p, r.top + p + s);
    }

    public Drawable getMoveDrawable(Resources res) {
        return res.getDrawable(R.drawable.widget_frame_move);
    }

    public Drawable getResizeDrawable(Resources res) {
        return res.getDrawable(R.drawable.widget_frame_resize);
    }

    public Drawable getReferencedDrawable(Resources res) {
        return res.getDrawable(R.drawable.widget_frame_referenced);
    }

    public Drawable getMultiSelectedDrawable(Resources res) {
        return res.getDrawable(R.drawable.widget_frame_multi_selected);
    }

    /**
     * Tags the view with the widget id and places it by getRect in a RelativeLayout.
     */
    public void update(View v) {
        Rect r = getRect();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r.width(), r.height());
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        v.setTag(config.id);
        v.setLayoutParams(lp);
    }
}
