/*
 * Holds one panel's settings and widget configurations. Each change through setSettings, add, save
 * or remove persists the panel by id through the app's panel manager and posts a modification
 * event on the default EventBus. Gson converts the whole object to and from JSON.
 */
package com.torrenix.panoptic.content;

import com.google.gson.Gson;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PanelConfig {

    private static final String tag = "PanelConfig";

    public final String id;
    private int revision = 0;
    private String name;
    private String display;
    private boolean published = true;
    private final List<WidgetConfig> widgets = new ArrayList<>();

    public PanelConfig(String id, String name, String display) {
        this.id = id;
        this.name = name;
        this.display = display;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getName() {
        return this.name;
    }

    public boolean isPublished() {
        return this.published;
    }

    public void setSettings(String name, boolean published) {
        this.published = published;
        this.name = name;
        App.getPanelManager().save(id);
        EventBus.getDefault().post(new E.PanelModified(id, null, false));
    }

    public List<WidgetConfig> getWidgets() {
        // Returns a copy, so callers cannot add or remove widgets without going through the
        // saving, event-posting methods.
        return new ArrayList<>(widgets);
    }

    public void add(WidgetConfig wc) {
        // Any id the caller set is replaced by a fresh one from the panel manager; the edited copy
        // is what gets stored and posted.
        wc = wc.edit().id(App.getPanelManager().uuid()).end();
        widgets.add(wc);
        App.getPanelManager().save(id);
        EventBus.getDefault().post(new E.WidgetModified(id, wc.id, wc));
    }

    public void save(WidgetConfig wc) {
        // The old entry with the same id is dropped and the new one appended, so an edited widget
        // moves to the list end; an unknown id is simply appended with its own id. Breaking right
        // after the removal stops iteration over the changed list.
        for (WidgetConfig old : widgets) {
            if (old.id.equals(wc.id)) {
                widgets.remove(old);
                break;
            }
        }
        widgets.add(wc);
        EventBus.getDefault().post(new E.WidgetModified(id, wc.id, wc));
        App.getPanelManager().save(id);
    }

    public void remove(String widgetId) {
        // An unknown id changes nothing and triggers no event or save.
        for (WidgetConfig wc : widgets) {
            if (wc.id.equals(widgetId)) {
                widgets.remove(wc);
                EventBus.getDefault().post(new E.WidgetModified(id, widgetId, null));
                App.getPanelManager().save(id);
                break;
            }
        }
    }

    public WidgetConfig get(String widgetId) {
        for (WidgetConfig wc : widgets) {
            if(wc.id.equals(widgetId)) {
                return wc;
            }
        }
        return null;
    }

    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static PanelConfig fromJson(String json) throws IOException {
        final Gson gson = new Gson();
        InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
        return gson.fromJson(new InputStreamReader(is, "UTF-8"), PanelConfig.class);
    }
}
