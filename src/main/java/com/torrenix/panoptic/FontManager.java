/*
 * Builds, once at construction, an ordered list of named typefaces. The list starts with a
 * "default" entry backed by the platform default typeface, followed by each font file in
 * FONT_NAMES loaded from the app's assets under "fonts/". Lookups scan that list by exact name,
 * returning either the typeface or its index.
 */
package com.torrenix.panoptic;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
	private final static String tag = "FontManager";

	public class Font {
		private final String mName;
		private final Typeface mTypeface;
		
		public Font(String name, Typeface tf) {
			mName = name;
			mTypeface = tf;
		}

		public String getName() {
			return mName;
		}

		public Typeface getTypeface() {
			return mTypeface;
		}
	}
	
	
	private static final String[] FONT_NAMES = {
		"Aller_Bd.ttf", "Aller_LtIt.ttf", "Aller_Lt.ttf", "DejaVuSerif-Bold.ttf", 
		"DejaVuSerif.ttf", "Quicksand_Bold.otf", "Quicksand_Book.otf", "Sansation_Bold.ttf", 
		"Sansation_Light.ttf", "Sansation_Regular.ttf"
	};

	
	/**
	 * The constructor puts the "default" entry at index 0, and the asset fonts follow in
	 * FONT_NAMES order.
	 */
	private final List<Font> mFonts = new ArrayList<Font>();
	
	
	public FontManager(Context context) {
		super();
		
		this.mFonts.add(new Font("default", Typeface.DEFAULT));
		
		for (String font : FONT_NAMES) {
			final Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
			final Font f = new Font(font, tf);
			this.mFonts.add(f);
		}
	}

	public Typeface getTypeface(String fontId) {
		for(Font f : mFonts) {
			if(f.getName().equals(fontId)) {
				return f.getTypeface();
			}
		}		
		// No entry matched. A null fontId matches nothing either, so it also ends here.
		return null;
	}
	

	public int getFontPosition(String fontName) {
		int cnt = 0;
		for(Font f : mFonts) {
			if(f.getName().equals(fontName)) {
				return cnt;
			}
			cnt++;
		}		
		// Unknown names fall back to 0, the position of "default", so callers cannot tell an
		// unknown name from "default".
		return 0;
	}
	

	public List<Font> getFonts() {
		return mFonts;
	}
}
