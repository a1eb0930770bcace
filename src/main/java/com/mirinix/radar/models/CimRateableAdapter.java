/*
 * Extends the base tile with a like flag, a flip state and a list of dislike reasons. These are
 * read from the tile data in setupTile, written back in toJSON and carried through a Parcel. The
 * flip state is one of the three FLIP_STATE constants and is changed only through setFlipState. It
 * is not read from JSON, so a tile built from JSON starts at FLIP_STATE_FRONT (0). The nested
 * DislikeReason holds one reason id and its display text.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;
import com.mirinix.radar.util.Parcelables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CimRateableAdapter extends CimTileAdapter
{
	public static final int FLIP_STATE_FRONT = 0;
	public static final int FLIP_STATE_BACK = 1;
	public static final int FLIP_STATE_CONFIRMED = 2;
	private static final String KEY_DISLIKE_REASONS = "dislike_reasons";
	private static final String KEY_LIKED = "liked";

	/**
	 * Boxed so it can be written with writeValue; setupTile sets it to false when the "liked" key
	 * is absent.
	 */
	protected Boolean liked;
	
	protected int flipState;
	
	protected ArrayList<DislikeReason> mDislikeReasons;

	public CimRateableAdapter()
	{
		// required empty constructor
	}
	
	public CimRateableAdapter(JSONObject tile)
	{
		super(tile);
	}

	@Override
	protected void setupTile(JSONObject data)
	{
		super.setupTile(data);

		liked = data.optBoolean(KEY_LIKED, false);
		
		mDislikeReasons = Json.propertyToArrayList(KEY_DISLIKE_REASONS, data, DislikeReason.class);
	}

	public Boolean getLiked()
	{
		return liked;
	}
	
	public ArrayList<DislikeReason> getDislikeReasons()
	{
		return mDislikeReasons;
	}
	
	public int getFlipState()
	{
		return flipState;
	}
	
	public boolean isFlipped()
	{
		return getFlipState() == FLIP_STATE_BACK;
	}
	
	public boolean isConfirmed()
	{
		return getFlipState() == FLIP_STATE_CONFIRMED;
	}
	
	public void setLiked(boolean liked)
	{
		this.liked = liked;
	}
	
	public void setFlipState(int flipState)
	{
		this.flipState = flipState;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		// The order liked, flipState, reasons must match the Parcel constructor below, which reads
		// them in the same sequence after the superclass fields.
		dest.writeValue(this.liked);
		
		dest.writeInt(this.flipState);
		
		Parcelables.writeParcelableList(dest, mDislikeReasons);
	}

	protected CimRateableAdapter(Parcel in)
	{
		super(in);
		
		// The list is created before reading so readParcelableArrayList has a target to fill.
		mDislikeReasons = new ArrayList<DislikeReason>();
		
		this.liked = (Boolean) in.readValue(Boolean.class.getClassLoader());
		
		this.flipState = in.readInt();
		
		Parcelables.readParcelableArrayList(in, mDislikeReasons, DislikeReason.class.getClassLoader());
	}
	
	public static class DislikeReason implements FromJson, Parcelable
	{
		private static final String KEY_REASON = "reason";
		private static final String KEY_TEXT = "text";

		public static final Parcelable.Creator<DislikeReason> CREATOR = new Parcelable.Creator<DislikeReason>()
		{
			public DislikeReason createFromParcel(Parcel source)
			{
				return new DislikeReason(source);
			}

			public DislikeReason[] newArray(int size)
			{
				return new DislikeReason[size];
			}
		};
		
		private String mReasonId;
		
		private String mText;

		public DislikeReason()
		{
			// required empty constructor
		}
		
		@Override
		public void readJsonObject(JSONObject item) 
		{
			// optString does not throw on a missing key, so an incomplete reason object still
			// yields a DislikeReason.
			mReasonId = item.optString(KEY_REASON);
			mText = item.optString(KEY_TEXT);
		}
		
		public String getReasonId()
		{
			return mReasonId;
		}
		
		public String getText()
		{
			return mText;
		}
		
		public JSONObject toJSON()
		{
			JSONObject result = new JSONObject();
			
			try
			{
				result.put(KEY_REASON, mReasonId);
				result.put(KEY_TEXT, mText);
			}
			catch (JSONException e)
			{
				// On a JSONException the partly filled object is still returned.
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// Written in the order the Parcel constructor reads them: reason id, then text.
			dest.writeString(mReasonId);
			dest.writeString(mText);
		}

		protected DislikeReason(Parcel in)
		{
			mReasonId = in.readString();
			mText = in.readString();
		}
	}
	
	public DislikeReason getDislikeReasonAt(int index)
	{
		// Returns null for an index outside 0..size-1 instead of throwing; for example, index 3
		// with two reasons gives null.
		DislikeReason reason = null;
		
		if (index >= 0 && index < mDislikeReasons.size())
		{
			reason = mDislikeReasons.get(index);
		}
		
		return reason;
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject result = super.toJSON();

		// Reuses the data object from the superclass JSON when there is one, so the like flag and
		// reasons are added beside the base fields rather than replacing them.
		JSONObject data = result.optJSONObject(KEY_DATA);
		
		if (data == null)
		{
			data = new JSONObject();
		}

		try
		{
			data.put(KEY_LIKED, liked);
			
			// Each reason is written with the same reason and text keys that
			// DislikeReason.readJsonObject reads, so the output can be parsed back into reasons.
			JSONArray dislikeReasons =  new JSONArray();
			
			for (DislikeReason reason : mDislikeReasons)
 			{
				dislikeReasons.put(reason.toJSON());
			}

			data.put(KEY_DISLIKE_REASONS, dislikeReasons);
			
			result.put(KEY_DATA, data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
