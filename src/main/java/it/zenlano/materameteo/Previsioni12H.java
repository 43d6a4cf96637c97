/*
 * Keeps one hour's forecast as text values set once by the constructor; only the colour is
 * converted, and that happens on every getColor call.
 */
package it.zenlano.materameteo;

import android.graphics.Color;

/**
 * Holds one hour of the 12-hour forecast. The colour is kept as its "#RRGGBB" text.
 */
class Previsioni12H
{
    private String time;
    private String icon;
    private String temp;
    private String color;
    private String text;
    private String prec;

    public Previsioni12H(String time, String icon, String temp, String color, String text, String prec)
    {
        this.time = time;
        this.icon = icon;
        this.temp = temp;
        this.color = color;
        this.text = text;
        this.prec = prec;
    }

    public String getTime() { return time; }

    public String getIcon() { return icon; }

    public String getTemp() { return temp; }

    /**
     * Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
     * other text, so a bad colour fails here, when read, not when the object is built.
     */
    public int getColor() { return Color.parseColor(color); }

    public String getText() { return text; }

    public String getPrec() { return prec; }

}
