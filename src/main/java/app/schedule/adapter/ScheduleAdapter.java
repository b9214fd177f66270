/*
 * Shows a stop's upcoming departures as a RecyclerView list of StopSchedule rows, optionally
 * followed by one shared LoadMoreRow. getItemViewType maps StopSchedule to type 0 and LoadMoreRow
 * to type 1, onCreateViewHolder builds the matching holder, and onBindViewHolder fills it. The
 * loading and noMore flags only change the load-more text. addLoadMore, removeLoadMore, setLoading
 * and showNoMore add, remove and refresh that row and tell the RecyclerView which position
 * changed.
 */
package app.schedule.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.model.LoadMoreRow;
import com.ixrivo.septainstant.busschedules.model.ScheduleRow;
import com.ixrivo.septainstant.busschedules.model.StopSchedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        private SimpleDateFormat timeFormat = null;
        private SimpleDateFormat ampmFormat = null;
        /**
         * These three calendars in the New York zone are reused by every bind, and each bind
         * resets them with setTime before reading them.
         */
        private Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
        private Calendar scheduleCalendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
        private Calendar scheduleCopyCalendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
        private boolean loading = false;
        private boolean noMore = false;
        private ArrayList<ScheduleRow> rows;
        private Typeface typeface = null;
        /**
         * A single instance, so contains and indexOf find this exact row and addLoadMore can check
         * for it before adding.
         */
        private LoadMoreRow loadMoreRow;

public ScheduleAdapter() {
        rows = new ArrayList<ScheduleRow>();
        loadMoreRow = new LoadMoreRow();
        }

@Override
public int getItemCount() {
        return rows.size();
        }

/**
 * Rows are added without a notify call; they appear after a later notify, such as the ones in
 * addLoadMore or clearRows.
 */
public void addRow(ScheduleRow row) {

        if(row != null) {
        rows.add(row);
        }
        }

/**
 * Redraws the last position, which is the load-more row only while that row is last.
 */
public void setLoading(boolean loading) {
        this.loading = loading;
        notifyItemChanged(rows.size()-1);
        }
@Override
public int getItemViewType(int position) {

        ScheduleRow row = rows.get(position);

        if(row instanceof LoadMoreRow) {
        return 1;
        } else if (row instanceof StopSchedule) {
        return 0;
        }

        return -1;
        }

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        context = parent.getContext();
        // The typeface needs the parent's context, and the formats and typeface are rebuilt for
        // each new holder; binding reads them, which works because RecyclerView creates a holder
        // before binding one. "h:mm" turns 13:05 into "1:05", and "aa" gives "PM", lowercased on
        // bind.
        timeFormat = new SimpleDateFormat("h:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

        ampmFormat = new SimpleDateFormat("aa");
        ampmFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

        typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        View itemView = null;

        switch (viewType) {
        case 0:
        itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.bus_schedule_row, parent, false);

        return new ScheduleViewHolder(itemView);
  case 1:
        itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.load_more_row, parent, false);

        return new LoadMoreViewHolder(itemView);
        }

        return null;

        }

@Override
public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ScheduleRow row = rows.get(position);

        if(row instanceof StopSchedule) {

        ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) holder;
        // A row without a time leaves the holder's views as they were.
        if (row.getDateTime() != null) {
        scheduleViewHolder.icon.setVehicleIcon(row.getRouteType(), 0);
        scheduleViewHolder.icon.setRouteNumberText(row.getRoute());
        scheduleViewHolder.endpointText.setText("To " + row.getDestinationName());
        scheduleViewHolder.endpointText.setTypeface(typeface);

        scheduleCalendar.setTime(row.getDateTime());
        scheduleViewHolder.timeText.setText(timeFormat.format(scheduleCalendar.getTime()));
        scheduleViewHolder.ampmText.setText(ampmFormat.format(scheduleCalendar.getTime()).toLowerCase());
        if(scheduleViewHolder.fuzzyTimeText != null) {

        nowCalendar.setTime(new Date());
        scheduleCopyCalendar.setTime(scheduleCalendar.getTime());
        // Milliseconds are zeroed on both sides before subtracting, so only whole seconds and
        // above count toward the difference.
        nowCalendar.set(Calendar.MILLISECOND, 0);
        scheduleCopyCalendar.set(Calendar.MILLISECOND, 0);

        long difference = scheduleCopyCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();

        // toMinutes truncates toward zero: 90 s ahead gives 1 ("IN 1 MIN"), 30 s past gives 0
        // ("HURRY!"), and 61 s past gives -1 ("MISSED IT!").
        int minDifference = (int) TimeUnit.MILLISECONDS.toMinutes(difference);

        int hourDifference = minDifference / 60;
        int dayDifference = hourDifference / 24;


        String fuzzyTime = "";
        // The branches cover every int, so some text is always set: 150 minutes gives
        // hourDifference 2, "IN ~2 HOURS", and 1500 minutes gives 25 hours and dayDifference 1,
        // "IN ~1 DAY".
        if(minDifference == 0){
        fuzzyTime += "HURRY!";
        } else if (minDifference < 0){
        fuzzyTime += "MISSED IT!";
        } else if(minDifference < 60 && minDifference > 0){
        fuzzyTime += "IN " + minDifference + " MIN";
        if(minDifference > 1) {
        fuzzyTime += "S";
        }
        } else if(minDifference < 24*60 && minDifference > 59){
        fuzzyTime += "IN ~" + hourDifference + " HOUR";
        if(hourDifference > 1) {
        fuzzyTime += "S";
        }
        } else if(minDifference >= 24*60){
        fuzzyTime += "IN ~" + dayDifference + " DAY";
        if(dayDifference > 1) {
        fuzzyTime += "S";
        }
        }
        scheduleViewHolder.fuzzyTimeText.setText(fuzzyTime);
        }

        }
        } else if(row instanceof LoadMoreRow) {

        LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
        // noMore wins over loading, so once showNoMore runs, the text stays on the no-more message
        // until clearRows resets it.
        if(!noMore) {
        if(loading) {
            loadMoreViewHolder.text.setText(context.getString(R.string.load_more_loading));
        } else {
            loadMoreViewHolder.text.setText(context.getString(R.string.load_more_static));
        }
        }  else {
        loadMoreViewHolder.text.setText(context.getString(R.string.load_more_no_more));
        }
        }
        }

public void addLoadMore() {

        if(!rows.contains(loadMoreRow)) {
        rows.add(loadMoreRow);
        notifyItemInserted(rows.size()-1);
        }
        }

public void clearRows() {
        // The new list drops the load-more row too, so a later addLoadMore appends it again.
        rows = new ArrayList<ScheduleRow>();
        noMore = false;
        loading = false;
        notifyDataSetChanged();
        }

public void removeLoadMore() {

        if(rows.contains(loadMoreRow)) {
        int position = rows.indexOf(loadMoreRow);
        rows.remove(position);
        notifyItemRemoved(position);
        }
        }

public void showNoMore(){
        // addLoadMore appends the row if it is missing, and the change notice then redraws it with
        // the no-more text.
        noMore = true;
        addLoadMore();
        notifyItemChanged(rows.size()-1);
        }
        }
