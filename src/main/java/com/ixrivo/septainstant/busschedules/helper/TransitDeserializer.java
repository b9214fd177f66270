/*
 * Gson deserializer that reads the "data" array of a JSON object into StopSchedule rows, each
 * holding only its parsed departure time. Each element's departure_datetime string, in yyyy-MM-dd
 * HH:mm form, is read as New York local time and stored as a Date. Elements keep their array
 * order, and no other field of the rows is set.
 */
package com.ixrivo.septainstant.busschedules.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ixrivo.septainstant.busschedules.model.StopSchedule;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransitDeserializer implements JsonDeserializer<ArrayList<StopSchedule>>
{

	@Override
	public ArrayList<StopSchedule> deserialize(JsonElement json, Type typeOfT,
											   JsonDeserializationContext context)
			throws JsonParseException
	{
		try
		{
			JsonArray array = json.getAsJsonObject().get("data").getAsJsonArray();
            ArrayList<StopSchedule> stopTimes = new ArrayList<>();
			if (array != null)
            {
                for (JsonElement json2 : array)
                {
                    StopSchedule schedule = new StopSchedule();
                    JsonPrimitive datePrim = (JsonPrimitive) json2.getAsJsonObject().get("departure_datetime");
					// A new formatter is made for each element, so no SimpleDateFormat instance is
					// shared between calls.
					SimpleDateFormat transitFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); //UTC-5 or UTC-4 EST/EDT
					transitFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
					// A string that does not match the pattern throws ParseException, which
					// discards every row parsed so far.
					Date scheduleDate = transitFormat.parse(datePrim.getAsString());
					schedule.setDateTime(scheduleDate);
                    stopTimes.add(schedule);
                }
            }
			return stopTimes;
		} catch (ParseException | IllegalStateException e)
		{
			// A parse failure or a JSON shape of the wrong type gives null rather than a partial
			// list.
			return null;
		}
	}

}
