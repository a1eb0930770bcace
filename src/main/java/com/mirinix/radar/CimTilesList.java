/*
 * Holds the ordered tile adapters shown on the radar and keeps counts derived from them. Tiles
 * enter from a JSON array or a ready list through setAdapters. It runs sortAndReorderTiles to pair
 * half-width tiles and insert empty placeholders, recounts content tiles and offers, records
 * content-tile positions and notifies Observable observers. addTilesJson merges further tiles by
 * their position through the same path, and the whole list can be written to and rebuilt from a
 * Parcel.
 */
package com.mirinix.radar;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.util.Parcelables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CimTilesList<T extends CimTileAdapter> extends Observable implements Parcelable {

    private ArrayList<T> adapters;
    private int numberOfContentTiles;
    private int numberOfOffers;
    /**
     * Holds the absolute list indices of content tiles in order, so the n-th entry is where the
     * n-th content tile sits; setAdapters rebuilds it.
     */
    private ArrayList<Integer> contentTileIndices;

    public CimTilesList() {
        numberOfContentTiles = 0;
        contentTileIndices = new ArrayList<>();
        adapters = new ArrayList<>();
    }

    /**
     * Copies the list containers but shares the adapter objects, and starts with no observers.
     */
    public CimTilesList(CimTilesList original) {
        adapters = new ArrayList<>(original.getAdapters());
        numberOfContentTiles = original.getNumberOfContentTiles();
        numberOfOffers = original.getNumberOfOffers();
        contentTileIndices = new ArrayList<>(original.getContentTileIndices());
    }

    public CimTilesList(JSONArray json) {
        this();
        setAdapters(parseJsonArray(json));
    }


    public CimTilesList(ArrayList<T> adapters) {
        this();
        setAdapters(adapters);
    }

    /**
     * removeItem and addItem change only the adapter list; counts and content indices stay as they
     * were, and no observer is notified.
     */
    public void removeItem(int position){
        adapters.remove(position);
    }

    public void addItem(int position, T tile){
        adapters.add(position, tile);
    }

    @Nullable
    private ArrayList<T> parseJsonArray(@Nullable JSONArray json) {
        ArrayList<T> list = null;
        if (json != null) {
            list = new ArrayList<>(json.length());
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                if (jsonObject != null) {
                    T tileAdapter = (T) CimTileFactory.fromJSON(jsonObject);
                    if (tileAdapter != null) {
                        list.add(tileAdapter);
                    } else {
                        Log.d("CWL:TilesManager", "Could not create an adapter from JSON: " + jsonObject);
                    }
                } else {
                    Log.d("CWL:TilesManager", "JSON object tile is null or not a JSON object at index: " + i);
                }
            }
        }

        return list;
    }

    /**
     * Works on a copy of the list. A half-width content tile that starts a row and is followed by
     * a full-width content tile swaps places with it, so [H1, F, H2] becomes [F, H1, H2] and H1
     * then pairs with H2. A starting half tile that is followed by a full-width non-content tile,
     * or that comes last, gets an Empty tile after it.
     */
    protected ArrayList<T> sortAndReorderTiles(ArrayList<T> adapters){
        ArrayList<T> result = new ArrayList<>(adapters);
        boolean isLeftTile;
        boolean addEmptyTile;
        boolean prevTileWasThemenwelt = false;
        // An even value means the next half-width content tile starts a row; an odd value means it
        // fills the right half.
        int rowToggle = 0; //This is used to keep track of a row
        int totalNumberOfTiles = result.size();

        for (int i = 0; i < totalNumberOfTiles; i++) {
            CimTileAdapter tileAdapter = result.get(i);
            if (tileAdapter != null && tileAdapter.isContentTile() && TilesSpanSizeLookup.getSpanSize(tileAdapter) == 1) {
                isLeftTile = (rowToggle % 2 == 0);
                rowToggle = (rowToggle + 1) % 2;
                addEmptyTile = false;
                if (isLeftTile) {
                    if (i + 1 < result.size()) {
                        CimTileAdapter nextTileAdapter = result.get(i + 1);
                        if (TilesSpanSizeLookup.getSpanSize(nextTileAdapter) == 2) {
                            if (nextTileAdapter.isContentTile()) {
                                Collections.swap(result, i, i + 1);
                            } else {
                                addEmptyTile = true;
                            }
                            rowToggle = 0;
                        }
                    } else {
                        addEmptyTile = true;
                    }
                }

                if (addEmptyTile) {
                    CimTileAdapter emptyTileAdapter = new CimTileAdapter();
                    emptyTileAdapter.setType(CimTileType.Empty);
                    result.add(i + 1, (T) emptyTileAdapter);
                    rowToggle = 0;
                    // The inserted tile lengthens the list, so the loop bound grows to keep the
                    // last tile in range.
                    totalNumberOfTiles++;
                }
            } else {
                rowToggle = 0; //Reset the toggle for the row for non-content tiles or full-width tiles
            }

            // Only the first theme adapter of each consecutive run of them is asked to show a
            // section header.
            if (tileAdapter instanceof CimThemeAdapter) { //First Themenwelt tile => add a section header
                if (!prevTileWasThemenwelt) {
                    ((CimThemeAdapter) tileAdapter).setShowSectionHeader(true);
                }
                prevTileWasThemenwelt = true;
            } else
                prevTileWasThemenwelt = false;
        }
        return result;
    }

    /**
     * Counters and indices are recomputed from the reordered list before it replaces the current
     * one. setChanged must come before notifyObservers, because Observable sends nothing unless
     * its changed flag is set. A null list empties the tiles and still notifies.
     */
    private void setAdapters(@Nullable ArrayList<T> adapters) {
        if (adapters != null) {
            ArrayList<T> reordered = sortAndReorderTiles(adapters);
            contentTileIndices.clear();
            numberOfContentTiles = 0;
            numberOfOffers = 0;
            for (int i=0; i< reordered.size(); i++) {
                T tileAdapter = reordered.get(i);
                if (tileAdapter != null) {
                    CimTileType type = tileAdapter.getType();
                    if (tileAdapter.isContentTile()) {
                        numberOfContentTiles++;
                        contentTileIndices.add(i);
                    }
                    if (type == CimTileType.Offer || type == CimTileType.Coupon) {
                        numberOfOffers++;
                    }
                }
            }
            this.adapters = reordered;
        } else {
            this.adapters.clear();
        }
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * A null or empty array only logs; nothing changes and no observer is notified.
     */
    public void addTilesJson(JSONArray newJson){
        if(newJson != null && newJson.length() > 0) {
            ArrayList<T> newAdapters = parseJsonArray(newJson);
            if (newAdapters != null) {
                insertAdapters(newAdapters);
                Log.d("CWL", "CimTilesList: received tiles " + newAdapters.size());
            }
        }else{
            Log.d("CWL", "CimTilesList: No tiles added");
        }
    }

    @SuppressWarnings("unchecked")
    private void insertAdapters(ArrayList<T> newAdapters){
        ArrayList<T> toInsert = new ArrayList<>(newAdapters);
        ArrayList<T> result = new ArrayList<>(adapters);
        int index = 0;

        // Placeholders are dropped so that sortAndReorderTiles can insert fresh ones for the
        // merged layout.
        removeEmptyTiles(result);
        // Sort the tiles to insert by their position
        Collections.sort(toInsert);
        for(int i=0; i < adapters.size(); i++){
            if(toInsert.isEmpty()){
                break;
            }
            CimTileAdapter tileAdapter = adapters.get(i);
            if(tileAdapter.isContentTile()) {
                T newTileAdapter = toInsert.get(0);
                if (newTileAdapter.getPosition() <= index) {
                    result.add(result.indexOf(tileAdapter), newTileAdapter);
                    toInsert.remove(0);
                }
                index++;
            }
        }
        result.addAll(toInsert);
        setAdapters(result);
    }

    private void removeEmptyTiles(@NonNull ArrayList<T> result){
        // Removing through the iterator keeps the traversal valid while the list shrinks.
        ListIterator<T> i = result.listIterator();
        while (i.hasNext()){
            if(i.next().getType() == CimTileType.Empty){
                i.remove();
            }
        }
    }

    @Nullable
    public CimTileAdapter getAdapterAtIndex(int index) {
        CimTileAdapter adapter = null;
        if (index >= 0 && index < size()) {
            adapter = adapters.get(index);
        }
        return adapter;
    }

    public int size() {
        return adapters.size();
    }

    public int getNumberOfOffers() {
        return numberOfOffers;
    }

    public int indexOf(@Nullable CimTileAdapter item) {
        int index = -1;
        if (item != null) {
            index = adapters.indexOf(item);
        }
        return index;
    }

    /**
     * Maps an absolute index to the tile's rank among content tiles. With content indices [0, 2,
     * 3], the tile at index 2 gives 1, while a tile that is absent or is not a content tile gives
     * -1.
     */
    public int indexOfContentTile(@Nullable CimTileAdapter adapter) {
        Integer absoluteIndex = indexOf(adapter);
        int contentIndex = -1;
        if (absoluteIndex != -1) {
            contentIndex = contentTileIndices.indexOf(absoluteIndex);
        }
        return contentIndex;
    }

    /**
     * Resets everything without notifying observers.
     */
    public void clear() {
        numberOfContentTiles = 0;
        numberOfOffers = 0;
        contentTileIndices = new ArrayList<>();
        adapters = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made through it bypass the counters and notifications.
     */
    public ArrayList<T> getAdapters() {
        return adapters;
    }

    public int getNumberOfContentTiles() {
        return numberOfContentTiles;
    }

    public ArrayList<Integer> getContentTileIndices() {
        return contentTileIndices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        Parcelables.writeParcelableList(dest, adapters);
        dest.writeInt(numberOfContentTiles);
        dest.writeInt(numberOfOffers);
        dest.writeList(contentTileIndices);
    }

    private CimTilesList(Parcel in) {
        // The class loader lets the parcel rebuild the concrete adapter classes inside the list.
        ClassLoader loader = this.getClass().getClassLoader();

        contentTileIndices = new ArrayList<>();
        adapters = new ArrayList<>();

        Parcelables.readParcelableArrayList(in, adapters, loader);
        numberOfContentTiles = in.readInt();
        numberOfOffers = in.readInt();
        in.readList(contentTileIndices, loader);
    }

    public final static Creator<CimTilesList> CREATOR = new Creator<CimTilesList>() {

        @SuppressWarnings("unchecked")
        @Override
        public CimTilesList createFromParcel(Parcel source) {
            return new CimTilesList(source);
        }

        @Override
        public CimTilesList[] newArray(int size) {
            return new CimTilesList[size];
        }

    };

}
