/*
 * Lets the user pick a text colour for a panel or widget and hands it back to the calling activity
 * as a result. The calling intent supplies panelId and/or widgetId plus the starting textColor.
 * Leaving through the home button or back returns RESULT_OK with the same ids and the picker's
 * current colour. The service hooks inherited from BinderActivity are left empty.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import trikita.log.Log;

public class ColorEditorActivity extends BinderActivity implements ColorPicker.OnColorChangedListener {

	private static final String tag = "ColorEditorActivity";
	
    private ColorPicker mColorPicker;
    private String mPanelId, mWidgetId;
    
    
    @Override
    protected void serviceConnected() {
    	
    }
    
    
    @Override
    protected void onResumeFinished() {
    	
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedInstanceState);

		// At least one of the two ids is required; with neither, the activity closes before any
		// layout is set.
		mPanelId = getIntent().getStringExtra("panelId");
		mWidgetId = getIntent().getStringExtra("widgetId");
		if (mPanelId == null && mWidgetId == null) {
			this.finish();
		} else {
			this.setContentView(R.layout.act_color_editor);
			
			final ActionBar ab = getActionBar();
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(this.getResources().getString(R.string.color_editor_activity_title));
			
			mColorPicker = (ColorPicker) findViewById(R.id.colorpicker);
			SVBar svBar = (SVBar) findViewById(R.id.svbar);
			OpacityBar opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
			
			mColorPicker.addSVBar(svBar);
			mColorPicker.addOpacityBar(opacityBar);
			// Starts from the caller's textColor extra, or red when it is absent.
			mColorPicker.setColor(this.getIntent().getIntExtra("textColor", Color.RED));
			
			mColorPicker.setOnColorChangedListener(this);
			
		}
	}
	

	/**
	 * Left empty: the colour is read from the picker only when the activity is left.
	 */
	@Override
	public void onColorChanged(int color) {

	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {     
		Log.d(tag, "onSaveInstanceState()");
		outState.putString("panelId", mPanelId);
		outState.putString("widgetId", mWidgetId);
		outState.putInt("color", mColorPicker.getColor());
		// The old centre colour is saved too, so the picker's before/after comparison survives
		// recreation.
		outState.putInt("oldColor", mColorPicker.getOldCenterColor());
		outState.putInt("color", mColorPicker.getColor());
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {     
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(tag, "onRestoreInstanceState()");
		mPanelId = savedInstanceState.getString("panelId");
		mWidgetId = savedInstanceState.getString("widgetId");
		// Runs after onCreate has built the picker, so these values replace the colour taken from
		// the intent.
		mColorPicker.setColor(savedInstanceState.getInt("color"));
		mColorPicker.setOldCenterColor(savedInstanceState.getInt("oldColor"));
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(tag, "onCreateOptionsMenu");
	    final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.text_color_editor_options_menu, menu);
	    return(super.onCreateOptionsMenu(menu));
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
  		  Log.d(tag, "set color " + mColorPicker.getColor());
			Intent data = new Intent();
			data.putExtra("panelId", mPanelId);
			data.putExtra("widgetId", mWidgetId);
    		data.putExtra("textColor", mColorPicker.getColor());
    		this.setResult(RESULT_OK, data);
    		this.finish();
        } else if (item.getItemId() == R.id.om_set_to_default) {
			  // Reset to default keeps the current colour as the old centre, so the user can still
			  // compare against it, and then switches to black.
			  mColorPicker.setOldCenterColor(mColorPicker.getColor());
			  mColorPicker.setColor(Color.BLACK);
        } else {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

	
	@Override
	public void onBackPressed() {
	  Log.d(tag, "set color " + mColorPicker.getColor());
		Intent data = new Intent();
		data.putExtra("panelId", mPanelId);
		data.putExtra("widgetId", mWidgetId);
		data.putExtra("textColor", mColorPicker.getColor());
		// Back commits the colour rather than cancelling; the result matches the home button's.
		this.setResult(RESULT_OK, data);
		this.finish();
	}


}
