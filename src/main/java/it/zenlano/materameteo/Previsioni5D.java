/*
 * Keeps one forecast day as fifteen text values. The day and the night each have their own icon,
 * description, rain amount, rain probability, wind gusts and wind direction, and there are also
 * the date and the day's maximum and minimum temperature. The constructor sets them once and the
 * getters only return them. Nothing is parsed or converted, so every value is shown exactly as the
 * caller supplied it.
 */
package it.zenlano.materameteo;

/**
 * Holds one day of the following days' forecast, with its day and night halves.
 */
class Previsioni5D
{
    private String date;
    private String iconDay;
    private String iconNight;
    private String textDay;
    private String textNight;
    private String tempMax;
    private String tempMin;
    private String rainDay;
    private String rainNight;
    private String rainProbDay;
    private String rainProbNight;
    private String windGustsDay;
    private String windGustsNight;
    private String windDirDay;
    private String windDirNight;

    /**
     * All fifteen parameters are Strings, so the compiler cannot catch a swapped pair. Callers
     * must follow this order: date first, then icons, texts and temperatures, then rain, rain
     * probability, gusts and wind direction, each with day before night.
     */
    public Previsioni5D(String date, String iconDay, String iconNight, String textDay, String textNight, String tempMax, String tempMin,
                        String rainDay, String rainNight, String rainProbDay, String rainProbNight,
                        String windGustsDay, String windGustsNight, String windDirDay, String windDirNight)
    {
        this.date = date;
        this.iconDay = iconDay;
        this.iconNight = iconNight;
        this.textDay = textDay;
        this.textNight = textNight;
        this.tempMax = tempMax;
        this.tempMin = tempMin;
        this.rainDay = rainDay;
        this.rainNight = rainNight;
        this.rainProbDay = rainProbDay;
        this.rainProbNight = rainProbNight;
        this.windGustsDay = windGustsDay;
        this.windGustsNight = windGustsNight;
        this.windDirDay = windDirDay;
        this.windDirNight = windDirNight;
    }

    public String getDate() { return date; }

    public String getIconDay() { return iconDay; }

    public String getIconNight() { return iconNight; }

    public String getTextDay() { return textDay; }

    public String getTextNight() { return textNight; }

    public String getTempMax() { return tempMax; }

    public String getTempMin() { return tempMin; }

    public String getRainDay() { return rainDay; }

    public String getRainNight() { return rainNight; }

    public String getRainProbDay() { return rainProbDay; }

    public String getRainProbNight() { return rainProbNight; }

    public String getWindGustsDay() { return windGustsDay; }

    public String getWindGustsNight() { return windGustsNight; }

    public String getWindDirDay() { return windDirDay; }

    public String getWindDirNight() { return windDirNight; }

}
