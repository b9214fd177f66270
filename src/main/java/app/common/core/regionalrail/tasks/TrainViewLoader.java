/*
 * Downloads the live train-view feed on a background thread through the shared OkHttp client from
 * SslClientProvider and parses it with Gson into TrainView objects. doInBackground calls
 * fetchTrainViews, which reads the address from a string resource, runs the call synchronously and
 * turns every caught failure into null.
 */
package app.common.core.regionalrail.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.main.service.SslClientProvider;
import com.ixrivo.septainstant.quavevio.model.TrainView;

import okhttp3.Request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Fetches live train positions as a JSON array from the address in train_view_uri.
 */
public class TrainViewLoader extends AsyncTask<Void, Void, ArrayList<TrainView>> {

    private Context context;

    protected TrainViewLoader(Context context){
        this.context = context;
    }

    /**
     * Null means the body was empty or the request or parsing failed. An empty list means the body
     * parsed to no trains.
     */
    private ArrayList<TrainView> fetchTrainViews(){
        String url;

        // Read from resources on each call, so the address is set in train_view_uri rather than in
        // code.
        url = context.getString(R.string.train_view_uri);

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // execute blocks until the response arrives, which is acceptable only because this
            // runs in doInBackground; string() reads the whole body into memory.
            String trainViewData = SslClientProvider.getInstance(context)
                    .getClient()
                    .newCall(request)
                    .execute()
                    .body()
                    .string();

            // An empty body skips parsing and falls through to null.
            if (!trainViewData.equals("")) {
                ArrayList<TrainView> trainViewResults = new ArrayList<>();

                // TypeToken keeps the generic ArrayList<TrainView> type, which Gson needs to build
                // TrainView elements rather than maps.
                Type classType = new TypeToken<ArrayList<TrainView>>() {}.getType();

                Gson gson = new Gson();

                // A body of JSON "null" parses to null and leaves the result empty.
                if ((gson.fromJson(trainViewData, classType)) != null) {
                    ArrayList<TrainView> tempResults = gson.fromJson(trainViewData, classType);

                    if (tempResults != null && tempResults.size() > 0)
                        trainViewResults.addAll(tempResults);
                }

                return trainViewResults;
            }
        }
        catch (JsonParseException ex) {
        }
        catch (IllegalStateException | IOException | NullPointerException ex) {
            // request or response handling failed; no results
        }

        return null;
    }

    @Override
    protected ArrayList<TrainView> doInBackground(Void... voids) {
        return fetchTrainViews();
    }
}
