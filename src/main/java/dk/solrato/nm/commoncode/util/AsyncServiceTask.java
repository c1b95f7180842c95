package dk.solrato.nm.commoncode.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

/**
 * An AsyncTask that calls MAPI. doInBackground records a failed call with setConnectionStatus;
 * onPostExecute checks getIsSuccess and has handleStatus tell the user.
 */
public abstract class AsyncServiceTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private Exception connectionStatus;
	
	public void setConnectionStatus(Exception e)
	{
		connectionStatus = e;
	}
	
	public boolean getIsSuccess()
	{
		return connectionStatus == null;
	}
	
	public void handleStatus(Context context)
	{
		if (connectionStatus != null) {
			Log.e(AsyncServiceTask.class.getSimpleName(), "Service call failed", connectionStatus);
			Toast.makeText(context, "Der kunne ikke skabes forbindelse til serveren. Prøv venligst igen.",
					Toast.LENGTH_LONG).show();
		}
	}
}
