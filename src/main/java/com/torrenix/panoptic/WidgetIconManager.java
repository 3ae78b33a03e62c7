/*
 * Loads two icon fonts from the app's assets when it is constructed and builds a flat list of Icon
 * entries, each pairing one glyph string with its font id and typeface. Glyphs from the first
 * array are added first, then those from the second, so the list keeps array order. The typefaces
 * are also kept in a map under the ids "entypo" and "entypo-social", so a caller that has stored
 * only a font id can get the typeface back through getTypeface. All loading happens in the
 * constructor; the class does not change the list or map afterwards.
 */
package com.torrenix.panoptic;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the Entypo icon fonts and lists the glyphs available as widget icons.
 */
public class WidgetIconManager {
    private static final String tag = "WidgetIconManager";

    /**
     * Filled only by the constructor, in array order, first-font glyphs before second-font glyphs.
     */
    private List<Icon> mIcons = new ArrayList<Icon>();
    /**
     * Keys are the same id strings given to each Icon, so getTypeface(icon.getFontId()) returns
     * that icon's typeface.
     */
    private Map<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

    /**
     * Value holder whose fields are set only in the constructor and exposed only through getters.
     * It is an inner class, so each Icon keeps a reference to the manager that created it.
     */
    public class Icon {
        private String mUnicode;
        private String mFontId;
        private Typeface mTypeface;

        /**
         * Every Icon from the same font receives the same Typeface instance rather than loading
         * its own.
         */
        public Icon(String unicode, String fontId, Typeface tf) {
            this.mUnicode = unicode;
            this.mFontId = fontId;
            this.mTypeface = tf;
        }

        /**
         * The glyph text; it renders as intended only when drawn with the matching typeface.
         */
        public String getUnicode() {
            return mUnicode;
        }

        /**
         * The id string stored with a widget config lets the typeface be found again later.
         */
        public String getFontId() {
            return mFontId;
        }

        public Typeface getTypeface() {
            return mTypeface;
        }
    }

    // Entypo glyphs
    private String[] entypoUnicodes = {
            "\uD83D\uDCDE",
            "\uD83D\uDCF1",
            "\uE789",
            "\uE723",
            "✉",
            "\uD83D\uDD3F",
            "✎",
            "✒",
            "\uD83D\uDCCE",
            "\uE777",
            "\uE712",
            "\uE713",
            "➦",
            "\uD83D\uDC64",
            "\uD83D\uDC65",
            "\uE700",
            "\uE722",
            "\uE715",
            "\uE724",
            "\uE727",
            "\uE728",
            "➢",
            "\uD83C\uDFAF",
            "\uE73C",
            "\uE73E",
            "♥",
            "♡",
            "★",
            "☆",
            "\uD83D\uDC4D",
            "\uD83D\uDC4E",
            "\uE720",
            "\uE718",
            "❞",
            "⌂",
            "\uE74C",
            "\uD83D\uDD0D",
            "\uD83D\uDD26",
            "\uE716",
            "\uD83D\uDD14",
            "\uD83D\uDD17",
            "⚑",
            "⚙",
            "⚒",
            "\uD83C\uDFC6",
            "\uE70C",
            "\uD83D\uDCF7",
            "\uD83D\uDCE3",
            "☽",
            "\uD83C\uDFA8",
            "\uD83C\uDF42",
            "♪",
            "♫",
            "\uD83D\uDCA5",
            "\uD83C\uDF93",  // graduation cap
            "\uD83D\uDCD5",
            "\uD83D\uDCF0",
            "\uD83D\uDC5C",
            "✈",
            "\uE788",
            "\uE70A",
            "\uD83D\uDD54",
            "\uD83C\uDFA4",
            "\uD83D\uDCC5",
            "⚡",
            "⛈",
            "\uD83D\uDCA7",
            "\uD83D\uDCBF",
            "\uD83D\uDCBC",
            "\uD83D\uDCA8",
            "⏳",
            "\uD83D\uDEC7",
            "\uD83C\uDF94",
            "\uE776",
            "\uD83D\uDD11",
            "\uD83D\uDD0B",
            "\uD83D\uDCFE",
            "\uE7A1",
            "\uD83D\uDCFD",
            "☕",
            "\uD83D\uDE80",
            "\uE79A",
            "\uD83D\uDEC6",
            "\uD83D\uDEC8",  // info circle
            "\uD83C\uDF0E",  // earth globe
            "⌨",
            "\uE74E",
            "\uE74D",
            "\uE76B",
            "\uE76A",
            "\uE769",
            "\uE768",
            "\uD83D\uDD05",
            "\uD83D\uDD06",
            "◑",
            "\uE714",
            "\uD83D\uDCBB",
            "∞",
            "\uD83D\uDCA1",
            "\uD83D\uDCB3",
            "\uD83D\uDCF8",
            "✇",
            "\uD83D\uDCCB",
            "\uE73D",
            "\uD83D\uDCE6",
            "\uD83C\uDFAB",
            "\uE73A",
            "\uD83D\uDCF6",
            "\uD83D\uDCFF",
            "\uD83D\uDCA6",
            "\uF601",
            "\uD83D\uDCC8",
            "◴",
            "\uD83D\uDCCA",
            "\uD83D\uDD3E",
            "\uD83D\uDD12",
            "\uD83D\uDD13",
            "\uE741",
            "\uE740",
            "✓",
            "❌",
            "⊟",
            "⊞",
            "❎",
            "⊖",
            "⊕",
            "✖",
            "➖",
            "➕",
            "⌫",
            "\uD83C\uDFAB",  // ticket
            "ℹ",

            "\uE705",
            "❓",
            "\uE704",
            "⚠",
            "\uD83D\uDD04",
            "⟳",
            "⟲",
            "\uD83D\uDD00",
            "\uD83D\uDD19",
            "↳",
            "\uE717",
            "\uD83D\uDD01",
            "\uE771",
            "↰",
            "⇆",
            "\uE005",
            "\uE003",
            "⚏",
            "☰",
            "\uD83D\uDCC4",
            "\uE731",
            "\uE730",
            "\uE736",
            "\uE737",
            "\uD83C\uDF04",
            "\uD83C\uDFAC",
            "\uD83C\uDFB5",
            "\uD83D\uDCC1",
            "\uE800",
            "\uE729",
            "\uD83D\uDCE4",
            "\uD83D\uDCE5",
            "\uD83D\uDCBE", // floppy disk
            "\uE778",
            "☁",
            "\uE711",
            "\uD83D\uDD16",
            "\uD83D\uDCD1",  // tab
            "\uD83D\uDCD6",  // open book
            "▶",
            "‖",
            "●",
            "■",
            "⏩",
            "⏪",
            "⏮",
            "⏭",
            "\uE744",
            "\uE746",
            "⏷",
            "\uD83D\uDD0A",
            "\uD83D\uDD07",
            "\uD83D\uDD68",
            "\uD83D\uDD69",
            "\uD83D\uDD6A",
            "\uD83D\uDD6B",
            "\uD83D\uDD6C",
            "\uE4AD",
            "\uE4B0",
            "\uE4AF",
            "\uE4AE",
            "⬅",
            "⬇",
            "⬆",
            "➡",
            "\uE759",
            "\uE758",
            "\uE75B",
            "\uE75A",
            "◂",
            "▾",
            "▴",
            "▸",
            "\uE75D",
            "\uE75C",
            "\uE75F",
            "\uE75E",
            "\uE761",
            "\uE760",
            "\uE763",
            "\uE762",
            "\uE765",
            "\uE764",
            "\uE767",
            "\uE766",
            "←",
            "↓",
            "↑",
            "→",
            "\uE74F",
            "⏶",
            "⏵",
            "⏴",
            "\uD83D\uDD45",
            "\uD83D\uDD46",
            "\uD83D\uDD47",
            "\uD83D\uDD48",
            "\uD83D\uDD49",
            "\uD83D\uDD4A",
            "\uD83D\uDD4B",
            "\uD83D\uDD4C",
            "\uD83D\uDD4D",
            "\uD83D\uDD4E",
            "\uD83D\uDD4F",
            "\uD83D\uDDF9",
            "\uD83D\uDDFA",
    };

