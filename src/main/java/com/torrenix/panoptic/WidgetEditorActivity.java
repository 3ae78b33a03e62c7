/*
 * Hosts a tabbed editor for one widget of one panel, chosen by the panelId and widgetId intent
 * extras, and closes at once if either is missing. The tab count, titles, fragments and default
 * tab come from WidgetHelper for the widget's current config, which is read again each time the
 * pager is built. Events received on the default EventBus launch the model, icon and color editor
 * activities. Their results are stored as a single deferred action that runs in onResumeFinished
 * and saves an edited config through the panel manager. Panel-change events rebuild the tabs or
 * close the editor, and Back or Up always returns RESULT_OK with the widget id.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.torrenix.panoptic.content.ModelConfig;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.fragment.ModelTextSetterFragment;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

/**
 * Activity that edits the properties of a single widget in tabs.
 */
public class WidgetEditorActivity extends BinderActivity {

    /**
     * Request codes given to startActivityForResult; onActivityResult matches on them to choose
     * which assign method to defer.
     */
    private static final int MODEL_EDITOR_REQUEST_CODE = 100;
    private static final int ICON_EDITOR_REQUEST_CODE = 102;
    private static final int COLOR_EDITOR_REQUEST_CODE = 103;
    private static final String tag = "WidgetEditorActivity";

    private String mPanelId;
    private String mWidgetId;

