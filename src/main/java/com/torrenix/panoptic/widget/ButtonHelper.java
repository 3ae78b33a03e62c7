/*
 * Supports push-button widgets on a panel. It builds a default config, creates the Button view and
 * maps four editor tabs to their fragments and titles. inflate styles the button either as a
 * single icon glyph sized to the widget or as the configured text with its font, colour, alignment
 * and size. Only VOID models are accepted, and the model's value is never shown on the button.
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
import android.widget.Button;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.fragment.FunctionTabFragment;
import com.torrenix.panoptic.fragment.GeneralTabFragment;
import com.torrenix.panoptic.fragment.IconTabFragment;
import com.torrenix.panoptic.fragment.TextTabFragment;

public class ButtonHelper extends WidgetHelper {

    private static final String tag = ButtonHelper.class.getSimpleName();

    @Override
    public WidgetConfig defaultConfig(float density) {
        int w = App.getPanelManager().getPanelWidth();
        int h = App.getPanelManager().getPanelHeight();
        Rect r = getDefaultRect(density);

        // The position is stored as fractions of the panel size. For example, a default rect with
        // left 50 on a panel 1000 wide gives left 0.05.
        WidgetConfig c = WidgetConfig.create()
                .widgetType("Button")
                .text("")
                .left((float) r.left / w)
                .right((float) r.right / w)
                .top((float) r.top / h)
                .bottom((float) r.bottom / h)
                .font("default")
                .textColor(Color.BLACK)
                .textAlign(Gravity.CENTER)
                .end();

        return c;
    }

    @Override
    public View inflate(Context c, boolean controlMode) {
        Button b = new Button(c);
        // update(b) runs before any text styling, so the settings below are applied on top of
        // whatever it sets.
        update(b);
        // An icon takes precedence. In this branch config.text, font, textColor and textAlign are
        // not used, and the glyph is always centred.
        if (config.iconUnicode != null) {
            b.setText(config.iconUnicode);
            b.setTypeface(App.getIconManager().getTypeface(config.iconFont));
            Rect r = getRect();

            float ydpi = c.getResources().getDisplayMetrics().ydpi;
            // Converts pixels to points: pixels divided by ydpi gives inches, and inches times 72
            // gives points. For example, a 144 px tall rect at ydpi 288 is 0.5 in, which gives 36
            // pt. Without fitToSize, getMinHeight() is used as the pixel height.
            float textSize = (config.fitToSize ? r.height() : getMinHeight()) / ydpi * 72f;

            b.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
            b.setGravity(Gravity.CENTER);
        } else {
            b.setText(config.text);
            b.setTypeface(App.getFontManager().getTypeface(config.font));
            b.setTextColor(config.textColor);
            b.setGravity(config.textAlign);
            // A textSize of 0 means the Button keeps its default text size.
            if (config.textSize != 0)
                b.setTextSize(TypedValue.COMPLEX_UNIT_PT, config.textSize);
        }
        return b;
    }

    @Override
    public Drawable getDrawable(Resources res) {
        return res.getDrawable(R.drawable.btn_default_normal);
    }

    @Override
    public int getDefaultEditorTabPos() {
        // The editor opens on position 1, the functions tab.
        return 1;
    }

    @Override
    public Fragment getEditorTabFragment(int position) {
        Fragment f;
        // Positions 0 to 3 are general, function, icon and text, in the same order as
        // getEditorTabTitle. Any other position returns null.
        switch (position) {
            case 0:
                f = GeneralTabFragment.newInstance(config.id);
                break;
            case 1:
                f = FunctionTabFragment.newInstance(config.id);
                break;
            case 2:
                f = IconTabFragment.newInstance(config.id);
                break;
            case 3:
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
                r = R.string.widget_editor_image_tab_title;
                break;
            case 3:
                r = R.string.widget_editor_text_tab_title;
                break;
            default:
                // -1 marks a position that has no tab.
                r = -1;
        }
        return r;
    }

    @Override
    public boolean isTextSupported() {
        return true;
    }

    @Override
    public boolean isModelDisplayed() {
        return false;
    }

    @Override
    public boolean isModelValid(Model m) {
        return m.getType() == Model.VOID;
    }

}
