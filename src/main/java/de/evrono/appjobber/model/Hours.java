package de.evrono.appjobber.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Structure saving as opening hours of a specific lcoation for a specific day
 */
public class Hours implements Serializable {
    private final String special;
    private final ArrayList<FromToTime> hours;

    public Hours(ArrayList<FromToTime> hours, String special) {
        this.special = special;
        this.hours = hours;
    }

    public boolean isEmpty() {
        return this.hours.isEmpty() && this.special == null;
    }

    public ArrayList<FromToTime> getHours() {
        return hours;
    }

    /**
     * @return Special infos like "ph": public holiday. Null if not defined
     */
    public String getSpecial() {
        return special;
    }

    public static class FromToTime implements Serializable {
        public final String from;
        public final String to;

        public FromToTime(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }
}
