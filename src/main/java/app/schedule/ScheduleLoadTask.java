/*
 * Runs a ScheduleFetcher for one stop on an AsyncTask background thread and wraps the fetched list
 * in a ScheduleResult.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.routes.model.Route;

import com.ixrivo.septainstant.busschedules.model.StopSchedule;

import java.util.ArrayList;

public class ScheduleLoadTask extends AsyncTask<Void, Void, ScheduleLoadTask.ScheduleResult> {

  @SuppressLint("StaticFieldLeak")
  protected Context context;
  protected Integer direction;
  private int stopId;
  private ArrayList<Route> routes;

  protected ScheduleLoadTask(Context context, int stopId, Integer direction,
                             ArrayList<Route> routes, int pageOffset) {
    this.context = context;
    this.stopId = stopId;
    this.direction = direction;
    this.routes = routes;
  }

  @Override
  protected void onProgressUpdate(Void... progress) {
    super.onProgressUpdate(progress);
  }

  @Override
  protected ScheduleResult doInBackground(Void... voids) {
    try {
      // Any exception while building the fetcher or fetching gives a null result, not a
      // ScheduleResult with status 0.
      ScheduleFetcher fetcher = new ScheduleFetcher(context, stopId, direction, routes);
      ScheduleResult result = new ScheduleResult();
      // Status 1 is set before the fetch, so it can come with null schedules when the fetcher
      // returns null.
      result.setStatus(1);
      result.setSchedules(fetcher.getSchedules());
      return result;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * As a non-static inner class, each result holds a reference to its task; status starts at 0 and
   * schedules at null.
   */
  public class ScheduleResult {
    private int status = 0;
    private ArrayList<StopSchedule> schedules = null;

    void setStatus(int i) { status = i; }

    void setSchedules(ArrayList<StopSchedule> schedules) {
      this.schedules = schedules;
    }

    public int getStatus() { return status; }

    public ArrayList<StopSchedule> getSchedules() { return schedules;  }
  }
}
