/*
 * Holds one municipality's id, title, name and altitude as strings, set once in the constructor
 * and only read afterwards.
 */
package it.zenlano.materameteo;

class Comuni
{
    private String id;
    private String name;
    private String title;
    private String altitude;

    /**
     * The argument order is id, title, name, altitude, which differs from the field order.
     */
    public Comuni(String id, String title, String name, String altitude)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.altitude = altitude;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() { return name; }

    public String getAltitude() { return altitude; }

}
