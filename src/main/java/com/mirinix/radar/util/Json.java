/*
 * Reads typed values out of org.json objects and formats dates back to text. It covers dates
 * through a shared parser pattern, URIs, and lists of model objects built by reflection and filled
 * through FromJson.readJsonObject. A missing property or bad value gives null or an empty list
 * rather than an exception, and parse and reflection failures are only logged.
 */
package com.mirinix.radar.util;

import android.net.Uri;

import com.mirinix.radar.models.FromJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Json
{
	/**
	 * Parses timestamps with a two-digit year, milliseconds and a time zone name. The writer
	 * pattern below formats in the server's form, which the parser reads.
	 */
	private static final SimpleDateFormat DATE_FORMAT_PARSER = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss.SSSzzzzzz", Locale.US);
	/**
	 * Writes a four-digit year and a numeric zone offset such as +0100.
	 */
	private static final SimpleDateFormat DATE_FORMAT_WRITER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	
	/**
	 * Returns null when the text fails to parse, including when the property is absent, since
	 * optString then gives text that cannot parse.
	 */
	public static Date dateFromObject(JSONObject object, String property)
	{
		String dateString = object.optString(property);

		Date result = null;
		
		if (dateString != null)
		{
			try
			{
				// Both formats are static, so every call to any of these methods shares one parser
				// and one writer instance.
				result = DATE_FORMAT_PARSER.parse(dateString);
			}
			catch (ParseException pe)
			{
				pe.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * A null date gives null rather than text.
	 */
	public static String stringFromDate(Date date)
	{
		String result = null;
		
		if (date != null)
		{
			result = DATE_FORMAT_WRITER.format(date);
		}
		
		return result;
	}

	/**
	 * Never returns null: a property that is missing or not an array gives an empty list. For an
	 * array of three entries with one plain string among them, the list holds two objects.
	 */
	public static <T extends FromJson>ArrayList<T> propertyToArrayList(String property, JSONObject data, Class<T> klass)
	{
		JSONArray items = data.optJSONArray(property);
		
		ArrayList<T> list;
		
		if (items != null)
		{
			int numberOfItems = items.length();
			list = new ArrayList<T>(numberOfItems);

			for (int i = 0; i < numberOfItems; i++)
			{
				// optJSONObject gives null for entries that are not objects, so those entries are
				// skipped.
				JSONObject item = items.optJSONObject(i);

				if (item != null)
				{
					try
					{
						// Needs an accessible no-argument constructor. If creation fails, only
						// this item is dropped and the rest of the array is still read.
						T object = klass.newInstance();
						object.readJsonObject(item);
						list.add(object);
					}
					catch (InstantiationException e)
					{
						e.printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// Property does not contain array
			list = new ArrayList<T>();
		}
		
		return list;
	}

	/**
	 * Any value that parses to Uri.EMPTY is reported as null, so callers test one case for "no
	 * link".
	 */
	public static Uri uriFromObject(JSONObject object, String property)
	{
		final String urlString = object.optString(property);
		Uri uri = Uri.parse(urlString);
		if (uri.equals(Uri.EMPTY)) {
			uri = null;
		}
		return uri;
	}
}
