package com.mirinix.radar.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class Parcelables
{
	/**
	 * A null list is written as a null array, which readParcelableArrayList reads back as no
	 * entries.
	 */
	public static void writeParcelableList(@NonNull Parcel dest, List<? extends Parcelable> list)
	{
		Parcelable[] array = null;

		if (list != null)
		{
			array = list.toArray(new Parcelable[list.size()]);
		}

		dest.writeParcelableArray(array, 0);
	}

	/**
	 * Appends to dest without clearing it and returns the same list. Entries are cast unchecked to
	 * T.
	 */
	public static <T extends Parcelable>ArrayList<T> readParcelableArrayList(@NonNull Parcel in, @NonNull ArrayList<T> dest, @Nullable ClassLoader classLoader)
	{
		// Only accepting classes extending Parcelable, but we have to accept an array of Parcelable because that's
		// the order of things.

		Parcelable[] parceledAdapters = in.readParcelableArray(classLoader);

		// A null list is written as a null array
		if (parceledAdapters != null)
		{
			// Convert all entries to desired type
			for (Parcelable parceled : parceledAdapters)
			{
				dest.add((T)parceled);
			}
		}
		return dest;
	}
}
