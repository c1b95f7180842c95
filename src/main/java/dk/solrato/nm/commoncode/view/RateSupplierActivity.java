/*
 * Reads SupplierId, Assignment and Name from the extras. On send it builds a RatingProxy from the
 * star bar, the comment box and the done checkbox. Fewer than one whole star stops the send;
 * otherwise RateTask calls MAPI off the UI thread with the current user, the supplier and the
 * assignment's external id. Success closes the screen; a failure keeps it open for another try.
 */
package dk.solrato.nm.commoncode.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.RateSupplierModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;

/**
 * Rates one craftsman for one assignment: stars, a comment and whether the job is done.
 */
public class RateSupplierActivity extends BaseActivity {

	/** What ServiceWrapper.rateSupplier sends. */
	public static class RatingProxy {
		/**
		 * Whole stars, at least 1 once past the check in the click handler.
		 */
		public int rating;
		public String comment;
		public boolean jobDone;
	}

	/**
	 * Set once in onCreate and read by RateTask on its background thread.
	 */
	private int supplierId;
	private AssignmentModel assignment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_supplier_activity);
		getSupportActionBar().setTitle("Bedøm håndværker");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		// getExtras must be non-null here: the screen cannot start without its extras.
		supplierId = extras.getInt("SupplierId");
		assignment = extras.getParcelable("Assignment");
		((TextView) findViewById(R.id.rate_supplier_activity_header)).setText("Bedøm " + extras.getString("Name"));

		findViewById(R.id.rate_supplier_btnSendRating).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RatingProxy r = new RatingProxy();
				// The cast drops any fraction, so 3.5 stars send 3 and 0.5 stars are refused.
				r.rating = (int) ((RatingBar) findViewById(R.id.rate_supplier_rating)).getRating();
				r.comment = ((EditText) findViewById(R.id.rate_supplier_comment)).getText().toString();
				r.jobDone = ((CheckBox) findViewById(R.id.rate_supplier_radiobutton_ja)).isChecked();
				if (r.rating < 1) {
					Toast.makeText(RateSupplierActivity.this, "Vælg antal stjerner", Toast.LENGTH_SHORT).show();
					return;
				}
				getTagManagerAnalytics().pushToDataLayer("bedoem-side", "send bedømmelse", "", getUserType());
				new RateTask().execute(r);
			}
		});
	}

	private class RateTask extends AsyncTask<RatingProxy, Void, RateSupplierModel> {
		@Override
		protected RateSupplierModel doInBackground(RatingProxy... params) {
			try {
				return ServiceWrapper.rateSupplier(getCurrentUserId(), supplierId, assignment.getExternalId(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RateSupplierModel result) {
			// MAPI signals a refusal in the model's Error text, so an answer that came back
			// without an exception still fails when that text is non-empty.
			if (result == null || !Strings.isNullOrEmpty(result.getError())) {
				Toast.makeText(RateSupplierActivity.this, "Bedømmelsen kunne ikke sendes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(RateSupplierActivity.this, "Tak, bedømmelsen er sendt", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
