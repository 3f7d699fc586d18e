/*
 * Deletes one tracked object off the UI thread for ObjectDetailsActivity. A toast is shown first,
 * the delete and refresh calls run in the background, and the result either closes the activity or
 * shows an error dialog with the stored message.
 */
package com.wellaria.trackerpro;

import android.app.AlertDialog;
import android.os.AsyncTask;

class DeleteObjectTask extends AsyncTask<Void, Void, Integer> {
    static final int SUCCESS = 0;
    static final int FAILURE = 1;

    final ObjectDetailsActivity activity;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute after it; it stays null
     * on success.
     */
    String mErrorMessage;

    DeleteObjectTask(ObjectDetailsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (!activity.isFinishing()) {
            activity.mDeleteToast.show();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The four calls run in order, and if one throws a caught type the later ones are skipped
        // and FAILURE is returned.
        try {
            GpsHome.deleteObject(activity.mObjectId);
            GpsHome.updateUserObjects();
            GpsHome.updateGrid();
            GpsHome.notifyClients(activity);
            return SUCCESS;
        } catch (GpsHome.PermissionError e) {
            mErrorMessage = e.getMessage();
        } catch (GpsHome.InternalFailure e) {
            mErrorMessage = e.getMessage();
        } catch (GpsHome.NetworkOrServerFailure e) {
            // Network or server failures get a fixed localized message instead of the exception
            // text.
            mErrorMessage = activity.getString(R.string.server_connection_problem);
        } catch (GpsHome.NotLoggedIn e) {
            mErrorMessage = e.getMessage();
        } catch (GpsHome.MalformedXml e) {
            mErrorMessage = e.getMessage();
        }
        return FAILURE;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The isFinishing checks keep the toast and dialog from touching an activity that is
        // already closing, since the task can end after the user leaves.
        if (!activity.isFinishing()) {
            activity.mDeleteToast.cancel();
        }
        if (result == SUCCESS) {
            activity.finish();
        } else if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(mErrorMessage)
                    .setTitle(R.string.delete_object_error_title)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // do nothing
                    })
                    .show();
        }
    }
}
