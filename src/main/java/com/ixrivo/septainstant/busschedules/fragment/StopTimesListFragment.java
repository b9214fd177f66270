/*
 * Shows a stop's upcoming departures in a paged RecyclerView, with a text bar for status messages.
 * loadSchedules stores the routes, stop and direction, then starts a FetchSchedulesTask at the
 * current page offset. The task puts an updating message in the bar before it runs. When it
 * finishes, it either shows the no-schedules text or passes the result to showSchedules.
 * showSchedules appends rows and then, by result status, offers a load-more row, clears the
 * loading flag or asks loadMore for the next page; resetSchedules returns paging to the first
 * page.
 */
package com.ixrivo.septainstant.busschedules.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import app.routes.model.Route;
import app.schedule.ScheduleLoadTask;
import app.schedule.adapter.ScheduleAdapter;
import app.ui.bus.BusFragment;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.model.StopSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StopTimesListFragment extends BusFragment
{

    /**
     * Package-private so the generated view binding can assign it; null until onCreateView binds
     * the layout, like the information bar below.
     */
    RecyclerView        schedulesListView;
    TextView            schedulesInformationBar;
    /**
     * Offset given to each fetch; loadMore adds five per page and resetSchedules sets it back to
     * zero, so after two loadMore calls the next fetch uses 10.
     */
    private int         pageOffset = 0;
    private ScheduleAdapter   adapter;
    /**
     * Last arguments passed to loadSchedules, kept so that loadMore can ask for the next page of
     * the same stop and direction.
     */
    private ArrayList<Route> routes;
    private int stopId;
    private int directionId;

    private void showSchedules(ScheduleLoadTask.ScheduleResult results)
    {
        if(results == null || results.getSchedules() == null)
            return;
        if(!results.getSchedules().isEmpty())
        {
            // Any load-more row already present is removed before the new rows are appended; the
            // status checks below may add it back after them.
            adapter.removeLoadMore();
            for (StopSchedule schedule : results.getSchedules())
                adapter.addRow(schedule);
            adapter.notifyDataSetChanged();

        }
        // With status 2, an empty page fetches the next one at once, so empty pages are skipped
        // without user input: if offset 5 returns nothing, offset 10 is requested straight away.
        if(results.getStatus() == 2)
        {
            if(results.getSchedules().isEmpty())
            {
                loadMore();
            }
            else
            {
                adapter.addLoadMore();
                adapter.setLoading(false);
            }
        }
        if(results.getStatus() == 1)
        {
            adapter.setLoading(false);
        }
        if(results.getStatus() == 0)
        {
            // Offer more rows only when some route has more than four departures
            Map<String, Integer> map = new HashMap<String, Integer>();
            // Counts rows per route, for example routes 23, 23, 47 give {23=2, 47=1}.
            for (StopSchedule schedule : results.getSchedules())
            {
                if (map.containsKey(schedule.getRoute()))
                {
                    Integer count = map.get(schedule.getRoute());
                    map.put(schedule.getRoute(), count + 1);
                }
                else
                    map.put(schedule.getRoute(), 1);
            }
            // HashMap iteration order is unspecified; the first route met with more than four rows
            // adds the load-more row and ends the method, and each route visited before it calls
            // showNoMore.
            for(Integer count : map.values())
            {
                if(count > 4)
                {
                    adapter.addLoadMore();
                    return;
                }
                else
                    adapter.showNoMore();
            }
        }
    }

    private void loadMore()
    {
        this.pageOffset+=5;
        loadSchedules(routes, stopId, directionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stop_times_list, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter only exists from here on, so loading and showing schedules need the view to
        // be created first; resetSchedules and refreshAdapter check for null.
        this.adapter = new ScheduleAdapter();
        schedulesListView.setHasFixedSize(false);
        schedulesListView.setAdapter(adapter);
        schedulesListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Medium.ttf");
        schedulesInformationBar.setTypeface(typeface);
    }


    public void loadSchedules(ArrayList<Route> routes, int stopId, int directionId)
    {
        this.routes = routes;
        this.stopId = stopId;
        this.directionId = directionId;
        // Uses the thread pool rather than the default serial executor, so loads started close
        // together can overlap and finish in any order.
        new FetchSchedulesTask(getActivity(), stopId, directionId, routes, pageOffset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class FetchSchedulesTask extends ScheduleLoadTask
    {

        FetchSchedulesTask(Context context, int stop, Integer direction, ArrayList<Route> stopRoutes, int pageOffset)
        {
            super(context, stop, direction, stopRoutes, pageOffset);
        }

        @Override
        protected void onPostExecute(ScheduleResult scheduleResult)
        {
            super.onPostExecute(scheduleResult);
            // The bar is hidden first and shown again only with the no-schedules text. A null list,
            // or an empty one outside paging (status 2), never reaches showSchedules.
            adapter.setLoading(false);
            schedulesInformationBar.setVisibility(View.GONE);
            if(scheduleResult.getSchedules() == null
                    || (scheduleResult.getSchedules().isEmpty() && scheduleResult.getStatus() != 2))
            {
                schedulesInformationBar.setText(StopTimesListFragment.this.getString(R.string.no_schedules));
                schedulesInformationBar.setVisibility(View.VISIBLE);
                return;
            }
            showSchedules(scheduleResult);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the background work, so the bar shows
            // the updating text during the fetch.
            schedulesInformationBar.setVisibility(View.VISIBLE);
            schedulesInformationBar.setText(StopTimesListFragment.this.getString(R.string.schedules_updating));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void resetSchedules()
    {
        // Does nothing before onViewCreated; after a reset, the next loadSchedules starts again
        // from offset zero.
        if(adapter != null)
        {
            pageOffset = 0;
            adapter.clearRows();
        }
    }

    public void refreshAdapter() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
}
