package de.evrono.appjobber.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A job category of the category filter. The server's list ({@code jobtype/categories}: an array of
 * {@code {"id","code","name"}}) is kept in the shared preferences together with the user's choice.
 */
public class Category {
    private static final String PREFS = "evrono";
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_DISABLED = "disabled_categories";

    public final String id;
    public String name;
    public String code;
    public boolean isEnabled = true;
    /** fresh from the server: saving keeps the user's stored choice for it */
    private boolean mFromServer;

    private Category(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    /** @return the categories of the server's answer, none when it can't be read */
    public static Category[] parse(String json) {
        Category[] result = fromJSON(json);
        for (Category c : result) {
            c.mFromServer = true;
        }
        return result;
    }

    private static Category[] fromJSON(String json) {
        try {
            JSONArray array = new JSONArray(json);
            Category[] result = new Category[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                result[i] = new Category(o.getString("id"), o.optString("name"), o.optString("code"));
            }
            return result;
        } catch (JSONException e) {
            return new Category[0];
        }
    }

    /**
     * Stores the categories and which of them are chosen. For a list fresh from the server the user's
     * earlier choice stays, and the list then shows it.
     */
    public static void saveChangesToSharedPref(Context context, Category[] categories) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> disabled = new HashSet<>(sp.getStringSet(KEY_DISABLED, new HashSet<>()));
        JSONArray array = new JSONArray();
        try {
            for (Category c : categories) {
                if (c.mFromServer) {
                    c.isEnabled = !disabled.contains(c.id);
                    c.mFromServer = false;
                } else if (c.isEnabled) {
                    disabled.remove(c.id);
                } else {
                    disabled.add(c.id);
                }
                array.put(new JSONObject().put("id", c.id).put("name", c.name).put("code", c.code));
            }
        } catch (JSONException e) {
            return;
        }
        sp.edit().putString(KEY_CATEGORIES, array.toString()).putStringSet(KEY_DISABLED, disabled).apply();
    }

    /** @return the stored categories with the user's choice, none before the first download */
    public static Category[] retrieveFromPrefernces(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> disabled = sp.getStringSet(KEY_DISABLED, new HashSet<>());
        Category[] result = fromJSON(sp.getString(KEY_CATEGORIES, "[]"));
        for (Category c : result) {
            c.isEnabled = !disabled.contains(c.id);
        }
        return result;
    }

    /** @return the stored category with this id, or null */
    public static Category getCategory(String categoryId, Context context) {
        if (categoryId == null) return null;
        for (Category c : retrieveFromPrefernces(context)) {
            if (c.id.equals(categoryId)) return c;
        }
        return null;
    }
}
