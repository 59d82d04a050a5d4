package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows the loading bar after the given milliseconds and runs until cancelled, which hides it.
 */
public class AsyncDisplayProgressDialogAfterGivenDuration extends AsyncTask<Integer, Void, Void> {

    private ProgressBar progressBar;

    AsyncDisplayProgressDialogAfterGivenDuration(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected Void doInBackground(Integer... duration) {
        try {
            // duration[0] is the delay in milliseconds; it must be at least one argument.
            Thread.sleep(duration[0]);
            // Reached only if not cancelled within the delay, so fast pages never show the bar.
            publishProgress();
            // Holds the thread until cancel(true) interrupts it; onCancelled then hides the bar.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // cancelled: the page has finished
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled() {
        progressBar.setVisibility(View.GONE);
    }
}
