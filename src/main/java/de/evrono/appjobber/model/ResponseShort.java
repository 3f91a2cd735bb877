/*
 * Reads a response summary from JSON, with a default for every missing key, and converts
 * second-based timestamps to Dates.
 */
package de.evrono.appjobber.model;

import java.util.Date;

import org.json.JSONObject;

public class ResponseShort {
    public final Date editUntil;
    public final SenseReport.STATE state;
    public final Date created;
    public final double reward;
    public final boolean paid;
    public final long id;
    public final long jobID;
    public final String description;
    public final String token;
    private final String currency;

    public ResponseShort(JSONObject ro) {
        this.currency = ro.optString("currency_code", "EUR");
        // Timestamps are seconds and are scaled to milliseconds; a missing value gives the epoch.
        this.editUntil = new Date(ro.optLong("edit_until", 0)*1000);
        this.created = new Date(ro.optLong("created",0)*1000);
        this.reward = ro.optDouble("reward", 1);
        this.paid = ro.optInt("paid", 0) == 1;
        this.state = SenseReport.STATE.parse(ro.optString("state", "under-reserve"));
        this.id = ro.optInt("id",0);
        this.jobID = ro.optInt("jobid",0);
        this.token = ro.optString("token", "");
        this.description = ro.optString("description", "");
    }

    public boolean canEdit() {
        // Editable only while the current time is before editUntil, so a missing edit_until
        // (epoch) means never editable.
        return new Date().before(editUntil);
    }

    public String getCurrency() {
        return currency;
    }
}
