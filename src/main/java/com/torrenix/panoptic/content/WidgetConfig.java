/*
 * Holds one widget's settings as an immutable value (all fields final), with the nested
 * MutableWidgetConfig as the only public way to build or change one. A new widget starts from
 * create(), which returns an empty builder; an existing one is changed by edit(), which copies
 * every field into a builder. The builder's setters return the builder so calls can be chained,
 * and end() produces a new WidgetConfig. A copy made with edit().end() is a separate instance but
 * shares the same ModelConfig reference.
 */
package com.torrenix.panoptic.content;

/**
 *   Class to hold a widget configuration that can be persisted 
 *   to (shared) storage.
 * 
 */
public class WidgetConfig {
	public static final String BUTTON_WIDGET_NAME = "Button";
	public static final String TEXTVIEW_WIDGET_NAME = "TextView";
	public static final String SLIDER_WIDGET_NAME = "Slider";
	public static final String TOGGLE_BUTTON_WIDGET_NAME = "ToggleButton";
	public static final String PROGRESSBAR_WIDGET_NAME = "ProgressBar";

	public final String id;
	public final String widgetType;
	public final float left, right, top, bottom;
	public final String text;
	public final int textAlign;
	public final String font;
	public final int textSize;
	public final int textColor;
	public final ModelConfig model;              // the settings associated with the widget
	public final String iconFont;
	public final String iconUnicode;
	public final boolean fitToSize;
	

	/**
	 * Gives the defaults: zero bounds, null text and model, font "default" and textColor
	 * 0xff000000; the builder from create() does not use these, so it starts with font null and
	 * textColor 0 unless they are set.
	 */
	protected WidgetConfig() {
		id = null;
		widgetType = null;
		left = top = bottom = right = 0f;
		text = null;
		textAlign = 0;
		font = "default";
		textSize = 0;
		textColor = 0xff000000;
		model = null;
		iconFont = null;
		iconUnicode = null;
		fitToSize = false;
	}
	
	
	/**
	 * Every field of the returned builder holds the Java default (null, 0, 0f or false) until a
	 * setter assigns it, so id and widgetType stay null unless set.
	 */
	public static MutableWidgetConfig create() {
		return new MutableWidgetConfig();
	}
	

	/**
	 * Each call returns a fresh builder, so changes made through it leave this instance untouched
	 * until end() is called and its result is used.
	 */
	public MutableWidgetConfig edit() {
		return new MutableWidgetConfig(this);
	}

	

	/**
	 *    Pseudo builder pattern. 
	 * 
	 */
	public static class MutableWidgetConfig {
		public String id;
		public String widgetType;
		public float left, right, top, bottom;
		public String text;
		public int textAlign;
		public String font;
		public int textSize;
		public int textColor;
		public ModelConfig model;              // the settings associated with the widget
		public String iconFont;
		public String iconUnicode;
		public boolean fitToSize;
		
		
		public MutableWidgetConfig() {		
		}
		
		
		/**
		 * Copies field by field; model is copied as a reference, so the builder and the source
		 * share one ModelConfig.
		 */
		public MutableWidgetConfig(WidgetConfig config) {
			this.id = config.id;
			this.widgetType = config.widgetType;
			this.left = config.left;
			this.right = config.right;
			this.top = config.top;
			this.bottom = config.bottom;
			this.text = config.text;
			this.textAlign = config.textAlign;
			this.font = config.font;
			this.textSize = config.textSize;
			this.textColor = config.textColor;
			this.model = config.model;
			this.iconFont = config.iconFont;
			this.iconUnicode = config.iconUnicode;
			this.fitToSize = config.fitToSize;
		}
		
		public MutableWidgetConfig id(String id) {
			this.id = id;
			return this;
		}
		
		
		public MutableWidgetConfig widgetType(String widget) {
			this.widgetType = widget;
			return this;
		}
		
		
		public MutableWidgetConfig left(float l) {
			this.left = l;
			return this;
		}
		
		
		public MutableWidgetConfig right(float r) {
			this.right = r;
			return this;
		}

		
		public MutableWidgetConfig top(float t) {
			this.top = t;
			return this;
		}
		
		
		public MutableWidgetConfig bottom(float b) {
			this.bottom = b;
			return this;
		}
		
		
		public MutableWidgetConfig text(String text) {
			this.text = text;
			return this;
		}
		
		
		public MutableWidgetConfig textAlign(int textAlign) {
			this.textAlign = textAlign;
			return this;
		}
		
		
		public MutableWidgetConfig textSize(int textSize) {
			this.textSize = textSize;
			return this;
		}
		
		
		public MutableWidgetConfig textColor(int color) {
			this.textColor = color;
			return this;
		}
		
		
		public MutableWidgetConfig font(String font) {
			this.font = font;
			return this;
		}
		
		
		public MutableWidgetConfig model(ModelConfig model) {
			this.model = model;
			return this;
		}
		
		
		public MutableWidgetConfig iconFont(String font) {
			this.iconFont = font;
			return this;
		}


		public MutableWidgetConfig iconUnicode(String unicode) {
			this.iconUnicode = unicode;
			return this;
		}

		
		public MutableWidgetConfig fitToSize(boolean fit) {
			this.fitToSize = fit;
			return this;
		}

		
		/**
		 * Can be called more than once; each call makes a new WidgetConfig from the builder's
		 * current fields, so later setter calls do not affect ones already built.
		 */
		public WidgetConfig end() {
			return new WidgetConfig(this);
		}
		
	}

	
	/**
	 * Must copy every builder field; a field added to both classes but not assigned here keeps its
	 * default in built configs.
	 */
	protected WidgetConfig(MutableWidgetConfig config) {
		this.id = config.id;
		this.widgetType = config.widgetType;
		this.left = config.left;
		this.right = config.right;
		this.top = config.top;
		this.bottom = config.bottom;
		this.text = config.text;
		this.textAlign = config.textAlign;
		this.font = config.font;
		this.textSize = config.textSize;
		this.textColor = config.textColor;
		this.model = config.model;
		this.iconFont = config.iconFont;
		this.iconUnicode = config.iconUnicode;
		this.fitToSize = config.fitToSize;
	}
	
	
}
