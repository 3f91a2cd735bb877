/*
 * Holds a currency's reward filter thresholds and which of them are selected, and stores them as
 * JSON under one key in the "evrono" shared preferences. toJSON and parse use the same four keys.
 * parse fills a missing currency or abbreviation with 1 and the euro sign, and selects only the
 * first threshold when no selection array is stored. retriveFromSharedPreference falls back to a
 * single 1.0 threshold in euro when nothing is stored or the text is not valid JSON. filter and
 * selected are parallel lists read with the same index.
 */
package de.evrono.appjobber.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardFilterOptions {
    private static final String KEY_CURRENCYID = "currencyid";
    private static final String KEY_ABBREVIATION = "abbreviation";
    private static final String KEY_FILTEROPTIONS = "filter_options";
    private static final String KEY_SELECTEDOPTIONS = "selected_options";

    private static final String PREFERENCE_KEY = "rewardFitler";

    private final int currencyid;
    private final String abbreviation;
    private final List<Double> filter;
    private final List<Boolean> selected;

    /**
     * The given filter list is kept by reference. For example, 3 thresholds give the selection
     * [true, false, false], and an empty filter gives an empty selection.
     */
    public RewardFilterOptions(int currencyid, String abbreviation, List<Double> filter) {
        this.currencyid = currencyid;
        this.abbreviation = abbreviation;
        this.filter = filter;

        // only the first entry is selected
        this.selected = new Vector<Boolean>();
        for(int i=0; i<filter.size(); i++) {
            selected.add(i==0);
        }
    }

    /**
     * Takes the stored selection as is; its length is not checked against the filter's.
     */
    private RewardFilterOptions(int currencyid, String abbreviation, List<Double> filter, List<Boolean> selected) {
        this.currencyid = currencyid;
        this.abbreviation = abbreviation;
        this.filter = filter;
        this.selected = selected;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        // A NaN or infinite threshold makes the array put throw. The exception is swallowed here,
        // so the object returned then lacks the keys not yet written.
        try {
            obj.put(KEY_CURRENCYID, currencyid);
            obj.put(KEY_ABBREVIATION, abbreviation);

            JSONArray jaFilter = new JSONArray();
            for(Double d : filter) jaFilter.put(d.doubleValue());
            obj.put(KEY_FILTEROPTIONS, jaFilter);

            JSONArray jaSelected = new JSONArray();
            for(Boolean b : selected) jaSelected.put(b.booleanValue());
            obj.put(KEY_SELECTEDOPTIONS, jaSelected);
        } catch (JSONException e) {
        }
        return obj;
    }

    public int getCurrencyID() {
        return currencyid;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public List<Double> getFilter() {
        return filter;
    }

    public boolean isSelected(int idx) {
        // An index outside the list throws, unlike setSelected, which ignores it.
        return selected.get(idx);
    }

    public double getSelectedFilter() {
        // Returns the first selected threshold. For example, filter [1, 5, 10] with selection
        // [false, true, true] gives 5, and no selection gives 0.
        for(int i=0; i<filter.size(); i++) {
            if(isSelected(i)) return filter.get(i);
        }
        return 0;
    }

    /**
     * Other entries are left unchanged, so several thresholds can be selected at once.
     */
    public void setSelected(int idx, boolean selected) {
        if(idx < 0 || idx >= this.selected.size()) return;
        this.selected.set(idx, selected);
    }

    public void saveToSharedPreference(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("evrono", Context.MODE_PRIVATE);
        sp.edit().putString(PREFERENCE_KEY, toJSON().toString()).apply();
    }

    public static RewardFilterOptions retriveFromSharedPreference(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("evrono", Context.MODE_PRIVATE);
        try {
            // The empty default makes the JSONObject constructor throw, which leads to the default
            // options.
            return parse(sp.getString(PREFERENCE_KEY, ""));
        } catch (JSONException e) {
            // return default
            return new RewardFilterOptions(1, "\u20ac", Collections.singletonList(1.0));
        }
    }

    public static RewardFilterOptions parse(String jsonStr) throws JSONException {
        JSONObject jo = new JSONObject(jsonStr);
        // optInt gives 1 when the key is absent or not numeric.
        int currencyID = jo.optInt(KEY_CURRENCYID, 1);
        String abbreviation = jo.optString(KEY_ABBREVIATION, "\u20ac");

        List<Double> filter = new Vector<Double>();
        // getJSONArray throws when the thresholds are missing, so the whole parse fails.
        JSONArray filterArray = jo.getJSONArray(KEY_FILTEROPTIONS);
        for(int i=0; i<filterArray.length(); i++) {
            // Each entry goes through its string form into Double.valueOf, so 2.5 gives 2.5. A
            // non-numeric string throws NumberFormatException, which is not caught as a
            // JSONException by retriveFromSharedPreference.
            filter.add(Double.valueOf(filterArray.optString(i, "-1")));
        }

        if(jo.has(KEY_SELECTEDOPTIONS)) {
            List<Boolean> selected = new Vector<Boolean>();
            JSONArray ja = jo.getJSONArray(KEY_SELECTEDOPTIONS);
            for(int i=0; i<ja.length(); i++) {
                // Entries that are not booleans are read as false.
                selected.add(ja.optBoolean(i, false));
            }

            return new RewardFilterOptions(currencyID, abbreviation, filter, selected);
        }

        return new RewardFilterOptions(currencyID, abbreviation, filter);
    }
}
