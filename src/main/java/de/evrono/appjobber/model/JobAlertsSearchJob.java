/*
 * A saved search job, with an id, a description, a reward amount and currency, and the geometries
 * it covers as id/name pairs. parse never throws: it fills fields in order and keeps whatever was
 * set before the first missing or malformed key. getRewardFormatted builds its text from reward
 * and currency at each call.
 */
package de.evrono.appjobber.model;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertsSearchJob implements Serializable {

    private static final long serialVersionUID = -755958076780091810L;

    private final List<JobAlertsGeometryEntry> geometries = new Vector<JobAlertsGeometryEntry>();
    private int id;
    private String description;

    private String rewardFormatted;
    private double reward;
    private String currency;

    /**
     * Order matters here. Reward is read last, so a failure in any earlier key leaves it at 0.0.
     * For example, a missing "description" leaves description, currency, geometries and reward at
     * their defaults.
     */
    public static JobAlertsSearchJob parse(JSONObject json) {

        JobAlertsSearchJob result = new JobAlertsSearchJob();

        try {
            result.id = json.getInt("id");
            result.description = json.getString("description");
            result.rewardFormatted = json.getString("reward_formatted");
            // An absent currency defaults to "EUR".
            result.currency = json.optString("currency", "EUR");
            JSONArray geometries = json.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                JSONObject entryJ = geometries.getJSONObject(i);
                // The entry parser returns null on failure, so this list can hold null items.
                result.geometries.add(JobAlertsGeometryEntry.parse(entryJ));
            }
            result.reward = json.getDouble("reward");
        } catch (JSONException e) {
            return result;
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Formatted in the default locale with the stored currency code, e.g. 3.0 with "EUR" in a US
     * locale gives "€3.00".
     */
    public String getRewardFormatted() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(this.currency);
        format.setCurrency(currency);
        return format.format(reward);

    }

    public double getReward() {
        return reward;
    }

    /**
     * Returns the backing list itself, so callers' changes show up here.
     */
    public List<JobAlertsGeometryEntry> getGeometries() {
        return geometries;
    }

    /**
     * One id/name pair naming a geometry that the search job covers.
     */
    public static class JobAlertsGeometryEntry implements Serializable {

        private static final long serialVersionUID = -6684749022864000235L;

        public final int id;
        public final String name;

        /**
         * Returns null instead of throwing when id or name is missing.
         */
        public static JobAlertsGeometryEntry parse(JSONObject json) {

            try {
                return new JobAlertsGeometryEntry(json.getInt("id"), json.getString("name"));
            } catch (JSONException e) {
                return null;
            }
        }

        JobAlertsGeometryEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
