/*
 * Models an opening-hours subtask: a free text, the whole-day options read from the task JSON, and
 * one Hours entry for each day in a seven-slot list. parseJSONTypeSpecific must run first, because
 * it creates the seven empty days that getHoursForDay, updateHours and getSubReport index into.
 * updateHours copies one Hours value into every checked day. getSubReport writes the days out with
 * US English weekday names, and parseSubReport reads them back, falling back to seven empty days
 * when the report does not yield exactly seven.
 */
package de.evrono.appjobber.model;

import android.content.Context;

import de.evrono.appjobber.subtask.hours.HoursSubTaskActivity;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoursSubTask extends AbstractSubTask {

    public static final String TYPE_NAME = "openinghours";

    private String text;
    /**
     * Whole-day options; getTextForSpecial looks them up by id.
     */
    private ArrayList<QuestionSubTask.Option> specials;
    /**
     * Always seven entries, positions 0 to 6, one per day in the order used with DAYINDEX.
     */
    private ArrayList<Hours> hours;

    @Override
    public void parseJSONTypeSpecific(JSONObject json) throws JSONException {

        text = json.optString("text");
        // Seven empty days with no time ranges and no special; every slot holds the same Hours
        // instance until it is replaced.
        hours = new ArrayList<Hours>(Collections.nCopies(7, new Hours(new ArrayList<Hours.FromToTime>(), null)));

        specials = new ArrayList<>();
        // "whole_day" is required and a missing key throws JSONException, while a missing "text"
        // just becomes an empty string.
        JSONArray specialsJSON = json.getJSONArray("whole_day");
        for (int i = 0; i < specialsJSON.length(); i++) {
            specials.add(new QuestionSubTask.Option(specialsJSON.getJSONObject(i)));
        }
    }

    @Override
    public void parseResponse(JSONObject json) throws JSONException {

    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    public String getText() {
        return text;
    }

    @Override
    public String checkPhoneCapabilities(Context c) {
        return null;
    }

    public Hours getHoursForDay(int day) {
        return hours.get(day);
    }

    /**
     * daysChecked needs at least seven entries, and the same hoursData object lands in every
     * checked slot; e.g. with checks at 0 and 4, one instance fills both days.
     */
    public void updateHours(Hours hoursData, boolean[] daysChecked) {
        for (int i = 0; i < 7; i++) {
            if (daysChecked[i]) {
                hours.set(i, hoursData);
            }
        }
    }

    /**
     * Falls back to the key itself when no option has that id, so an unknown special still shows
     * some text.
     */
    public String getTextForSpecial(String key) {
        for (QuestionSubTask.Option a : specials) {
            if (key.equals(a.id)) {
                return a.text;
            }
        }
        return key;

    }

    public int getNumberOfCompletedDays() {
        int n = 0;
        for (Hours h : hours) {
            if (!h.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Complete only when all seven days report non-empty.
     */
    public boolean isCompletedWithoutOptional() {
        return getNumberOfCompletedDays() == 7;
    }

    public JSONObject getSubReport() throws JSONException {
        JSONObject report = new JSONObject();
        report.put("id", id);
        report.put("type", TYPE_NAME);

        JSONArray dayArray = new JSONArray();
        int i = 0;
        for (Hours h : hours) {
            JSONObject dayData = new JSONObject();
            JSONArray hoursData = new JSONArray();
            // A day with a special is reported with an empty hours array, so its time ranges are
            // not sent.
            if (h.getSpecial() == null) {
                for (Hours.FromToTime time : h.getHours()) {
                    JSONObject append = new JSONObject();
                    append.put("from", time.from);
                    append.put("to", time.to);
                    hoursData.put(append);
                }
            }
            dayData.put("hours", hoursData);

            JSONArray wholeDayData = new JSONArray();
            if (h.getSpecial() != null) {
                wholeDayData.put(h.getSpecial());
            }

            dayData.put("whole_day", wholeDayData);
            // getWeekdays holds names at indexes 1 (Sunday) to 7 (Saturday), so DAYINDEX[i] must
            // yield such an index; e.g. 2 gives "Monday", sent as "monday".
            String dayName = new DateFormatSymbols(Locale.US).getWeekdays()[HoursSubTaskActivity.DAYINDEX[i]].toLowerCase();
            dayData.put("name", dayName);
            dayArray.put(dayData);
            i++;
        }

        report.put("days", dayArray);
        return report;
    }

    public void parseSubReport(JSONObject report) throws JSONException {

        // A report for another id leaves the current days untouched.
        if (report.getInt("id") == id) {
            hours.clear();
            JSONArray dayArray = report.getJSONArray("days");
            for (int i = 0; i < dayArray.length(); i++) {
                JSONObject dayData = dayArray.getJSONObject(i);
                String special = null;
                if (dayData.optJSONArray("whole_day") != null) {
                    // Only the first whole-day entry is used, and an empty string stands for no
                    // special.
                    special = dayData.getJSONArray("whole_day").optString(0);
                    if (special.isEmpty()) {
                        special = null;
                    }
                }
                ArrayList<Hours.FromToTime> data = new ArrayList<>();
                JSONArray hoursData = dayData.getJSONArray("hours");
                for (int j = 0; j < hoursData.length(); j++) {
                    String from = hoursData.getJSONObject(j).optString("from");
                    String to = hoursData.getJSONObject(j).optString("to");

                    // Ranges missing either bound are skipped.
                    if (!from.isEmpty() && !to.isEmpty()) {
                        data.add(new Hours.FromToTime(from, to));
                    }
                }
                hours.add(new Hours(data, special));
            }

        }

        // Keeps the seven-slot rule: e.g. a report with six days is replaced by seven empty days.
        if (hours.size() != 7) {
            hours = new ArrayList<Hours>(Collections.nCopies(7, new Hours(new ArrayList<Hours.FromToTime>(), null)));
        }
    }

    public List<QuestionSubTask.Option> getSpecials() {
        return specials;
    }

}
