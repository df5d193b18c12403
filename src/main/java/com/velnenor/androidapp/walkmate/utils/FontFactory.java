package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Hands out the app's own typefaces from src/main/assets/fonts, loading each once and keeping
 * it until {@link #releaseResources()}.
 */
public final class FontFactory {

    /**
     * Digits of the chronometers on watches, headsets, widgets and reflexive texts.
     */
    private static final String LIQUID_CRYSTAL_BOLD = "fonts/liquid_crystal_bold.ttf";

    /**
     * Typewriter face of the Vivo partner banners.
     */
    private static final String VIVO_TYPEWRITER = "fonts/vivo_typewriter.ttf";

    private static FontFactory sInstance;

    private Typeface mLiquidCrystalBold;

    private Typeface mVivoTypewriter;

    private FontFactory() {
    }

    public static synchronized FontFactory getInstance() {
        if (sInstance == null) {
            sInstance = new FontFactory();
        }
        return sInstance;
    }

    public synchronized Typeface getLiquidCrystalBold(Context context) {
        if (mLiquidCrystalBold == null) {
            mLiquidCrystalBold = load(context, LIQUID_CRYSTAL_BOLD, Typeface.MONOSPACE, Typeface.BOLD);
        }
        return mLiquidCrystalBold;
    }

    public synchronized Typeface getVivoTypewritterFont(Context context) {
        if (mVivoTypewriter == null) {
            mVivoTypewriter = load(context, VIVO_TYPEWRITER, Typeface.MONOSPACE, Typeface.NORMAL);
        }
        return mVivoTypewriter;
    }

    /**
     * Drops the loaded typefaces; the next request loads them again.
     */
    public synchronized void releaseResources() {
        mLiquidCrystalBold = null;
        mVivoTypewriter = null;
    }

    /**
     * Loads a font from the assets. A package built without the assets gets the given system
     * family instead, so the text still shows.
     */
    private static Typeface load(Context context, String asset, Typeface family, int style) {
        try {
            return Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
        } catch (RuntimeException e) {
            Logger.LOGW(FontFactory.class.getSimpleName(), "Font " + asset + " not found: " + e);
            return Typeface.create(family, style);
        }
    }
}