    // Entypo Social icon unicodes
    private String[] entypoSocialUnicodes = {
            "\uF300",
            "\uF301",
            "\uF303",
            "\uF304",
            "\uF306",
            "\uF307",
            "\uF309",
            "\uF30A",
            "\uF30C",
            "\uF30D",
            "\uF30E",
            "\uF30F",
            "\uF310",
            "\uF312",
            "\uF313",
            "\uF315",
            "\uF316",
            "\uF318",
            "\uF319",
            "\uF31B",
            "\uF31C",
            "\uF31E",
            "\uF31F",
            "\uF321",
            "\uF322",
            "\uF324",
            "\uF325",
            "\uF327",
            "\uF328",
            "\uF32A",
            "\uF32D",
            "\uF330",
            "\uF333",
            "\uF336",
            "\uF339",
            "\uF33A",
            "\uF33C",
            "\uF33F",
            "\uF342",
            "\uF345",
            "\uF348",
            "\uF34B",
            "\uF34E",
            "\uF351",
            "\uF354",
            "\uF357",
    };


    /**
     * Each font asset is loaded once and shared by all of its glyphs. Typeface.createFromAsset
     * throws if the asset cannot be loaded, so the manager is not constructed if either font file
     * is missing.
     */
    public WidgetIconManager(Context ctx) {
        Typeface entypo = Typeface.createFromAsset(ctx.getAssets(), "icon_fonts/Entypo.otf");
        for (String unicode : entypoUnicodes) {
            Icon icon = new Icon(unicode, "entypo", entypo);
            mIcons.add(icon);
        }
        // The map key must equal the fontId given to the Icons above, or getTypeface would not
        // find their typeface.
        mTypefaces.put("entypo", entypo);

        Typeface entypoSocial = Typeface.createFromAsset(ctx.getAssets(), "icon_fonts/Entypo-Social.otf");
        for (String unicode : entypoSocialUnicodes) {
            Icon icon = new Icon(unicode, "entypo-social", entypoSocial);
            mIcons.add(icon);
        }
        // Registered after its glyphs are added; order matters only for the list, not for the map.
        mTypefaces.put("entypo-social", entypoSocial);
    }

    public Typeface getTypeface(String id) {
        // Returns null for an id other than the two registered, as HashMap.get does for absent
        // keys.
        return mTypefaces.get(id);
    }

    public List<Icon> getIcons() {
        // Returns the internal list itself, not a copy, so a change made by a caller is visible in
        // later calls.
        return this.mIcons;
    }
}
