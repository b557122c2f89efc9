/*
 * Holds the version number known for one item of a given cVal type, found by its item id, with a
 * getter and setter for each value.
 */
package de.jalviria.subliminal.models;

import de.jalviria.subliminal.utils.cVal;

public class FileUpdate {
    private int item_id;
    private cVal type;
    private int version;

    // Constructor
    public FileUpdate(int item_id, cVal type, int version) {
        this.item_id = item_id;
        this.type = type;
        this.version = version;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public cVal getType() {
        return type;
    }

    public void setType(cVal type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
