/*
 * A mutable holder for a label's normal color, highlighted color and typeface, with one getter and
 * one setter per field.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.Typeface;

public class ThemeLabel {
    /**
     * Colors are plain ints, the form Android color APIs such as Color.parseColor return.
     */
    private int normalColor;
    private int highlightedColor;
    private Typeface font;

    public ThemeLabel(int normalColor, int highlightedColor, Typeface font) {
        this.normalColor = normalColor;
        this.highlightedColor = highlightedColor;
        this.font = font;
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public int getHighlightedColor() {
        return highlightedColor;
    }

    public void setHighlightedColor(int highlightedColor) {
        this.highlightedColor = highlightedColor;
    }

    public Typeface getFont() {
        return font;
    }

    public void setFont(Typeface font) {
        this.font = font;
    }
}
