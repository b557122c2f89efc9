/*
 * Describes one share target: an id, a display name, a logo drawable, the app it refers to and a
 * format number, all set by the constructor and only read after that.
 */
package de.jalviria.subliminal.models;

import android.graphics.drawable.Drawable;

public class Shareitem {
    private Integer id;
    private String name;
    private Drawable logo;
    private String app;
    private int format = 0;
    public Shareitem(Integer id, String name, Drawable logo, String app, int format) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.app = app;
        this.format = format;
    }

    public Integer getId() {return id;}
    public String getName() {return this.name;}
    public Drawable getImage() {return this.logo;}
    public String getApp() {return this.app;}
    public int getFormat() {return this.format;}
}
