/*
 * Supports horizontal progress-bar widgets bound to NUMBER models. It creates the default config
 * (geometry only, with no text or font fields) and the ProgressBar view, and it offers two editor
 * tabs, general and function. The size getters pin the widget's height and set its editor insets
 * and padding. getFunctionMarkRect places a small marker at the bar's right end.
 */
package com.torrenix.panoptic.widget;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.fragment.FunctionTabFragment;
import com.torrenix.panoptic.fragment.GeneralTabFragment;

import trikita.log.Log;

public class ProgressBarHelper extends WidgetHelper {

    private static final String tag = ProgressBarHelper.class.getSimpleName();

    @Override
    public WidgetConfig defaultConfig(float density) {
        int w = App.getPanelManager().getPanelWidth();
        int h = App.getPanelManager().getPanelHeight();
        Rect r = getDefaultRect(density);
        // A debug log of the default rect's pixel size, taken before it is converted into panel
        // fractions.
        Log.d(tag, "getDefaultRect(): w=" + r.width() + " h=" + r.height());

        // Edges are stored as fractions of the panel width and height, for example 200 / 800 =
        // 0.25.
        WidgetConfig c = WidgetConfig.create()
                .widgetType("ProgressBar")
                .left((float) r.left / w)
                .right((float) r.right / w)
                .top((float) r.top / h)
                .bottom((float) r.bottom / h)
                .end();

        return c;
    }

    @Override
    public View inflate(Context c, boolean controlMode) {
        // Passing the horizontal style attribute gives a flat bar instead of the ProgressBar's
        // default style.
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        update(p);
        return p;
    }

    @Override
    public Drawable getDrawable(Resources res) {
        return res.getDrawable(R.drawable.progress_horizontal_holo_light);
    }

    @Override
    public int getDefaultEditorTabPos() {
        return 1;
    }

    @Override
    public Fragment getEditorTabFragment(int position) {
        Fragment f;
        // Only positions 0 and 1 exist, which matches getEditorTabCount returning 2. Anything else
        // gives null.
        switch (position) {
            case 0:
                f = GeneralTabFragment.newInstance(config.id);
                break;
            case 1:
                f = FunctionTabFragment.newInstance(config.id);
                break;
            default:
                f = null;
        }
        return f;
    }

    @Override
    public int getEditorTabTitle(int position) {
        int r;
        switch (position) {
            case 0:
                r = R.string.widget_editor_general_tab_title;
                break;
            case 1:
                r = R.string.widget_editor_functions_tab_title;
                break;
            default:
                r = -1;
        }
        return r;
    }

    @Override
    public int getEditorTabCount() {
        return 2;
    }

    @Override
    public boolean isTextSupported() {
        return false;
    }

    @Override
    public boolean isModelDisplayed() {
        return false;
    }

    @Override
    public boolean isModelValid(Model m) {
        return m.getType() == Model.NUMBER;
    }

    @Override
    public int getMaxHeight() {
        // The maximum and minimum heights are both 16, so the widget's height is fixed at that
        // value.
        return 16;
    }

    @Override
    public int getMinHeight() {
        return 16;
    }

    @Override
    public int getMoveRectInset() {
        return -15;
    }

    @Override
    public int getResizeRectInset() {
        return -25;
    }

    @Override
    public int getPadding() {
        return 0;
    }

    @Override
    public Rect getFunctionMarkRect(float density) {
        // This works on a copy, so the rect returned by getRect() is not changed. The mark is 8 dp
        // wide at the right edge and 8 dp tall, centred vertically. For example, with density 2,
        // right 300 and centerY 100, it gives left 284, top 92 and bottom 108.
        Rect r = new Rect(getRect());
        r.left = r.right - (int) (8 * density);
        r.top = getRect().centerY() - (int) (4 * density);
        r.bottom = getRect().centerY() + (int) (4 * density);
        return r;
    }


}
