/*
 * Supports text widgets that display a STRING or NUMBER model; it is the only helper here that
 * reports isModelDisplayed true. inflate builds different views for the two modes. In control mode
 * it creates a TextView whose colour switches to a disabled colour when the view is not enabled.
 * In editor mode it creates a disabled EditText that still shows the configured colour. Both modes
 * fall back to a placeholder resource string when config.text is empty, and both map three editor
 * tabs.
 */
package com.torrenix.panoptic.widget;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.fragment.FunctionTabFragment;
import com.torrenix.panoptic.fragment.GeneralTabFragment;
import com.torrenix.panoptic.fragment.TextTabFragment;

public class TextViewHelper extends WidgetHelper {

    private static final String tag = TextViewHelper.class.getSimpleName();

    @Override
    public WidgetConfig defaultConfig(float density) {
        int w = App.getPanelManager().getPanelWidth();
        int h = App.getPanelManager().getPanelHeight();
        Rect r = getDefaultRect(density);

        // Unlike the button helpers, text is aligned to the top-left by default rather than
        // centred.
        WidgetConfig c = WidgetConfig.create()
            .widgetType("TextView")
            .text("")
            .left((float)r.left/w)
            .right((float)r.right/w)
            .top((float)r.top/h)
            .bottom((float)r.bottom/h)
            .font("default")
            .textColor(Color.BLACK)
            .textAlign(Gravity.TOP| Gravity.LEFT)
            .end();

        return c;
    }

    @Override
    public View inflate(Context c, boolean controlMode) {
        if (controlMode) {
            // control mode
            TextView view = new TextView(c);
            update(view);
            // An empty config.text shows the placeholder string, but that string is only
            // displayed; config.text itself stays empty.
            if (config.text.length() == 0) {
                view.setText(c.getResources().getString(R.string.default_textview_text));
            } else {
                view.setText(config.text);
            }
            view.setTypeface(App.getFontManager().getTypeface(config.font));
            view.setGravity(config.textAlign);
            if (config.textSize != 0)
                view.setTextSize(TypedValue.COMPLEX_UNIT_PT, config.textSize);

            // ColorStateList uses the first state set that matches. A view that is not enabled
            // gets the disabled colour, and the empty set matches every other case, which gives
            // config.textColor.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // not enabled
                    new int[]{},                              // default
            };
            int[] colors = new int[]{
                    c.getResources().getColor(R.color.disabled_textview_color),
                    config.textColor,
            };
            ColorStateList csl = new ColorStateList(states, colors);
            view.setTextColor(csl);
            return view;
        } else {
            // editor mode
            EditText edt = new EditText(c);
            update(edt);
            if (config.text.length() == 0) {
                // In editor mode the placeholder is set through post, so it is applied on a later
                // pass of the view's message queue rather than immediately.
                edt.post(() -> {
                    edt.setText(c.getResources().getString(R.string.default_textview_text));
                });
            } else {
                edt.setText(config.text);
            }
            edt.setGravity(config.textAlign);
            // The EditText is disabled, so it cannot be typed into while the layout is being
            // edited.
            edt.setEnabled(false);
            edt.setTypeface(App.getFontManager().getTypeface(config.font));
            if (config.textSize != 0)
                edt.setTextSize(TypedValue.COMPLEX_UNIT_PT, config.textSize);

            // There is a single not-enabled entry. Because the EditText is always disabled, that
            // entry always matches and config.textColor is shown instead of a greyed-out colour.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // not enabled
            };
            int[] colors = new int[]{
                    config.textColor,
            };
            ColorStateList csl = new ColorStateList(states, colors);
            edt.setTextColor(csl);

            return edt;
        }
    }

    @Override
    public Drawable getDrawable(Resources res) {
        return res.getDrawable(R.drawable.textfield_default);
    }

    @Override
    public int getDefaultEditorTabPos() {
        return 1;
    }

    @Override
    public Fragment getEditorTabFragment(int position) {
        Fragment f;
        // Positions 0 to 2 are general, function and text, in the same order as getEditorTabTitle
        // and within getEditorTabCount of 3. Any other position returns null.
        switch (position) {
            case 0:
                f = GeneralTabFragment.newInstance(config.id);
                break;
            case 1:
                f = FunctionTabFragment.newInstance(config.id);
                break;
            case 2:
                f = TextTabFragment.newInstance(config.id);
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
            case 2:
                r = R.string.widget_editor_text_tab_title;
                break;
            default:
                r = -1;
        }
        return r;
    }

    @Override
    public int getEditorTabCount() {
        return 3;
    }

    @Override
    public boolean isTextSupported() {
        return true;
    }

    @Override
    public boolean isModelDisplayed() {
        return true;
    }

    @Override
    public boolean isModelValid(Model m) {
        // Both string and numeric models are accepted, since the value is displayed as text.
        return m.getType() == Model.STRING || m.getType() == Model.NUMBER;
    }
}
