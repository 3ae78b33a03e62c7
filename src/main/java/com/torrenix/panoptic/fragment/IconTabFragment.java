/*
 * Shows and edits the icon assigned to one widget as a tab of the widget editor. The widget id
 * travels in the fragment arguments and the saved state, and the widget config is looked up from
 * the panel manager by that id. Each start rebuilds the controls from the current config: a large
 * glyph preview with a fit-to-size checkbox and a clear button, or a no-image message. Clearing
 * the icon or toggling the checkbox saves an edited config through the panel manager. While
 * started, the fragment listens on the default EventBus for changes to its widget, and the gallery
 * button posts an event for another subscriber to handle.
 */
package com.torrenix.panoptic.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class IconTabFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String tag = "IconTabFragment";
    private WidgetConfig mWidgetConfig;
    private String mWidgetId;

    /**
     * The id goes into the arguments bundle so it is still there when the system recreates the
     * fragment; onCreate reads it back under the same key.
     */
    public static IconTabFragment newInstance(String widgetId) {
        IconTabFragment fragment = new IconTabFragment();
        Bundle args = new Bundle();
        args.putString("widgetId", widgetId);
        fragment.setArguments(args);
        return fragment;
    }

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
        View layout = inflater.inflate(R.layout.l_widget_editor_tab, container, false);
        FrameLayout root = (FrameLayout) layout.findViewById(R.id.l_container);

        // создаем вью самого таба
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);
        // The container is passed only for layout parameters (attach is false); the view is then
        // added to the inner frame, not to the container.
        View v = inflater.inflate(R.layout.frg_icon_tab, container, false);
        v.setLayoutParams(params);

        root.addView(v);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        // Only a recreated fragment has saved state; it holds the id stored by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mWidgetId = savedInstanceState.getString("widgetId");
            mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart");
        // The config is fetched again on every start so changes made while stopped are shown;
        // setupViews needs getView, which is set once onCreateView has returned.
        mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
        setupViews();
        // Registered only between onStart and onStop, so WidgetModified events reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState");
        outState.putString("widgetId", mWidgetId);
        super.onSaveInstanceState(outState);
    }

    private void setupViews() {
        View v = getView();

        // Both font and code point are needed to draw the glyph; if either is null the empty state
        // is shown.
        if (mWidgetConfig.iconFont != null && mWidgetConfig.iconUnicode != null) {
            inflateAssignedView();
        } else {
            inflateEmptyView();
        }

        // The gallery button works in both states, so its listener is set after either branch.
        Button assignBtn = (Button) v.findViewById(R.id.btn_open_gallery);
        assignBtn.setOnClickListener(this);
    }

    /**
     * Отображаем контролы когда иконка уже выбрана
     */
    private void inflateAssignedView() {
        View v = getView();
        TextView iconPreview = (TextView) v.findViewById(R.id.tv_selected_icon);
        iconPreview.setText(mWidgetConfig.iconUnicode);
        // Without a unit, the size is in scaled pixels.
        iconPreview.setTextSize(150);
        iconPreview.setTypeface(App.getIconManager().getTypeface(mWidgetConfig.iconFont));

        CheckBox fitChbox = (CheckBox) v.findViewById(R.id.chbox_fit_to_size);
        fitChbox.setVisibility(View.VISIBLE);
        fitChbox.setChecked(mWidgetConfig.fitToSize);
        fitChbox.setOnCheckedChangeListener(this);

        Button clearIcon = (Button) v.findViewById(R.id.btn_clear_icon);
        clearIcon.setOnClickListener(this);
        clearIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Отображаем контролы когда иконка не выбрана
     */
    private void inflateEmptyView() {
        View v = getView();
        TextView iconPreview = (TextView) v.findViewById(R.id.tv_selected_icon);
        iconPreview.setText(getActivity().getString(R.string.no_image_text));
        iconPreview.setTextSize(16);

        CheckBox fitChbox = (CheckBox) v.findViewById(R.id.chbox_fit_to_size);
        fitChbox.setVisibility(View.GONE);
        // The checkbox is hidden and detached so it cannot write fitToSize while no icon is
        // assigned.
        fitChbox.setOnCheckedChangeListener(null);

        Button clearIcon = (Button) v.findViewById(R.id.btn_clear_icon);
        clearIcon.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear_icon) {
            // Starts from the config currently held by the panel manager, not the cached field,
            // then clears font, code point and fitToSize together.
            WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
            mWidgetConfig = helper.getConfig().edit().iconFont(null).iconUnicode(null).fitToSize(false).end();
            App.getPanelManager().saveWidget(mWidgetConfig);
        } else if (v.getId() == R.id.btn_open_gallery) {
            // Opening the gallery is left to whichever subscriber handles OpenIconEditor.
            EventBus.getDefault().post(new E.OpenIconEditor());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
        // Only fitToSize changes; all other fields come from the stored config.
        mWidgetConfig = helper.getConfig().edit().fitToSize(isChecked).end();
        App.getPanelManager().saveWidget(mWidgetConfig);
    }

    public void onEventMainThread(E.WidgetModified e) {
        // Events for other widgets are ignored; the event's id is compared against this fragment's
        // id.
        if (e.widgetId.equals(mWidgetId)) {
            Log.d(tag, "WidgetModified event received:" + e.widgetId);
            mWidgetConfig = e.widget;
            setupViews();
        }
    }

}
