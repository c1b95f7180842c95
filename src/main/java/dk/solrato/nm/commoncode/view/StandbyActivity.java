/*
 * Sets up the list adapter, two date buttons and a cause spinner, then loads the periods from MAPI
 * with GetPeriodsTask. The start and end Calendars are shared: datePicker writes the picked day
 * into them, and AddPeriodTask reads them on its own thread. Each task's onPostExecute either
 * updates the adapter or shows a toast.
 */
package dk.solrato.nm.commoncode.view;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.StandbyListAdapter;
import dk.solrato.nm.commoncode.model.StandbyPeriodModel;
import dk.solrato.nm.commoncode.model.StandbyPeriodStatus;
import dk.solrato.nm.commoncode.util.ServiceWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The craftsman's standby periods: the list from MAPI (each row deletes its own), and a form that
 * adds one with a start date, an end date and a cause.
 */
public class StandbyActivity extends BaseActivity {

	/**
	 * Starts empty; GetPeriodsTask replaces its rows and AddPeriodTask appends one.
	 */
	private StandbyListAdapter adapter;
	/**
	 * Both begin as now, and a date pick keeps that time of day because set changes only year,
	 * month and day.
	 */
	private final Calendar start = Calendar.getInstance();
	private final Calendar end = Calendar.getInstance();
	private Spinner spnCause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.standby_fragment);
		getSupportActionBar().setTitle("Standby perioder");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new StandbyListAdapter(this, R.layout.standby_list_item, new ArrayList<StandbyPeriodModel>(), getCurrentUserId());
		((ListView) findViewById(R.id.standby_list)).setAdapter(adapter);

		datePicker((Button) findViewById(R.id.addkalender_pickstartdate), start);
		datePicker((Button) findViewById(R.id.addkalender_pickenddate), end);

		spnCause = (Spinner) findViewById(R.id.addkalender_reason);
		// The spinner lists every StandbyPeriodStatus, labelled by its toString.
		spnCause.setAdapter(new ArrayAdapter<StandbyPeriodStatus>(this, android.R.layout.simple_spinner_item, StandbyPeriodStatus.values()));

		findViewById(R.id.addkalender_btnadd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an end strictly before the start is refused, so a start and end on the same
				// day pass.
				if (end.before(start)) {
					Toast.makeText(StandbyActivity.this, "Slutdatoen ligger før startdatoen", Toast.LENGTH_SHORT).show();
					return;
				}
				getTagManagerAnalytics().pushToDataLayer("standby-side", "tilfoej-standby-periode", "", getUserType());
				new AddPeriodTask().execute((StandbyPeriodStatus) spnCause.getSelectedItem());
			}
		});

		new GetPeriodsTask().execute();
	}

	/** The button shows the calendar's date and opens a date dialog that sets it. */
	private void datePicker(final Button button, final Calendar date) {
		// One formatter per button, used for its first text and after each pick.
		final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		button.setText(format.format(date.getTime()));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(StandbyActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The dialog's month is zero-based like Calendar's, so it goes in
						// unchanged.
						date.set(year, month, day);
						button.setText(format.format(date.getTime()));
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private class GetPeriodsTask extends AsyncTask<Void, Void, ArrayList<StandbyPeriodModel>> {
		@Override
		protected ArrayList<StandbyPeriodModel> doInBackground(Void... params) {
			try {
				return ServiceWrapper.getVacationPeriods(getCurrentUserId());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<StandbyPeriodModel> result) {
			// Null means the call threw; the rows already shown stay.
			if (result == null) {
				Toast.makeText(StandbyActivity.this, "Standby perioder kunne ikke hentes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
				return;
			}
			// Clearing first makes a reload replace the rows instead of adding duplicates.
			adapter.clear();
			for (StandbyPeriodModel p : result)
				adapter.add(p);
		}
	}

	private class AddPeriodTask extends AsyncTask<StandbyPeriodStatus, Void, StandbyPeriodModel> {
		@Override
		protected StandbyPeriodModel doInBackground(StandbyPeriodStatus... params) {
			try {
				// start and end are read here, on the background thread, as they stand when the
				// task runs.
				return ServiceWrapper.addStandbyPeriode(getCurrentUserId(), start, end, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(StandbyPeriodModel result) {
			// MAPI gives every period it stores an id; a refusal has none.
			if (result == null || result.getId() == 0)
				Toast.makeText(StandbyActivity.this, "Standby perioden kunne ikke gemmes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
			else
				adapter.add(result);
		}
	}
}
