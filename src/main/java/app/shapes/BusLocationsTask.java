/*
 * Fetches live vehicle positions for one route off the UI thread. The route name is appended to a
 * base URL from string resources, requested with a blocking call on the shared HTTP client, and
 * the JSON body is parsed into BusLocations with Gson. The constructor is protected, so a subclass
 * receives the result.
 */
package app.shapes;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.mapandtrack.model.BusLocations;
import com.ixrivo.septainstant.main.service.SslClientProvider;

import okhttp3.Request;

import java.io.IOException;

public class BusLocationsTask extends AsyncTask<Void, Void, BusLocations> {
    protected String routeName;
    protected Context context;

    protected BusLocationsTask(Context context, String routeName) {
        this.routeName = routeName;
        this.context = context;
    }

    private BusLocations fetchBusLocations(String routeName) {
        if(routeName == null) {
            return null;
        }
        final String uriString = context.getString(R.string.bus_tracker_uri) + routeName;
        try {
            Request request = new Request.Builder().url(uriString).build();
            String responseBody = SslClientProvider.getInstance(context).getClient().newCall(request).execute().body().string();
            return new Gson().fromJson(responseBody, BusLocations.class);
        } catch(IllegalStateException | JsonParseException | IOException e) {
            return null;
        }
    }

    @Override
    protected BusLocations doInBackground(Void... voids) {
        return fetchBusLocations(routeName);
    }
}
