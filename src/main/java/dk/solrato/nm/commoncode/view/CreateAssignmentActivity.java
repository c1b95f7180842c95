/*
 * Collects a title, description, reminder and customer details from the form and saves them as a
 * new local assignment with status New. A customer (user type "1") gets stored details prefilled.
 * After saving, it goes back to MainActivity with the assignment type and the thank-you flag, then
 * finishes.
 */
package dk.solrato.nm.commoncode.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.model.CustomerModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates an assignment in the local store, from where the next sync sends it to MAPI. A
 * craftsman's assignment is external. The main screen then shows its thank-you banner.
 */
public class CreateAssignmentActivity extends BaseActivity {

	/**
	 * The AssignmentType extra, passed back to MainActivity unchanged; null when the intent has no
	 * extras.
	 */
	private String assignmentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_assignment);
		getSupportActionBar().setTitle("Opret opgave");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		assignmentType = extras != null ? extras.getString("AssignmentType") : null;

		// A customer's own details are filled in from the local store.
		if (getUserType().equals(String.valueOf(1))) {
			CustomerModel customer = ServiceWrapper.getCustomerInfo(this);
			// With no stored customer the fields stay empty for typing.
			if (customer != null) {
				fill(R.id.createAssignment_txtName, customer.getName());
				fill(R.id.createAssignment_txtEmail, customer.getEmail());
				fill(R.id.createAssignment_txtPhonenumber, customer.getTelephone());
				fill(R.id.createAssignment_txtZipcode, customer.getZipcode());
				fill(R.id.createAssignment_txtAddress, customer.getAddress());
			}
		}

		findViewById(R.id.createAssignment_btnSubmit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createAssignment();
			}
		});
	}

	private void fill(int id, String text) {
		((EditText) findViewById(id)).setText(text);
	}

	private String field(int id) {
		// Trimmed, so a title of only spaces counts as missing.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void createAssignment() {
		// Only the title is required; every other field may be saved empty.
		if (Strings.isNullOrEmpty(field(R.id.createAssignment_txtTitle))) {
			Toast.makeText(this, "Titel mangler", Toast.LENGTH_SHORT).show();
			return;
		}
		getTagManagerAnalytics().pushToDataLayer("opret-opgave-side", "opret opgave", "", getUserType());

		// Type "2" marks the assignment external; any other type, including customer "1", keeps it
		// internal.
		boolean isExternal = getUserType().equals(String.valueOf(2));
		AssignmentModel a = new AssignmentModel();
		a.setName(field(R.id.createAssignment_txtTitle));
		a.setDescription(field(R.id.createAssignment_txtDescription));
		a.setReminder(field(R.id.createAssignment_pickReminder));
		a.setStatus(AssignmentStatus.New);
		// Day first with 24-hour time, in the device's default time zone.
		a.setCreateDate(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
		a.setIsLocal(true);
		a.setIsExternal(isExternal);
		// The customer details go onto the assignment's own customer object, so this code needs
		// getCustomer to return an existing object.
		CustomerModel c = a.getCustomer();
		c.setName(field(R.id.createAssignment_txtName));
		c.setEmail(field(R.id.createAssignment_txtEmail));
		c.setTelephone(field(R.id.createAssignment_txtPhonenumber));
		c.setZipcode(field(R.id.createAssignment_txtZipcode));
		c.setAddress(field(R.id.createAssignment_txtAddress));

		try {
			// A failed save keeps the user on the form with a toast, so nothing typed is lost.
			ServiceWrapper.addAssignment(this, a);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Opgaven kunne ikke gemmes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent main = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity below and drops the screens above it, so back
		// does not return here.
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.putExtra("CreatedAssignmentType", assignmentType);
		main.putExtra("isExternal", isExternal);
		main.putExtra("DisplayThankyouMessage", true);
		startActivity(main);
		finish();
	}
}
