/*
 * Base model for a tile: it reads common fields from a tile JSON object, hands the nested data
 * object to the setupTile hook, orders tiles by position, and writes the common fields back to
 * JSON or to a Parcel. The JSON constructor first applies defaults through the no-arg constructor,
 * then reads. The tile type never comes from JSON; it is set with setType and is carried through
 * the Parcel as its enum ordinal.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.CimTileType;

import org.json.JSONException;
import org.json.JSONObject;

public class CimTileAdapter implements Comparable<CimTileAdapter>, FromJson, Parcelable {

    /**
     * Marks a tile without a position; as -1 it sorts before any non-negative position in
     * compareTo.
     */
    public static final int NO_POSITION = -1;

    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_TRACKING_ADDITIONAL = "tracking_additional1";
    private static final String KEY_TRACKING_CONTEXT = "tracking_context";
    private static final String KEY_POSITION = "position";
    protected static final String KEY_DATA = "data";

    protected String template;
    protected String trackingAdditional;
    protected String trackingContext;
    protected int position;
    protected CimTileType type;

    public CimTileAdapter() {
        // Defaults to empty strings so the getters return non-null values until JSON is read.
        trackingAdditional = trackingContext = template = "";
        position = NO_POSITION;
    }

    public CimTileAdapter(JSONObject tilePayload) {
        this();
        // Runs during construction, so a subclass's setupTile override executes before that
        // subclass's own field initializers, which then overwrite any field it set.
        readJsonObject(tilePayload);
    }

    @Override
    public void readJsonObject(JSONObject jsonObject) {
        template = jsonObject.optString(KEY_TEMPLATE, "");
        trackingAdditional = jsonObject.optString(KEY_TRACKING_ADDITIONAL, "");
        // Maps the literal text "null" to a Java null, so such a tracking value reads back as null
        // instead of that word.
        if ("null".equals(trackingAdditional)) trackingAdditional = null;
        trackingContext = jsonObject.optString(KEY_TRACKING_CONTEXT, "");
        if ("null".equals(trackingContext)) trackingContext = null;
        // A missing or non-numeric position keeps NO_POSITION.
        position = jsonObject.optInt(KEY_POSITION, NO_POSITION);
        JSONObject data = jsonObject.optJSONObject(KEY_DATA);
        // setupTile runs only when data is a JSON object; absent or non-object data leaves
        // subclass fields at their defaults.
        if (data != null) {
            setupTile(data);
        }
    }

    /**
     * Hook for subclasses to read their own fields from the data object; it does nothing here.
     */
    protected void setupTile(JSONObject data) {

    }

    public String getTemplate() {
        return template;
    }

    public String getTrackingContext() {
        return trackingContext;
    }

    public String getTrackingAdditional() {
        return trackingAdditional;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName();
    }

    protected void setTile(JSONObject tileJSON) {}

    public boolean isContentTile() { return false; }

    public CimTileType getType() {
        return type;
    }

    public void setType(CimTileType type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Compare with other tiles using their position
     *
     * @param o the other tile
     * @return smaller/bigger/equal than current, based on the tile's position
     */
    @Override
    public int compareTo(CimTileAdapter o) {
        // Ascending by position, e.g. positions 3 and -1 give a positive result, so the tile at -1
        // comes first.
        return ((Integer) position).compareTo(o.getPosition());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TEMPLATE, template);
            json.put(KEY_POSITION, position);
            // In org.json, put with a null value removes the key, so a null tracking field is left
            // out of the output.
            json.put(KEY_TRACKING_CONTEXT, trackingContext);
            json.put(KEY_TRACKING_ADDITIONAL, trackingAdditional);
            // data is always written empty, so subclass fields do not appear in this output.
            json.put(KEY_DATA, new JSONObject());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.template);
        dest.writeString(this.trackingContext);
        dest.writeString(this.trackingAdditional);
        // A null type is written as -1; the read order in the Parcel constructor must match these
        // writes exactly.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.position);
    }

    protected CimTileAdapter(Parcel in) {
        this.template = in.readString();
        this.trackingContext = in.readString();
        this.trackingAdditional = in.readString();
        int tmpMType = in.readInt();
        // An ordinal outside the enum's current range, including -1, restores a null type.
        if (tmpMType > -1 && tmpMType < CimTileType.values().length) {
            this.type = CimTileType.values()[tmpMType];
        } else {
            this.type = null;
        }
        this.position = in.readInt();
    }

    public static final Creator<CimTileAdapter> CREATOR = new Creator<CimTileAdapter>() {
        @Override
        public CimTileAdapter createFromParcel(Parcel source) {
            // Always builds the base class, so subclass state is not restored from a Parcel.
            return new CimTileAdapter(source);
        }

        @Override
        public CimTileAdapter[] newArray(int size) {
            return new CimTileAdapter[size];
        }
    };
}
