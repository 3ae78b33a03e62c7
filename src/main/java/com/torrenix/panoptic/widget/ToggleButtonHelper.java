/*
 * Supports toggle-button widgets bound to MUTABLE_BOOLEAN models. It builds a default config and
 * creates a ToggleButton whose on and off labels come from config.text, which is split on a NUL
 * character, or from default resource strings. The same font, colour, alignment and size rules as
 * the other text widgets are then applied. The view is created already checked, and three editor
 * tabs are mapped.
 */
package com.torrenix.panoptic.widget;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ToggleButton;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.fragment.FunctionTabFragment;
import com.torrenix.panoptic.fragment.GeneralTabFragment;
import com.torrenix.panoptic.fragment.TextTabFragment;

public class ToggleButtonHelper extends WidgetHelper {

    private static final String tag = ToggleButtonHelper.class.getSimpleName();

    @Override
    public WidgetConfig defaultConfig(float density) {
        int w = App.getPanelManager().getPanelWidth();
        int h = App.getPanelManager().getPanelHeight();
        Rect r = getDefaultRect(density);

        WidgetConfig c = WidgetConfig.create()
                .widgetType("ToggleButton")
                .text("")
                .left((float)r.left/w)
                .right((float)r.right/w)
                .top((float)r.top/h)
                .bottom((float)r.bottom/h)
                .font("default")
                .textColor(Color.BLACK)
                .textAlign(Gravity.CENTER)
                .end();

        return c;
    }

    @Override
    public View inflate(Context c, boolean controlMode) {
        ToggleButton t = new ToggleButton(c);
        update(t);
        // An empty text, or a lone NUL, means that neither label was set, so both default resource
        // labels are used.
        if (config.text.length() == 0 || config.text.equals("\0")) {
            Resources res = c.getResources();
            t.setTextOn(res.getString(R.string.default_toggle_button_text_on));
            t.setTextOff(res.getString(R.string.default_toggle_button_text_off));
        } else {
            // texts are stored as "on\0off"
            String[] texts = config.text.split("\0");
            if (texts.length > 1) {
                // An empty side, as in "\0B", is skipped, so that side keeps the ToggleButton's
                // own label.
                if (texts[0].length() != 0)
                    t.setTextOn(texts[0]);
                if (texts[1].length() != 0)
                    t.setTextOff(texts[1]);
            } else {
                // Only one piece survived the split. A leading NUL means it is the off label;
                // otherwise it is the on label, as in "A\0" or plain "A".
                if (config.text.startsWith("\0")) {
                    t.setTextOff(texts[0]);
                } else {
                    t.setTextOn(texts[0]);
                }
            }
        }
        t.setTypeface(App.getFontManager().getTypeface(config.font));
        t.setTextColor(config.textColor);
        t.setGravity(config.textAlign);
        if (config.textSize != 0)
            t.setTextSize(TypedValue.COMPLEX_UNIT_PT, config.textSize);
        // The button starts checked, so it shows its on label. This matches the on-state drawable
        // returned by getDrawable.
        t.setChecked(true);
        return t;
    }

    @Override
    public Drawable getDrawable(Resources res) {
        return res.getDrawable(R.drawable.btn_toggle_on_normal_holo_light);
    }

    @Override
    public int getDefaultEditorTabPos() {
        return 1;
    }

    @Override
    public Fragment getEditorTabFragment(int position) {
        Fragment f;
        // Positions 0 to 2 are general, function and text, the same order as getEditorTabTitle and
        // within getEditorTabCount of 3. Anything else is null.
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
        return false;
    }

    @Override
    public boolean isModelDisplayed() {
        return false;
    }

    @Override
    public boolean isModelValid(Model m) {
        // Only a mutable boolean can back the on and off states that a click toggles.
        return m.getType() == Model.MUTABLE_BOOLEAN;
    }
}
