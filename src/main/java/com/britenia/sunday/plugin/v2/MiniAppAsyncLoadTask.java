/*
 * Loads a list of mini apps one after another on an AsyncTask worker thread, and logs the start,
 * each successful load with its progress, and the finish. The context, plugin environment and list
 * are fixed at construction and handed to MiniAppLoader for each entry.
 */
package com.britenia.sunday.plugin.v2;

import android.content.Context;
import android.os.AsyncTask;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.v2.load.MiniAppLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

import java.util.List;

public class MiniAppAsyncLoadTask extends AsyncTask<Void, Integer, LoadResult> {
    private static final Logger log = Logger.getLogger("AsyncLoadTask");
    private final List<MiniApp> list;
    private Context context;
    private IPluginEnv env;

    public MiniAppAsyncLoadTask(Context context, IPluginEnv env, List<MiniApp> list) {
        this.context = context;
        this.env = env;
        this.list = list;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        log.i("MiniAppAsyncLoadTask start. ");
    }

    @Override
    protected LoadResult doInBackground(Void... voids) {
        int count = list.size();
        int i = 0;
        // Loads run in list order. A failed load is neither logged nor reported as progress, and
        // it does not stop the loop.
        for (MiniApp ma : list) {
            // i counts attempts, not successes, so if the second of three loads fails, progress
            // goes from 1/3 straight to 3/3.
            i++;

            LoadResult<MiniAppPlugin> result = MiniAppLoader.I.load(context, ma, env);
            if (result.isSuccess()) {
                MiniAppPlugin plugin = result.getResult();
                log.i(String.format("load %s success", plugin.getAppPackage().getMiniApp()));
                publishProgress(i, count);
            }

        }
        // Returned whatever the individual outcomes were, so onPostExecute cannot learn of
        // failures.
        return LoadResult.SUCCESS;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        log.i(String.format("onProgressUpdate [%s/%s]", values[0], values[1]));
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        super.onPostExecute(result);
        log.i("MiniAppAsyncLoadTask finished. ");
    }
}
