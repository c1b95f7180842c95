/*
 * Shows which suppliers are attached to the assignment of the hosting AssignmentActivity, in two
 * network steps. onResume starts GetStatusTask with the assignment's external id, and only when
 * that task returns a non-null status does its onPostExecute start GetSuppliersTask with the same
 * id. GetSuppliersTask then fills the list or shows a waiting message. Each task stores itself in
 * a fragment field in onPreExecute, cancelling any earlier instance of its kind, and onPause
 * cancels both. The assignment is read in onCreate and the user id in onActivityCreated, so both
 * are set before onResume starts any task.
 */
package dk.solrato.nm.commoncode.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.StatusListSupplierAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatusModel;
import dk.solrato.nm.commoncode.model.StatusSupplierModel;
import dk.solrato.nm.commoncode.util.ConnectivityHelper;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AssignmentActivity;

import java.util.ArrayList;

public class StatusFragment extends BaseFragment
{
	private ListView lv;
	
	private View v;
	
	private FragmentActivity fa;
	
	private StatusListSupplierAdapter statusAdapter;
	
	private GetSuppliersTask getSuppliersTask;
	
	private GetStatusTask getStatusTask;
	
	private TextView noSuppliersMessage;
	
	private AssignmentModel assignment;
	
	private String userID;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The cast needs the host to be an AssignmentActivity; any other host throws
		// ClassCastException here.
		assignment = ((AssignmentActivity)getActivity()).getAssignment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.status_fragment, container, false);
		
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		this.fa = super.getActivity();
		
		// Looked up in the activity's views rather than in v, so it can be null; every use below
		// checks for that.
		this.noSuppliersMessage = (TextView)this.getActivity().findViewById(R.id.status_no_suppliers_message);
		
		this.userID = PreferenceManager.getDefaultSharedPreferences(fa).getString("pref_userid", "");
    }
	
	@Override
	public void onPause()
	{
		// Cancelling here stops a pending GetStatusTask before its onPostExecute runs, so a paused
		// fragment never starts the supplier download; the next onResume starts a fresh chain.
		if(this.getSuppliersTask != null)
			this.getSuppliersTask.cancel(true);

		if(this.getStatusTask != null)
			this.getStatusTask.cancel(true);
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Offline, only the message is set and no task starts. Online, the status task runs on the
		// thread pool on Honeycomb and later instead of the default serial executor.
		if(!ConnectivityHelper.hasNetworkConnection(this.getActivity()))
		{
			if(this.noSuppliersMessage != null)
				this.noSuppliersMessage.setText("H\u00E5ndv\u00E6rkere kan ikke indl\u00E6ses, der ikke er forbindelse til internettet");
		}
		else
		{
			// The GetSuppliersTask code relies on the GetStatusTask.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignment.getExternalId());
			else
				new GetStatusTask().execute(assignment.getExternalId());
		}
	}
	
	private class GetSuppliersTask extends AsyncTask<Integer, Void, ArrayList<StatusSupplierModel>>
	{
		private int assignmentId;
		
		@Override
        protected ArrayList<StatusSupplierModel> doInBackground(Integer... params) 
		{
			assignmentId = params[0];
			
			ArrayList<StatusSupplierModel> assignmentStatusSuppliers = null;
			
			// Any exception from the service is printed and becomes a null result, which
			// onPostExecute treats like an empty list.
			try
			{
				assignmentStatusSuppliers = ServiceWrapper.getAssignmentStatusSuppliers(userID, assignmentId);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return assignmentStatusSuppliers;
		}
		
		@Override
        protected void onPostExecute(ArrayList<StatusSupplierModel> result)
        {
			super.onPostExecute(result);
			
			lv = (ListView)v.findViewById(R.id.list_supp);
			
			// One or more suppliers replaces the message area with the list; a null result or zero
			// suppliers keeps it and shows the waiting text instead.
			if(result != null && result.size() > 0)
			{
				statusAdapter = new StatusListSupplierAdapter(fa, 
															  R.layout.status_list_supplier_item, 
			  								                  result, 
															  assignment,
			  								                  userID);
				  
				lv.setAdapter(statusAdapter);

				//Hide the message
				v.findViewById(R.id.status_fragment_message_layout).setVisibility(View.GONE);
			}
			else
			{
				if(noSuppliersMessage != null)
					noSuppliersMessage.setText("Nordvik Service er ved at finde en h\u00E5ndv\u00E6rker til din opgave");
			}
        }
		
		@Override
        protected void onPreExecute()
        {
	        super.onPreExecute();
	        
	        // onPreExecute runs on the UI thread, so swapping the field here keeps at most one
	        // supplier task registered for onPause to cancel.
	        if(getSuppliersTask != null)
	        	getSuppliersTask.cancel(true);
	        
	        getSuppliersTask = this;
        }
	}

	private class GetStatusTask extends AsyncTask<Integer, Void, AssignmentStatusModel>
	{
		private int assignmentId;
		
		@Override
        protected AssignmentStatusModel doInBackground(Integer... params) 
		{
			AssignmentStatusModel assignmentStatus = null;
			
			try
			{
				// Stored in a field because onPostExecute passes the same id on to the supplier
				// task.
				assignmentId = params[0];
				
				assignmentStatus = ServiceWrapper.getAssignmentStatus(userID, assignmentId);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return assignmentStatus;
		}
		
		@Override
        protected void onPostExecute(AssignmentStatusModel result)
        {
			super.onPostExecute(result);
			
			// A null status, including one caused by a caught exception, stops the chain: no
			// supplier task starts and the message is left unchanged.
			if(result != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new GetSuppliersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignmentId);
				else
					new GetSuppliersTask().execute(assignmentId);
			}	
        }
		
		@Override
        protected void onPreExecute()
        {
	        super.onPreExecute();
	        
	        if(getStatusTask != null)
	        	getStatusTask.cancel(true);
	        
	        getStatusTask = this;
        }
	}
}
