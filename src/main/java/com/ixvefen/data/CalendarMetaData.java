/*
 * Serializable value object holding an int id, a name and two boolean flags, synced and
 * fbBirthday, with plain accessors and no validation.
 */
package com.ixvefen.data;

import java.io.Serializable;

public class CalendarMetaData implements Serializable {

    private int id;
    private boolean synced;
    private boolean fbBirthday;
    private String name;

    /**
     * Leaves id 0, name null and both flags false.
     */
    public CalendarMetaData() {

    }

    public CalendarMetaData(int id, String name, boolean synced, boolean fbBirthday) {
        this.id = id;
        this.name = name;
        this.synced = synced;
        this.fbBirthday = fbBirthday;
    }

    /**
     * Sets only the id; name stays null and both flags stay false.
     */
    public CalendarMetaData(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean getFbBirthday() {
        return fbBirthday;
    }

    public void setFbBirthday(boolean fbBirthday) {
        this.fbBirthday = fbBirthday;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
