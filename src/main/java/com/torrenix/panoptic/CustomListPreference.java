/*
 * List preference with a custom dialog layout whose entries are orientation options; it preselects
 * the stored orientation each time the dialog opens.
 */
package com.torrenix.panoptic;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import trikita.log.Log;

public class CustomListPreference extends ListPreference {
    
    private static final String tag = "CustomListPreference";

	public CustomListPreference(Context context, AttributeSet attrs)
    { 
          super(context, attrs);
          setDialogLayoutResource(R.layout.dlg_custom_list_preference);
    }

	@Override
    protected View onCreateDialogView() {
		  Log.d(tag, "onCreateDialogView");
          setEntries(R.array.orientation_pref_entries);
          setEntryValues(R.array.orientation_pref_entry_values);
          setValueIndex(getInitializeIndex());
          return super.onCreateDialogView();
    }

	private int getInitializeIndex() {
         // Reads the orientation_pref key directly and defaults to index 1. A stored value that is
         // not an integer makes valueOf throw.
         String index = getSharedPreferences().getString("orientation_pref","1");
         return Integer.valueOf(index);
	}
 

}
