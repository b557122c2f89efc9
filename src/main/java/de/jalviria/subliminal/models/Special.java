/*
 * Holds a free-offer window for one module as separate year, month and day fields for its start
 * and end. It also holds a text that starts empty and is the only field that can be set after
 * construction.
 */
package de.jalviria.subliminal.models;

/**
 * A module offered for free between a start and an end date (months count from 0, as in Calendar).
 */
public class Special {
    private int start_year, start_month, start_day;
    private int end_year, end_month, end_day;
    private int module_id;
    private String text = "";

    /**
     * Values are stored exactly as passed. Nothing checks that the end falls after the start or
     * that the fields are in range.
     */
    public Special(int start_year, int start_month, int start_day, int end_year, int end_month, int end_day, int module_id) {
        this.start_year = start_year;
        this.start_month = start_month;
        this.start_day = start_day;
        this.end_year = end_year;
        this.end_month = end_month;
        this.end_day = end_day;
        this.module_id = module_id;
    }

    public int getStart_year() {return start_year;}
    public int getStart_month() {return start_month;}
    public int getStart_day() {return start_day;}
    public int getEnd_year() {return end_year;}
    public int getEnd_month() {return end_month;}
    public int getEnd_day() {return end_day;}
    public int getModule_id() {return module_id;}
    public String getText() {return text;}
    public void setText(String text) {this.text = text;}
}
