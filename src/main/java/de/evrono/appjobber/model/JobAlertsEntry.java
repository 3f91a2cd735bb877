/*
 * One job-type entry inside an alert geometry, with an id, a name, a job count, a summed reward
 * with its currency code, and an optional location read from WKT text. Instances come only from
 * parse, because the constructor is private.
 */
package de.evrono.appjobber.model;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertsEntry implements Serializable {

    private static final long serialVersionUID = -6877726226302840471L;

    /**
     * id, name, currency, job_count and reward_sum are required, and a missing one throws
     * JSONException.
     */
    public static JobAlertsEntry parse(JSONObject obj) throws JSONException {

        JobAlertsEntry result = new JobAlertsEntry();
        result.mId = obj.getInt("id");
        result.mName = obj.getString("name");
        result.mCurrency = obj.getString("currency");
        result.mCount = obj.getInt("job_count");
        result.mRewardSum = obj.getDouble("reward_sum");

        if (obj.has("location")) {

            WKTReader reader = new WKTReader();

            try {
                // The text is read as WKT and cast to a point, and Coordinates receives the
                // point's Y before its X.
                Point loc = (Point) reader.read(obj.getString("location"));
                result.location = new Coordinates(loc.getY(), loc.getX());
            } catch (ParseException e) {
                // Unparseable WKT is handled like an absent key, so getLocation may return null.
                result.location = null;
            }
        }

        return result;
    }

    private Coordinates location;
    private String mCurrency;
    private double mRewardSum;
    private int mId;
    private int mCount;
    private String mName;

    private JobAlertsEntry() {

    }

    public int getId() {
        return mId;
    }

    public Coordinates getLocation() {
        return location;
    }

    public double getRewardSum() {
        return mRewardSum;
    }

    /**
     * Uses the device's default locale for layout and this entry's currency code for the symbol;
     * e.g. 12.5 with "EUR" in a US locale gives "€12.50". Currency.getInstance throws
     * IllegalArgumentException for a code that is not ISO 4217.
     */
    public String getRewardSumFormatted() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(mCurrency);
        format.setCurrency(currency);
        return format.format(mRewardSum);
    }

    public String getName() {
        return mName;
    }

    public int getCount() {
        return mCount;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