    /**
     * Holds at most one pending result handler, so a later result that arrives before resume
     * replaces an earlier one.
     */
    private Runnable mDeferredAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_widget_editor);

        mPanelId = getIntent().getStringExtra("panelId");
        mWidgetId = getIntent().getStringExtra("widgetId");

        // Without both ids there is no widget to look up, and setupPagerAdapter would fail on the
        // missing config.
        if (mPanelId == null || mWidgetId == null) {
            finish();
        } else {
            EventBus.getDefault().register(this);

            // Passing -1 makes setupPagerAdapter open WidgetHelper's default tab rather than a
            // fixed position.
            setupPagerAdapter(-1);   // -1 sets default tab
        }
    }

    /**
     * Builds or rebuilds the title, pager adapter and tabs from the widget's current config; the
     * PanelModified handler also calls it with the current tab. A pagePos of -1 selects the
     * default tab, and any other value goes straight to setCurrentItem.
     */
    private void setupPagerAdapter(int pagePos) {
        // Set the title to reflect the widget being edited
        WidgetConfig widgetConfig = App.getPanelManager().get(mPanelId).get(mWidgetId);
        WidgetHelper widgetHelper = WidgetHelper.from(widgetConfig);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(widgetHelper.getConfig().widgetType + " " + getString(R.string.widget_editor_activity_title));

        // Setup widget editor tabs
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A new adapter on each call lets the tab set follow a changed widget config instead of
        // keeping old fragments.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getFragmentManager(), mPanelId,  mWidgetId);
        viewPager.setAdapter(tabPagerAdapter);

        if (pagePos == -1) {
            pagePos = widgetHelper.getDefaultEditorTabPos();
        }
        viewPager.setCurrentItem(pagePos);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        // Converts 4 dp to pixels for the device density; for example, at a density of 2.0 the
        // margin becomes 8 px.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
    }

    @Override
    protected void serviceConnected() {
        // Do nothing
    }

    /**
     * Runs the pending result handler once and then clears it, so it is not applied again on a
     * later resume.
     */
    @Override
    public void onResumeFinished() {
        Log.d(tag, "onResumeFinished");
        if (mDeferredAction != null) {
            mDeferredAction.run();
            mDeferredAction = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy()");

        // Balances the register call made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState()");
        // The ids are stored before super so onRestoreInstanceState can read them back, which
        // happens after onCreate has already taken them from the intent.
        outState.putString("panelId", mPanelId);
        outState.putString("widgetId", mWidgetId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        mPanelId = savedInstanceState.getString("panelId");
        mWidgetId = savedInstanceState.getString("widgetId");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Up is handled like Back: the activity returns its result to the caller instead of
            // using default navigation.
            case android.R.id.home:
                returnResult();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity finishes only through returnResult.
        returnResult();
    }

    /**
     * The result is always RESULT_OK with the widget id, even when nothing was edited.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("widgetId", mWidgetId);  // Return the widget id as the result
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(tag, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
        // Results are wrapped and run later from onResumeFinished rather than applied here.
        // assignModel may show a dialog fragment, and fragment transactions are not allowed
        // between saved state and resume.
        if (requestCode == MODEL_EDITOR_REQUEST_CODE && resultCode == RESULT_OK) {
            mDeferredAction = new Runnable() {
                @Override
                public void run() {
                    assignModel(data);
                }
            };
        } else if (requestCode == ICON_EDITOR_REQUEST_CODE && resultCode == RESULT_OK) {
            mDeferredAction = new Runnable() {
                @Override
                public void run() {
                    assignIcon(data);
                }
            };
        } else if (requestCode == COLOR_EDITOR_REQUEST_CODE && resultCode == RESULT_OK) {
            mDeferredAction = new Runnable() {
                @Override
                public void run() {
                    assignTextColor(data);
                }
            };
        } else if (resultCode == RESULT_CANCELED) {
            Log.d(tag, "Activity result canceled");
        } else {
            // Reached for unknown request codes and for results that are neither OK nor canceled.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the driver, model and JSON args returned by the model editor, attaches a new
     * ModelConfig to the widget and saves it. If the widget supports text, it then prefixes the
     * model name, either as the stored preference says or after asking the user. The widget comes
     * from the result's widgetId extra, not from mWidgetId.
     */
    private void assignModel(Intent data) {
        final String widgetId = data.getStringExtra("widgetId");
        final String driverId = data.getStringExtra("driverId");
        final String modelId = data.getStringExtra("modelId");
        String argStr = data.getStringExtra("args");
        Gson gson = new Gson();

        WidgetConfig currentConfig = App.getPanelManager().getWidget(widgetId);
        WidgetHelper widgetHelper = WidgetHelper.from(currentConfig);
        WidgetConfig widgetConfig;
        // A widget that displays its model value needs the "%v" token in its text; for example,
        // "Temp" becomes "Temp %v", while "%v C" is kept as it is.
        if (widgetHelper.isModelDisplayed()) {
            String textPattern = widgetHelper.getConfig().text;
            if (textPattern.contains("%v") == false) {
                // Add the model value token if there's none
                textPattern += " " + "%v";
            }
            widgetConfig = widgetHelper.getConfig().edit()
                    .text(textPattern)
                    .model(new ModelConfig(driverId, modelId, gson.fromJson(argStr, Object[].class)))
                    .end();
        } else {
            widgetConfig = widgetHelper.getConfig().edit()
                    .model(new ModelConfig(driverId, modelId, gson.fromJson(argStr, Object[].class)))
                    .end();
        }

        // The config is saved before the model name is looked up, so the model assignment persists
        // whatever happens with the prompt.
        App.getPanelManager().saveWidget(widgetConfig);

        if (widgetHelper.isTextSupported()) {
            // The name is taken from the model object that the bound service's driver returns for
            // the saved driver and model ids.
            String modelName = getService().getDriver(widgetConfig.model.driverId)
                    .getModel(widgetConfig.model.modelId).getName();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // If the key exists, the user already chose, and the stored boolean decides; the
            // default of true is never used because the key is present.
            if (prefs.contains("setModelNameAsText")) {
                // Set with no questions asked?
                boolean setText = prefs.getBoolean("setModelNameAsText", true);
                if (setText) {
                    setModelNameAsText(modelName);
                }
            } else {
                // Show a modal prompt
                ModelTextSetterFragment modelTextSetterFragment = ModelTextSetterFragment.newInstance(modelName);
                modelTextSetterFragment.show(getFragmentManager(), "set_model_as_text");
            }
        }
    }

    private void assignIcon(Intent data) {
        String widgetId = data.getStringExtra("widgetId");
        String iconFont = data.getStringExtra("font");
        String iconUnicode = data.getStringExtra("unicode");
        WidgetConfig currentConfig = App.getPanelManager().getWidget(widgetId);
        WidgetHelper widgetHelper = WidgetHelper.from(currentConfig);
        // Choosing an icon replaces the text: the font id and glyph are saved and the text is set
        // to the empty string.
        WidgetConfig widgetConfig = widgetHelper.getConfig().edit()
                .iconFont(iconFont)
                .iconUnicode(iconUnicode)
                .text("")  // Clear the text
                .end();

        App.getPanelManager().saveWidget(widgetConfig);
    }

    private void assignTextColor(Intent data) {
        String widgetId = data.getStringExtra("widgetId");
        // Color.BLACK is used if the result carries no textColor extra.
        int textColor = data.getIntExtra("textColor", Color.BLACK);
        WidgetConfig currentConfig = App.getPanelManager().getWidget(widgetId);
        WidgetHelper widgetHelper = WidgetHelper.from(currentConfig);
        WidgetConfig widgetConfig = widgetHelper.getConfig().edit()
                .textColor(textColor)
                .end();

        App.getPanelManager().saveWidget(widgetConfig);
    }

    /**
     * Puts the model name and a space in front of the current text; for example, "Kitchen" and
     * "Temp %v" give "Kitchen Temp %v".
     */
    private void setModelNameAsText(String modelName) {
        WidgetConfig currentConfig = App.getPanelManager().getWidget(mWidgetId);
        WidgetHelper widgetHelper = WidgetHelper.from(currentConfig);
        String textPattern = widgetHelper.getConfig().text;
        WidgetConfig widgetConfig = widgetHelper.getConfig().edit()
                .text(modelName + " " + textPattern)
                .end();

        App.getPanelManager().saveWidget(widgetConfig);
    }

    /* Starting model editor activity */
    public void onEvent(E.OpenModelEditor event) {
        Log.d(tag, "OpenModelEditor event received");
        Intent intent = new Intent(this, ModelEditorActivity.class);
        intent.putExtra("panelId", mPanelId);
        intent.putExtra("widgetId", mWidgetId);
        // The request code ties the editor's result back to onActivityResult; under EventBus
        // naming, plain onEvent handlers run on the posting thread.
        startActivityForResult(intent, MODEL_EDITOR_REQUEST_CODE);
    }

    public void onEvent(E.OpenIconEditor event) {
        Log.d(tag, "OpenIconEditor event received");
        Intent intent = new Intent(this, IconGalleryActivity.class);
        intent.putExtra("panelId", mPanelId);
        intent.putExtra("widgetId", mWidgetId);
        WidgetConfig widgetConfig = App.getPanelManager().get(mPanelId).get(mWidgetId);
        // The widget type is sent as the widgetName extra.
        intent.putExtra("widgetName", widgetConfig.widgetType);
        startActivityForResult(intent, ICON_EDITOR_REQUEST_CODE);
    }

    public void onEvent(E.OpenColorEditor event) {
        Log.d(tag, "OpenColorEditor event received");
        Intent intent = new Intent(this, ColorEditorActivity.class);
        intent.putExtra("panelId", mPanelId);
        intent.putExtra("widgetId", mWidgetId);
        WidgetConfig widgetConfig = App.getPanelManager().get(mPanelId).get(mWidgetId);
        // The current color is passed so the color editor starts from it.
        intent.putExtra("textColor", widgetConfig.textColor);
        startActivityForResult(intent, COLOR_EDITOR_REQUEST_CODE);
    }

    // Refresh the fragments if the panel is modified
    public void onEventMainThread(E.PanelModified event) {
        // onEventMainThread delivers on the UI thread, which this handler needs because it touches
        // views and may finish the activity.
        Log.d(tag, "PanelModified event received");
        // Events for other panels are ignored.
        if (event.panelId.equals(mPanelId)) {
            if (App.getPanelManager().get(mPanelId) == null) {
                // The panel no longer exists
                Log.d(tag, "close widget editor. Current panel was removed");
                finish();
            } else {
                WidgetConfig widgetConfig = App.getPanelManager().getWidget(mWidgetId);
                if (widgetConfig == null) {
                    // The widget has been removed
                    Log.d(tag, "close widget editor. Current widget was removed from panel config");
                    finish();
                } else {
                    // Refresh the fragments, keeping the current tab
                    ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
                    // The current tab is remembered before the rebuild so the user stays on the
                    // same tab.
                    int tabPos = viewPager.getCurrentItem();
                    setupPagerAdapter(tabPos);
                }
            }
        }
    }

    // Log modifications of the edited widget
    public void onEventMainThread(E.WidgetModified event) {
        // Only modifications of the edited widget are logged; nothing else is done.
        if (event.widgetId.equals(mWidgetId)) {
            Log.d(tag, "WidgetModified event received:" + event.widgetId);
        }
    }

    // Prefix the widget text with the chosen model name
    public void onEvent(E.WidgetTextSet event) {
        Log.d(tag, "WidgetTextSet event received: modelName " + event.modelName);
        setModelNameAsText(event.modelName);
    }


    /**
     * Each method looks the config up again by panelId and widgetId instead of caching it, so
     * after a rebuild the count, titles and fragments match the widget's current type. getItem
     * creates a fresh fragment, and FragmentStatePagerAdapter may call it again for positions
     * whose fragments it has dropped.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        private String panelId;
        private String widgetId;

        public TabPagerAdapter(FragmentManager mgr, String panelId, String widgetId) {
            super(mgr);
            this.panelId = panelId;
            this.widgetId = widgetId;
        }

        @Override
        public int getCount() {
            WidgetConfig widgetConfig = App.getPanelManager().get(panelId).get(widgetId);
            WidgetHelper widgetHelper = WidgetHelper.from(widgetConfig);
            return widgetHelper.getEditorTabCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            WidgetConfig widgetConfig = App.getPanelManager().get(panelId).get(widgetId);
            WidgetHelper widgetHelper = WidgetHelper.from(widgetConfig);

            // WidgetHelper gives a string resource id, which is resolved to text here.
            int resId = widgetHelper.getEditorTabTitle(position);
            return getString(resId);
        }

        @Override
        public Fragment getItem(int position) {
            WidgetConfig widgetConfig = App.getPanelManager().get(panelId).get(widgetId);
            WidgetHelper widgetHelper = WidgetHelper.from(widgetConfig);

            return widgetHelper.getEditorTabFragment(position);
        }
    }
}
