/*
 * Keeps one station of the list as eight text values set once by the constructor. The getters
 * return them unchanged, except the temperature colour, which is parsed on each call.
 */
package it.zenlano.materameteo;

import android.graphics.Color;

/**
 * Holds one weather station of the list. The temperature colour is kept as its "#RRGGBB" text.
 */
class WeatherStation
{
    private String id;
    private String title;
    private String date;
    private String time;
    private String temp;
    private String temp_color;
    private String stato;
    private String stato_text;

    /**
     * There are eight String parameters, so a swapped pair still compiles and the argument order
     * must be kept.
     */
    public WeatherStation(String id, String title, String date, String time, String temp, String temp_color, String stato, String stato_text)
    {
        this.id = id;
        this.title = title;
        this.date = date;
        this.time = time;
        this.temp = temp;
        this.temp_color = temp_color;
        this.stato = stato;
        this.stato_text = stato_text;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDate() { return date; }

    public String getTime() { return time; }

    public String getTemp() { return temp; }

    /**
     * Color.parseColor throws IllegalArgumentException unless temp_color is "#RRGGBB" or
     * "#AARRGGBB" text.
     */
    public int getTemp_color() { return Color.parseColor(temp_color); }

    public String getStato() { return stato; }

    public String getStato_text() { return stato_text; }

}
