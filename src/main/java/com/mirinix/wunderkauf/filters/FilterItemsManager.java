/*
 * Holds a list of filter items saved as one JSON string in SharedPreferences under prefKey, parsed
 * with Gson using the given Type, which must describe an ArrayList of T. The constructor loads the
 * stored copy, and resetChanges rereads it. save writes the current list back with apply, which
 * stores in memory at once and writes to disk later. setItems replaces the list and notifies
 * Observers.
 */
package com.mirinix.wunderkauf.filters;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Observable;

public class FilterItemsManager<T extends FilterItem> extends Observable {

    private SharedPreferences preferences;

    private ArrayList<T> items;

    private Gson jsonParser;

    private String prefKey;

    private Type type;


    public FilterItemsManager(SharedPreferences preferences, String prefKey, Type type) {
        this.preferences = preferences;
        this.prefKey = prefKey;
        this.type = type;

        items = new ArrayList<>();
        jsonParser = new Gson();

        readCachedCopy();
    }

    private void readCachedCopy() {
        String serialized = preferences.getString(prefKey, null);
        readSerialized(serialized);
    }

    public void readSerialized(String serialized) {
        if (serialized != null) {
            // If nothing is stored, or the JSON parses to null, the current list stays; so reset
            // with nothing stored keeps any edits made in place. Malformed JSON makes Gson throw.
            ArrayList<T> items = jsonParser.fromJson(serialized, type);
            if (items != null) {
                setItems(items);
            }
        }
    }

    public void resetChanges() {
        readCachedCopy();
    }

    public void save() {
        String serialized = jsonParser.toJson(items, type);
        preferences.edit().putString(prefKey, serialized).apply();
    }

    public int size() {
        return items.size();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;

        // Observable delivers notifications only after setChanged, so setChanged must come first.
        setChanged();
        notifyObservers();
    }

    public @Nullable T get(int location) {
        T item = null;
        // Negative or past-end locations return null instead of throwing.
        if (location >= 0 && location < items.size()) {
           item = items.get(location);
        }

        return item;
    }

}
