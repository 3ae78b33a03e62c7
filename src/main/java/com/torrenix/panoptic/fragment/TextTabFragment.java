package com.torrenix.panoptic.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.FontManager;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

import trikita.log.Log;

public class TextTabFragment extends Fragment implements TextWatcher, View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

    private static final String tag = "TextTabFragment";

    public static TextTabFragment newInstance(String widgetId) {
        TextTabFragment f = new TextTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString("widgetId", widgetId);
        f.setArguments(bundle);
        return f;
    }


    private String mWidgetId;
    private WidgetConfig mWidgetConfig;

    private EditText mTextEdt;
    private EditText mTextOnEdt;
    private EditText mTextOffEdt;
    private CustomRadioGroup mGravityRgrp;

    //cursor position restored after the text fields are refilled
    private int mCursorPos = -1;
    //set while the views are being populated, so listener callbacks don't save the config
    private boolean mSetup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        mWidgetId = getArguments().getString("widgetId");
        mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View scrollableLayout = inflater.inflate(R.layout.l_widget_editor_tab, container, false);
        FrameLayout root = (FrameLayout) scrollableLayout.findViewById(R.id.l_container);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);

        View v = inflater.inflate(R.layout.frg_text_tab, container, false);
        v.setLayoutParams(params);
        root.addView(v);

        return scrollableLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        if (savedInstanceState != null) {
            mWidgetId = savedInstanceState.getString("widgetId");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart");
        mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
        setupViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop");
        EventBus.getDefault().unregister(this);
        saveConfig();
    }

    private void saveConfig() {
        WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
        String text = getWidgetText();
        Log.d(tag, "saveConfig: text=" + text);
        Log.d(tag, "saveConfig: align=" + getAlign());
        Log.d(tag, "saveConfig: font=" + getFont());
        Log.d(tag, "saveConfig: size=" + getSize());
        if ((text.length() > 0) && (mWidgetConfig.iconUnicode != null)) {
            mWidgetConfig = helper.getConfig().edit().text(getWidgetText()).textAlign(getAlign()).font(getFont()).textSize(getSize()).iconFont(null).iconUnicode(null).fitToSize(false).end();
        } else {
            mWidgetConfig = helper.getConfig().edit().text(getWidgetText()).textAlign(getAlign()).font(getFont()).textSize(getSize()).end();
        }
        App.getPanelManager().saveWidget(mWidgetConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState");
        savedInstanceState.putString("widgetId", mWidgetId);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setupViews() {
        mSetup = true;
        setupTextView();
        setupAlignView();
        setupFontView();
        setupSizeView();
        setupColorView();
        mSetup = false;
    }

    private void setupTextView() {
        View v = getView();
        mTextEdt = (EditText) v.findViewById(R.id.edt_static_text);
        mTextOnEdt = (EditText) v.findViewById(R.id.edt_text_on);
        mTextOffEdt = (EditText) v.findViewById(R.id.edt_text_off);
        if (mWidgetConfig.widgetType.equals("ToggleButton")) {
            hideStaticText();
        } else {
            showStaticText();
        }
    }

    private void showStaticText() {
        mTextEdt.setVisibility(View.VISIBLE);
        mTextEdt.post(() -> {
            mTextEdt.removeTextChangedListener(this);
            mTextEdt.setText(mWidgetConfig.text);
            mTextEdt.setSelection(mCursorPos == -1 || mCursorPos > mTextEdt.getText().length() ? mTextEdt.getText().length() : mCursorPos);
            mTextEdt.addTextChangedListener(this);
        });
        mTextEdt.setGravity(mWidgetConfig.textAlign);
        mTextEdt.setTypeface(App.getFontManager().getTypeface(mWidgetConfig.font));
        if (mWidgetConfig.textSize != 0) {
            mTextEdt.setTextSize(TypedValue.COMPLEX_UNIT_PT, mWidgetConfig.textSize);
        }
        mTextEdt.setTextColor(mWidgetConfig.textColor);
        mTextOnEdt.removeTextChangedListener(this);
        mTextOffEdt.removeTextChangedListener(this);
        mTextOnEdt.setVisibility(View.GONE);
        mTextOffEdt.setVisibility(View.GONE);
    }

    private void hideStaticText() {
        getView().findViewById(R.id.l_text_on_off).setVisibility(View.VISIBLE);
        mTextOnEdt.post(() -> {
            mTextOnEdt.removeTextChangedListener(this);
            mTextOffEdt.removeTextChangedListener(this);
            String s = mWidgetConfig.text;
            if (!(s.length() == 0 || s.equals("\u0000"))) {
                String[] texts = mWidgetConfig.text.split("\u0000");
                if (texts.length > 1) {
                    mTextOnEdt.setText(texts[0]);
                    mTextOffEdt.setText(texts[1]);
                } else if (s.startsWith("\u0000")) {
                    mTextOffEdt.setText(texts[0]);
                } else {
                    mTextOnEdt.setText(texts[0]);
                }
                int lenOn = mTextOnEdt.getText().length();
                int lenOff = mTextOffEdt.getText().length();
                mTextOnEdt.setSelection(mCursorPos == -1 || mCursorPos > lenOn ? lenOn : mCursorPos);
                mTextOffEdt.setSelection(mCursorPos == -1 || mCursorPos > lenOff ? lenOff : mCursorPos);
            }
            mTextOnEdt.addTextChangedListener(this);
            mTextOffEdt.addTextChangedListener(this);
        });
        mTextOnEdt.setGravity(mWidgetConfig.textAlign);
        mTextOffEdt.setGravity(mWidgetConfig.textAlign);
        mTextOnEdt.setTypeface(App.getFontManager().getTypeface(mWidgetConfig.font));
        mTextOffEdt.setTypeface(App.getFontManager().getTypeface(mWidgetConfig.font));
        if (mWidgetConfig.textSize != 0) {
            mTextOnEdt.setTextSize(TypedValue.COMPLEX_UNIT_PT, mWidgetConfig.textSize);
            mTextOffEdt.setTextSize(TypedValue.COMPLEX_UNIT_PT, mWidgetConfig.textSize);
        }
        mTextOnEdt.setTextColor(mWidgetConfig.textColor);
        mTextOffEdt.setTextColor(mWidgetConfig.textColor);
        mTextEdt.removeTextChangedListener(this);
        mTextEdt.setVisibility(View.GONE);
    }

    private void setupAlignView() {
        View v = getView();
        mGravityRgrp = new CustomRadioGroup();
        RadioButton leftRbtn = (RadioButton) v.findViewById(R.id.rbtn_left);
        RadioButton rightRbtn = (RadioButton) v.findViewById(R.id.rbtn_right);
        RadioButton centerHorizontalRbtn = (RadioButton) v.findViewById(R.id.rbtn_center_horizontal);
        leftRbtn.setOnCheckedChangeListener(null);
        rightRbtn.setOnCheckedChangeListener(null);
        centerHorizontalRbtn.setOnCheckedChangeListener(null);
        leftRbtn.setChecked(false);
        rightRbtn.setChecked(false);
        centerHorizontalRbtn.setChecked(false);

        RadioButton topRbtn = (RadioButton) v.findViewById(R.id.rbtn_top);
        RadioButton bottomRbtn = (RadioButton) v.findViewById(R.id.rbtn_bottom);
        RadioButton centerVerticalRbtn = (RadioButton) v.findViewById(R.id.rbtn_center_vertical);
        topRbtn.setOnCheckedChangeListener(null);
        bottomRbtn.setOnCheckedChangeListener(null);
        centerVerticalRbtn.setOnCheckedChangeListener(null);
        topRbtn.setChecked(false);
        bottomRbtn.setChecked(false);
        centerVerticalRbtn.setChecked(false);

        int gravity = mWidgetConfig.textAlign;
        switch (gravity & 0xf) {
            case Gravity.LEFT:
                leftRbtn.setChecked(true);
                mGravityRgrp.addHorizontalGravityRadioButton(leftRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(rightRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(centerHorizontalRbtn);
                break;
            case Gravity.RIGHT:
                rightRbtn.setChecked(true);
                mGravityRgrp.addHorizontalGravityRadioButton(rightRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(leftRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(centerHorizontalRbtn);
                break;
            case Gravity.CENTER_HORIZONTAL:
                centerHorizontalRbtn.setChecked(true);
                mGravityRgrp.addHorizontalGravityRadioButton(centerHorizontalRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(leftRbtn);
                mGravityRgrp.addHorizontalGravityRadioButton(rightRbtn);
                break;
            default:
                break;
        }

        switch (gravity & 0xf0) {
            case Gravity.TOP:
                topRbtn.setChecked(true);
                mGravityRgrp.addVerticalGravityRadioButton(topRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(bottomRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(centerVerticalRbtn);
                break;
            case Gravity.BOTTOM:
                bottomRbtn.setChecked(true);
                mGravityRgrp.addVerticalGravityRadioButton(bottomRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(topRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(centerVerticalRbtn);
                break;
            case Gravity.CENTER_VERTICAL:
                centerVerticalRbtn.setChecked(true);
                mGravityRgrp.addVerticalGravityRadioButton(centerVerticalRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(topRbtn);
                mGravityRgrp.addVerticalGravityRadioButton(bottomRbtn);
                break;
            default:
                break;
        }
    }

    private void setupFontView() {
        Spinner spinner = (Spinner) getView().findViewById(R.id.spin_fonts);
        FontAdapter adapter = new FontAdapter(App.getFontManager().getFonts());
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(App.getFontManager().getFontPosition(mWidgetConfig.font));
        spinner.setOnItemSelectedListener(this);
    }

    private void setupSizeView() {
        View v = getView();
        SeekBar textSizeBar = (SeekBar) v.findViewById(R.id.sbar_text_size);
        textSizeBar.setOnSeekBarChangeListener(null);
        TextView tvTextSize = (TextView) v.findViewById(R.id.tv_text_size);
        TextView tvMaxTextSize = (TextView) v.findViewById(R.id.tv_max_text_size);

        Rect r = WidgetHelper.from(mWidgetConfig).getRect();
        int wHeight = (int) (r.height() * 0.8f);
        float ydpi = getActivity().getResources().getDisplayMetrics().ydpi;
        float ptHeight = (wHeight / ydpi) * 72;
        textSizeBar.setMax((int) ptHeight - 1);
        tvMaxTextSize.setText("" + (int) ptHeight);
        if (mWidgetConfig.textSize == 0) {
            float defaultSize = (new TextView(getActivity()).getTextSize() / ydpi) * 72; // pt
            textSizeBar.setProgress((int) Math.ceil(defaultSize - 1));
            tvTextSize.setText("" + (int) Math.ceil(defaultSize));
        } else if (mWidgetConfig.textSize > textSizeBar.getMax() - 1) {
            textSizeBar.setProgress(textSizeBar.getMax() + 1);
            tvTextSize.setText("" + (textSizeBar.getMax() + 1));
        } else {
            textSizeBar.setProgress(mWidgetConfig.textSize - 1);
            tvTextSize.setText("" + mWidgetConfig.textSize);
        }
        textSizeBar.setOnSeekBarChangeListener(this);
    }

    private void setupColorView() {
        View colorPlaceHolder = getView().findViewById(R.id.btn_pick_color);
        colorPlaceHolder.setBackgroundColor(mWidgetConfig.textColor);
        colorPlaceHolder.setOnClickListener(this);
    }

    /* TextWatcher */

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(tag, "onTextChanged: start=" + start + " before=" + before + " count=" + count);
        if (mSetup == false) {
            mCursorPos = start + count;
            saveConfig();
        }
        else {
            mCursorPos = s.length();
        }
    }

    /* SeekBar.OnSeekBarChangeListener */

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        if (fromUser) {
            Log.d(tag, "onProgressChanged");
            if (mSetup == false) {
                saveConfig();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {

    }

    /* AdapterView.OnItemSelectedListener */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Log.d(tag, "onItemSelected");
        FontManager.Font font = (FontManager.Font) parent.getItemAtPosition(pos);
        mTextEdt.setTypeface(font.getTypeface());
        mTextOnEdt.setTypeface(font.getTypeface());
        mTextOffEdt.setTypeface(font.getTypeface());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /* View.OnClickListener */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pick_color:
                EventBus.getDefault().post(new E.OpenColorEditor());
                break;
            default:
                break;
        }
    }

    /* Custom */

    private String getWidgetText() {
        String text;
        if (mWidgetConfig.widgetType.equals("ToggleButton")) {
            text = mTextOnEdt.getText().toString() + "\u0000" + mTextOffEdt.getText().toString();
        } else {
            text = mTextEdt.getText().toString();
        }
        return text;
    }

    private int getAlign() {
        int horizontalGravity = getHorizontalGravity(mGravityRgrp.getHorizontalGravityCheckedRadioButtonId());
        int verticalGravity = getVerticalGravity(mGravityRgrp.getVerticalGravityCheckedRadioButtonId());

        return horizontalGravity | verticalGravity;
    }

    private String getFont() {
        Spinner spinner = (Spinner) getView().findViewById(R.id.spin_fonts);
        FontManager.Font selectedFont = (FontManager.Font) spinner.getSelectedItem();
        return selectedFont.getName();
    }

    private int getSize() {
        SeekBar textSizeBar = (SeekBar) getView().findViewById(R.id.sbar_text_size);
        return textSizeBar.getProgress() + 1;
    }

    private int getHorizontalGravity(int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_left:
                return Gravity.LEFT;
            case R.id.rbtn_right:
                return Gravity.RIGHT;
            case R.id.rbtn_center_horizontal:
            default:
                return Gravity.CENTER_HORIZONTAL;
        }
    }

    private int getVerticalGravity(int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_top:
                return Gravity.TOP;
            case R.id.rbtn_bottom:
                return Gravity.BOTTOM;
            case R.id.rbtn_center_vertical:
            default:
                return Gravity.CENTER_VERTICAL;
        }
    }

    /* Event Bus */

    public void onEventMainThread(E.WidgetModified e) {
        if (e.widgetId.equals(mWidgetId)) {
            Log.d(tag, "WidgetModified event received:" + e.widgetId);
            mWidgetConfig = e.widget;
            setupViews();
        }
    }

    public class FontAdapter extends ArrayAdapter<FontManager.Font> {
        private LayoutInflater mInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private static final int LAYOUT_ID = R.layout.lst_widget_fonts_item;
        private static final int WIDGET_FONT_VIEW_ID = R.id.tv_font;

        public FontAdapter(List<FontManager.Font> items) {
            super(getActivity(), LAYOUT_ID, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(LAYOUT_ID, parentView, false);
            }
            TextView tv = (TextView) v.findViewById(WIDGET_FONT_VIEW_ID);
            FontManager.Font font = getItem(position);
            tv.setTypeface(font.getTypeface());
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parentView) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(LAYOUT_ID, parentView, false);
            }
            TextView tv = (TextView) v.findViewById(WIDGET_FONT_VIEW_ID);
            FontManager.Font font = getItem(position);
            tv.setTypeface(font.getTypeface());
            return v;
        }
    }

    public class CustomRadioGroup implements CompoundButton.OnCheckedChangeListener {

        private CompoundButton horizontalGravityRbtn = null;
        private CompoundButton verticalGravityRbtn = null;

        public void addHorizontalGravityRadioButton(RadioButton rb) {
            rb.setOnCheckedChangeListener(this);
            if (horizontalGravityRbtn == null) {
                horizontalGravityRbtn = rb;
            }
        }

        public void addVerticalGravityRadioButton(RadioButton rb) {
            rb.setOnCheckedChangeListener(this);
            if (verticalGravityRbtn == null) {
                verticalGravityRbtn = rb;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.rbtn_left:
                case R.id.rbtn_right:
                case R.id.rbtn_center_horizontal:
                    if (isChecked) {
                        horizontalGravityRbtn.setChecked(false);
                        horizontalGravityRbtn = buttonView;
                        horizontalGravityRbtn.setChecked(true);
                        Log.d(tag, "onCheckedChanged horizontal");
                        if (mSetup == false) {
                            saveConfig();
                        }
                    }
                    break;
                case R.id.rbtn_top:
                case R.id.rbtn_bottom:
                case R.id.rbtn_center_vertical:
                default:
                    if (isChecked) {
                        verticalGravityRbtn.setChecked(false);
                        verticalGravityRbtn = buttonView;
                        verticalGravityRbtn.setChecked(true);
                        Log.d(tag, "onCheckedChanged vertical");
                        if (mSetup == false) {
                            saveConfig();
                        }
                    }
                    break;
            }
        }


        public int getHorizontalGravityCheckedRadioButtonId() {
            return horizontalGravityRbtn.getId();
        }

        public int getVerticalGravityCheckedRadioButtonId() {
            return verticalGravityRbtn.getId();
        }
    }
}
