/*
 * Lists scheduled rail trips as rows showing departure and optional arrival times, a relative
 * countdown, train number and line. The constructor keeps the full trip list, shifts times by live
 * train delays when given, then filters to trips no more than two minutes past departure.
 * applyLiveUpdates repeats both steps later, and the filter calls notifyDataSetChanged. getCount,
 * getItem and getView read visibleTrips. Live delays set new departure and arrival times on the
 * trips' own schedule objects, so the caller's trips change too.
 */
package app.rail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;
import com.ixrivo.septainstant.quavevio.model.RailSchedule;
import com.ixrivo.septainstant.quavevio.model.RailTrip;
import com.ixrivo.septainstant.quavevio.model.TrainView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Rail List Schedule View Adapter
 *
 */
public class RailTripAdapter extends ArrayAdapter<RailTrip> {

	/**
	 * The same list object as the constructor's trips, which is also handed to the ArrayAdapter
	 * superclass; live updates edit its trips in place.
	 */
	private List<RailTrip> allTrips = new ArrayList<>();
	/**
	 * The part of allTrips actually shown, replaced as a whole by filterUpcoming; it starts empty,
	 * which isStale treats as fresh.
	 */
	private List<RailTrip> visibleTrips = new ArrayList<>();
	private SimpleDateFormat timeFormat = null;
	private SimpleDateFormat ampmFormat = null;
	private LayoutInflater inflater;
	private int lateColor = 0;
	private int onTimeColor = 0;
	/**
	 * Scratch calendars in New York time, reused on every getView and fuzzyTimeText call instead
	 * of being allocated per row.
	 */
	private Calendar departureCal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
	private Calendar arrivalCal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
	private Calendar targetCal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
	private Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);

	/**
	 * Create a new RailTripAdapter
	 * @param context Context of the caller
	 * @param textViewResourceId Not valid for customized view. Use default to prevent error.
	 * @param trips Array containing RailTrip objects
	 * @param trains Live train data used to apply delays, may be null
	 * @param buffer Not used
	 */
	public RailTripAdapter(Context context, int textViewResourceId, ArrayList<RailTrip> trips, ArrayList<TrainView> trains, int buffer) {
		super(context, textViewResourceId, trips);
		allTrips = trips;
		// h:mm gives 12-hour time without a suffix and aa gives the AM/PM marker of the default
		// locale, so 14:05 shows as 2:05 and PM, which getView lower-cases.
		timeFormat = new SimpleDateFormat("h:mm");
		ampmFormat = new SimpleDateFormat("aa");
		timeFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		ampmFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		lateColor = context.getResources().getColor(R.color.rail_late_red);
		onTimeColor = context.getResources().getColor(R.color.pleasant_dark_grey);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// visibleTrips is still empty here, so the isStale check inside applyLiveUpdates passes
		// and delays are applied; applyLiveUpdates also runs the filter, so with trains the filter
		// runs twice.
		if(trains != null)
			applyLiveUpdates(trains);
		filterUpcoming(filter_late_minutes);
	}

	/**
	 * Caches a row's child views in the row's tag; arrivalTime is null exactly for single rows,
	 * which getView uses to tell the two layouts apart.
	 */
	static class ViewHolder {
		TextView departureTime;
		TextView departureAmPm;
		TextView arrivalTime;
		TextView arrivalAmPm;
		TextView fuzzyTime;
		TextView endpoint;
		TextView trainNumber;
		TextView railLine;
		VehicleIconView icon;
	}

	/**
	 * Returns null only for a null departure. A future trip with minutesLate > 0, other than the
	 * cancellation marker 999, returns "(N MIN LATE)" before any other case is tried. Minutes
	 * truncate toward zero: 45 min gives "IN 45 MINS", 125 min gives "IN ~2 HOURS", -25 h gives
	 * "1 DAY AGO", and any negative difference under a day gives "MISSED IT!".
	 */
	private String fuzzyTimeText(Calendar departure, int minutesLate){
		if(departure != null){
			// nowCal and targetCal are shared fields, reset here to the current time and to a copy
			// of the departure time.
			nowCal.setTime(new Date());
			targetCal.setTime(departure.getTime());
			nowCal.set(java.util.Calendar.MILLISECOND, 0);
			departure.set(java.util.Calendar.MILLISECOND, 0);
			long difference = targetCal.getTimeInMillis() - nowCal.getTimeInMillis();
			// Truncated toward zero, so any difference under a minute either way, such as +40 s or
			// -30 s, gives 0 and lands in the hours < 24 branch below.
			int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(difference);
			int hours = minutes / 60;
			int days = hours / 24;
			StringBuilder sb = new StringBuilder();

			if(departure.after(nowCal) && minutesLate > 0 && minutesLate != 999){
				sb.append("(").append(minutesLate).append(" MIN LATE)");
				return sb.toString();
			}

			// The 999 marker shows CANCELLED only while the departure is still ahead; a past
			// cancelled trip falls through to the countdown text.
			if(departure.after(nowCal) && minutesLate == 999){
				sb.append("CANCELLED");
				return sb.toString();
			}

			if(days < 0){
				sb.append(days * -1);
				if(days == -1) sb.append(" DAY AGO");
				if(days < -1) sb.append(" DAYS AGO");
			}else if(minutes >= 0){
				if(minutes < 60 && minutes > 0){
					sb.append("IN ");
					sb.append(minutes);
					sb.append(" MIN");
					if(minutes > 1) sb.append("S");
				}else if(minutes < 1440 && minutes > 59){
					sb.append("IN ~");
					sb.append(hours);
					sb.append(" HOUR");
					if(hours > 1) sb.append("S");
				}else if(hours < 24){

					if(targetCal.get(Calendar.MINUTE) <= nowCal.get(Calendar.MINUTE)){
						sb.append("MISSED IT!");
					}else if (targetCal.get(Calendar.MINUTE) == nowCal.get(Calendar.MINUTE) + 1){
						sb.append("HURRY!");
					}

				}else{
					// 1440 minutes or more counts whole days: 3000 minutes gives hours 50, days 2,
					// so IN ~2 DAYS.
					sb.append("IN ~");
					sb.append(days);
					sb.append(" DAY");
					if(days > 1) sb.append("S");
				}
			}else{
				sb.append("MISSED IT!");
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Grace period in minutes for both filter calls: a trip stays listed for up to this long after
	 * its departure time.
	 */
	final static public int filter_late_minutes = 2;

	/**
	 * Keeps trips whose departure time is after now minus filterLateTime. At 10:00 with 2 minutes, a
	 * 9:59 trip stays and a 9:57 trip is dropped. Live delays have already moved the departure time.
	 * When the list is stale or allTrips is null, the previous visibleTrips is kept.
	 */
	private void filterUpcoming(int filterLateTime){
		if(allTrips != null && (!isStale())){
			List<RailTrip> upcomingTrips = new ArrayList<RailTrip>();
			boolean runningLate;
			boolean departsAfterCutoff;
			Calendar missedTime = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			Iterator<RailTrip> allTripsIt = allTrips.iterator();
			missedTime.add(Calendar.MINUTE, -filterLateTime);

			while(allTripsIt.hasNext()){
				RailTrip next = allTripsIt.next();
				runningLate = (next.getLateMinutes() > 0) ? true : false;
				// Every trip must have a departure schedule with a time; the call chain has no
				// null check.
				departsAfterCutoff = (next.getDepartureSchedule().getDeparture_time().after(missedTime.getTime())) ? true : false;
				// Kept exactly when departsAfterCutoff holds, whether or not the trip runs late.
				if((departsAfterCutoff && runningLate) || departsAfterCutoff)
					upcomingTrips.add(next);
			}
			visibleTrips = upcomingTrips;
			// Makes the attached list redraw from the new visibleTrips.
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Judges only the first visible trip: stale when it departs more than 6 hours after or before
	 * now. At noon, a first trip at 19:00 or at 05:00 is stale; an empty list is never stale.
	 */
	private boolean isStale(){
		boolean isStale = false;
		if((visibleTrips != null) && (visibleTrips.size() > 0) && (visibleTrips.get(0).getDepartureSchedule() != null)){
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			Calendar test = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			test.setTime(visibleTrips.get(0).getDepartureSchedule().getDeparture_time());
			now.add(Calendar.HOUR_OF_DAY, 6);
			if(test.after(now))
				return true;
			// Taking 12 hours from now plus 6 leaves now minus 6 hours.
			now.add(Calendar.HOUR_OF_DAY, -12);
			if(test.before(now))
				return true;
		}
		return isStale;
	}

	/**
	 * Shifts each trip whose block id matches a reported train by the change in its delay, marks
	 * express service, then refilters. While the list is stale it returns at once without
	 * refiltering.
	 */
	public void applyLiveUpdates(ArrayList<TrainView> trains){
		HashMap<String,Integer> lateTimesById = null;
		HashMap<String, String> serviceTypesById = null;
		int delta;
		
		if(isStale())
			return;
		
		if(trains != null && trains.size() > 0){
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			lateTimesById = new HashMap<>();
			serviceTypesById = new HashMap<>();
			
			// Keyed by block id; if two trains share one, the later entry wins.
			for(TrainView t : trains){
				lateTimesById.put(t.getBlockID(), t.getMinutesLate());
				serviceTypesById.put(t.getBlockID(), t.getServiceType());
			}
			
			String blockId = null;
			
			for(RailTrip trip : allTrips){
				
				blockId = trip.getDepartureSchedule().block_id;
				
				if(lateTimesById.containsKey(blockId)){
					delta = lateTimesById.get(blockId);
					// Only the change since the last update is applied, so repeated reports do not
					// stack: a trip already 3 minutes late that is now reported 5 late moves by 2
					// minutes.
					delta = delta - trip.getLateMinutes();
					// A reported 999 marks a cancelled trip, whose times are left as they are
					if(lateTimesById.get(blockId) != 999){
						cal.setTime(trip.getDepartureSchedule().departure_time);
						cal.add(Calendar.MINUTE, delta);
						trip.getDepartureSchedule().setDeparture_time(cal.getTime());
						// The arrival moves by the same delta when present, so the trip's duration
						// is kept.
						if(trip.getArrivalSchedule() != null){
							cal2.setTime(trip.getArrivalSchedule().getArrival_time());
							cal2.add(Calendar.MINUTE, delta);
							trip.getArrivalSchedule().setArrival_time(cal2.getTime());
						}
						trip.setLateMinutes(lateTimesById.get(blockId));
					}
				}
				
				// A service type starting with exp in any case marks the trip express; a null type
				// clears the flag.
				if(serviceTypesById.containsKey(blockId))
					trip.expressTrain = (serviceTypesById.get(blockId) != null && serviceTypesById.get(blockId).toLowerCase().startsWith("exp"));
			}
		}
		
		// Runs even when no trains were given, so the visible list is recut against the current
		// time.
		filterUpcoming(filter_late_minutes);
		
	}
	
	@Override
	public int getCount(){
		// The superclass count is used only if visibleTrips is null.
		if(visibleTrips != null)
			return visibleTrips.size();
		else
			return super.getCount();
	}
	
	@Override
	public RailTrip getItem(int i){
		return visibleTrips.get(i);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// No row is enabled, so rows do not respond to taps or selection.
		return false;
	}

	/**
	 * Binds one visible trip; double rows also show arrival time and its AM/PM. The ViewHolder tag
	 * is read from recycled views, so any view passed back in must be one this method built.
	 */
	public View getView(int position, View listItemView, ViewGroup parent){
		RailTrip trip = visibleTrips.get(position);
		RailSchedule departureSchedule = trip.departureSchedule;
		RailSchedule arrivalSchedule = trip.arrivalSchedule;
		int lateMinutes = trip.lateMinutes;
		ViewHolder holder;
		boolean isDouble = false;
		View row = null;
		// A recycled row of the other kind (told apart by its arrival field) is not reused.
		if(trip.getArrivalSchedule() != null){
			if(listItemView == null || ((ViewHolder) listItemView.getTag()).arrivalTime == null){
				row = inflater.inflate(R.layout.rail_schedule_double_row, parent, false);
				if(row == null) return null;
				holder = new ViewHolder();
				holder.departureTime = row.findViewById(R.id.schedulelist_departuretime_text);
				holder.arrivalTime = row.findViewById(R.id.schedulelist_arrivaltime_text);
				holder.departureAmPm = row.findViewById(R.id.schedulelist_departuretime_ampm_text);
				holder.arrivalAmPm = row.findViewById(R.id.schedulelist_arrivaltime_ampm_text);
				holder.fuzzyTime = row.findViewById(R.id.schedulelist_fuzzytime_text);
				holder.endpoint = row.findViewById(R.id.schedulelist_endpoint);
				holder.icon = row.findViewById(R.id.schedulelist_icon);
				holder.trainNumber = row.findViewById(R.id.train_number);
				holder.railLine = row.findViewById(R.id.rail_line);
				row.setTag(holder);
			}else{
				row = listItemView;
			}
			isDouble = true;
		}else{
			if(listItemView == null || ((ViewHolder) listItemView.getTag()).arrivalTime != null){
				row = inflater.inflate(R.layout.rail_schedule_single_row, parent, false);
				if(row == null) return null;
				holder = new ViewHolder();
				holder.departureTime = row.findViewById(R.id.schedulelist_departuretime_text);
				holder.departureAmPm = row.findViewById(R.id.schedulelist_departuretime_ampm_text);
				holder.fuzzyTime = row.findViewById(R.id.schedulelist_fuzzytime_text);
				holder.endpoint = row.findViewById(R.id.schedulelist_endpoint);
				holder.icon = row.findViewById(R.id.schedulelist_icon);
				holder.trainNumber = row.findViewById(R.id.train_number);
				holder.railLine = row.findViewById(R.id.rail_line);
				row.setTag(holder);
			}else{
				row = listItemView;
			}
		}
		holder = (ViewHolder) row.getTag();
		// A trip without a departure time leaves a recycled row showing whatever it held before.
		if(departureSchedule.departure_time != null){
			
			holder.icon.setVehicleIcon(2, 0);
			holder.icon.setRouteNumberText(departureSchedule.route_id);
			String shortRouteNameText = departureSchedule.route_short_name;
			holder.railLine.setText(shortRouteNameText);
			holder.endpoint.setText("to " + departureSchedule.trip_headsign);
			String trainNumber = departureSchedule.block_id;
			// Block 1234 on an express trip shows as #1234 Exp.
			if(trip.expressTrain)
				holder.trainNumber.setText("#" + trainNumber + " Exp");
			else
				holder.trainNumber.setText("#" + trainNumber);
			departureCal.setTime(departureSchedule.departure_time);
			String time = timeFormat.format(departureCal.getTime());
			holder.departureTime.setText(time);
			holder.departureAmPm.setText(ampmFormat.format(departureCal.getTime()).toLowerCase());
			if(isDouble){
				arrivalCal.setTime(arrivalSchedule.arrival_time);
				holder.arrivalTime.setText(timeFormat.format(arrivalCal.getTime()));
				holder.arrivalAmPm.setText(ampmFormat.format(arrivalCal.getTime()).toLowerCase());
			}
			// Each time view that the layout has gets a color on every bind, so a recycled row
			// never keeps a previous trip's late color.
			if(lateMinutes > 0){
				holder.departureTime.setTextColor(lateColor);
				if(isDouble){
					holder.arrivalTime.setTextColor(lateColor);
					holder.departureAmPm.setTextColor(lateColor);
					holder.arrivalAmPm.setTextColor(lateColor);
				}else
					holder.departureAmPm.setTextColor(lateColor);
			}else{
				if(isDouble){
					holder.arrivalTime.setTextColor(onTimeColor);
					holder.arrivalAmPm.setTextColor(onTimeColor);
				}
				holder.departureTime.setTextColor(onTimeColor);
				holder.departureAmPm.setTextColor(onTimeColor);
			}
			// departureCal now holds this trip's departure; fuzzyTimeText also clears its
			// milliseconds.
			String fuzzyTime = fuzzyTimeText(departureCal, lateMinutes);
			if(fuzzyTime != null)
				holder.fuzzyTime.setText(fuzzyTime);
		}
		return row;
	}

	
}
