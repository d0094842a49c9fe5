package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

public class FontUtils {

    private static Typeface typeface;

    /**
     * The widget's own typeface, from the font in assets, loaded once.
     */
    public static synchronized Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(App.getInstance().getAssets(), "DejaVuSans-ExtraLight.ttf");
        }
        return typeface;
    }
}
