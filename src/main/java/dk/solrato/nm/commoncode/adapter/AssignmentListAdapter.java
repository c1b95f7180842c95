/*
 * Builds and filters the rows of the assignment list and tracks which assignments have been opened
 * and how many push changes each has. The ArrayAdapter's own store holds the rows on screen, while
 * items keeps the full set that AssignmentListFilter searches by name and then copies back into
 * the store. Before each row is drawn, sortPushMessages sums that assignment's push changes into
 * the shared pushMessage field, which getView reads right after. A click records the assignment as
 * seen in the default SharedPreferences, zeroes its push counts through markPushAsSeen and opens
 * AssignmentActivity.
 */
package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.BaseActivity;
import dk.solrato.nm.commoncode.view.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the assignment list. The context must be a MainActivity that is also a BaseActivity,
 * or the casts in the constructor throw ClassCastException. Rows are built from the adapter's own
 * list, which the filter narrows.
 */
public class AssignmentListAdapter extends ArrayAdapter<AssignmentModel> {
	private Context context;
	/**
	 * Full, unfiltered copy of the assignments; filtering always starts from this list, so
	 * narrowing a search never loses rows.
	 */
	private ArrayList<AssignmentModel> items;
	/**
	 * Last filter result, set in publishResults; getView reads rows through getItem instead.
	 */
	public ArrayList<AssignmentModel> filtered;
	private TagManagerAnalytics TagManagerAnalytics;

	private Filter filter;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Push list taken from MainActivity once, at construction; markPushAsSeen changes its
	 * PushModel objects in place, so counts zeroed there also show here.
	 */
	private ArrayList<PushModel> pushUpdates;
	/**
	 * Per-row scratch total: sortPushMessages resets and fills it just before getView reads it, so
	 * it is only valid while one row is being built.
	 */
	private int pushMessage = 0;
	private String userType;

	public AssignmentListAdapter(Context context, int textViewResourceId, ArrayList<AssignmentModel> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		// super keeps the list that was passed in as the row store, which publishResults empties
		// and refills; the two clones are separate lists holding the same models, so the full set
		// survives filtering.
		this.items = (ArrayList<AssignmentModel>) items.clone();
		this.filtered = (ArrayList<AssignmentModel>) items.clone();
		this.filter = new AssignmentListFilter();
		this.pushUpdates = ((MainActivity) context).getPushUpdates();
		this.TagManagerAnalytics = ((BaseActivity) context).getTagManagerAnalytics();

		this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		this.editor = this.prefs.edit();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new AssignmentListFilter();
		}
		return filter;
	}

	public ArrayList<AssignmentModel> getItems() {
		return this.items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both typefaces and a new row layout are created on every call and convertView is not
		// reused, so no row carries views or state over from another position.
		Typeface tfCorbel = Typeface.createFromAsset(this.context.getAssets(), "fonts/corbel.ttf");
		Typeface tfHelvetica = Typeface.createFromAsset(this.context.getAssets(), "fonts/HelveticaNeue-LightCond.otf");
		View v = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.assignment_list_item, null);

		// getItem reads the ArrayAdapter store, which means the currently filtered rows rather
		// than items.
		final AssignmentModel assignment = getItem(position);
		if (assignment != null) {
			// Convert date-datatype string to date
			SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date currentDate;
			// A create date that does not match "dd-MM-yyyy HH:mm:ss" falls back to the current
			// time, so the row shows today's date instead of failing.
			try {
				currentDate = curFormater.parse(assignment.getCreateDate());
			} catch (ParseException e) {
				currentDate = new Date();
			}
			
			// Count the push messages - based on assignmentId
			sortPushMessages(this.pushUpdates, assignment);

			// User type
			this.userType = this.prefs.getString("pref_usertype", "");

			// Formatted date
			SimpleDateFormat dateFormatted = new SimpleDateFormat("dd-M-yyyy");

			// Instantiate fields
			TextView tt = (TextView) v.findViewById(R.id.assignment_list_item_header);
			TextView bt = (TextView) v.findViewById(R.id.opgavelistitem_bund);
			TextView ct = (TextView) v.findViewById(R.id.assignmnet_list_item_city);
			TextView dt = (TextView) v.findViewById(R.id.assignment_list_item_description);
			TextView st = (TextView) v.findViewById(R.id.assignment_list_item_status);
			TextView tvNew = (TextView) v.findViewById(R.id.opgavelistitem_ny);
			TextView tvPush = (TextView) v.findViewById(R.id.opgavelistitem_push_bage);
			TextView tvId = (TextView) v.findViewById(R.id.assignmnet_list_item_id);

			// If the usertyp is a supplier - ignore description and populate other fields
			if (this.userType.equals(String.valueOf(2))) {
				// Customer address
				if (tt != null) {
					// Runs when pref_usertype is "2": the header shows the customer address, with
					// " - " for a null or empty address.
					String AssignName = assignment.getCustomer().getAddress();
					if (!Strings.isNullOrEmpty(AssignName)) {
						tt.setText(AssignName);
					} else {
						tt.setText(" - "); //$NON-NLS-1$
					}
					tt.setTypeface(tfCorbel);
				}

				// City
				if (ct != null) {
					String city = assignment.getCustomer().getCity();
					if (!Strings.isNullOrEmpty(city)) {
						ct.setText(city);
						ct.setTypeface(tfCorbel);
						// The city view is only made visible when a city is present; otherwise it
						// keeps its layout default.
						ct.setVisibility(View.VISIBLE);
					}
				}

				// Assignment name
				if (dt != null) {
					dt.setText("Opgave: " + assignment.getName()); //$NON-NLS-1$
					if (tt != null) {
						tt.setTypeface(tfCorbel);
					}
				}

				// Status
				if (st != null) {
					// The status label text comes from Strings.assignmentStatusToString, which
					// also receives the user type read again from prefs.
					st.setText("Status: " + Strings.assignmentStatusToString(assignment.getStatus(), this.prefs.getString("pref_usertype", "")));
					st.setTypeface(tfCorbel);
					st.setVisibility(View.VISIBLE);
				}

				// ID
				if (tvId != null) {
					// With no display id, an external assignment shows "Ikke synkroniseret" and
					// any other assignment shows an empty id.
					if (!assignment.getIsExternal()) {
						tvId.setText("Job-ID: " + ((!Strings.isNullOrEmpty(assignment.getDisplayId())) ? assignment.getDisplayId() : "")); //$NON-NLS-1$
					} else {
						tvId.setText("Job-ID: " + ((!Strings.isNullOrEmpty(assignment.getDisplayId())) ? assignment.getDisplayId() : "Ikke synkroniseret")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

			} else {
				// Name
				if (tt != null) {
					String AssignName = assignment.getName();
					if (!Strings.isNullOrEmpty(AssignName)) {
						tt.setText(AssignName);
					} else {
						tt.setText(" - "); //$NON-NLS-1$
					}
					tt.setTypeface(tfCorbel);
				}

				// Description
				if (dt != null) {
					dt.setText(assignment.getDescription());
					if (tt != null) {
						tt.setTypeface(tfCorbel);
					}
				}

				// ID
				if (tvId != null) {
					tvId.setText("Id: " + ((!Strings.isNullOrEmpty(assignment.getDisplayId())) ? assignment.getDisplayId() : "")); //$NON-NLS-1$
					tvId.setTypeface(tfCorbel);
				}
			}

			// Created date
			if (bt != null) {
				// Output uses "dd-M-yyyy", so a single-digit month prints without a leading zero,
				// for example 3 rather than 03.
				bt.setText(dateFormatted.format(currentDate));
				bt.setTypeface(tfHelvetica);
			}

			// Mark as new if it hasn't been opened yet
			if (tvNew != null) {
				// The click handler stores the external id under "opgave_" + id, so the default of
				// 0 means the assignment has never been opened.
				int found = this.prefs.getInt("opgave_" + assignment.getExternalId(), 0);
				if (found == 0) {
					tvNew.setVisibility(View.VISIBLE);
				} else {
					tvNew.setVisibility(View.GONE);
				}
			}

			// Push messages
			if (this.pushMessage > 0) {
				// The badge is only set and shown for a positive total; the freshly inflated row
				// otherwise keeps the layout's default visibility.
				tvPush.setText(String.valueOf(this.pushMessage));
				tvPush.setVisibility(View.VISIBLE);
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Push to data layer
					TagManagerAnalytics.pushToDataLayer("forside", "vis opgave", "", userType);
					
					// The external id both keys the seen flag and is passed as the "ID" extra.
					int opgaveID = assignment.getExternalId();

					// Set pref so we know that we've seen it.
					editor.putInt("opgave_" + opgaveID, opgaveID);
					// commit writes synchronously, so the seen flag is stored before the next
					// activity starts and the row drops its "new" marker when redrawn.
					editor.commit();

					// Create the intent
					Intent intent = new Intent();

					// Create a new Bundle
					Bundle b = new Bundle();

					// Set the ID
					intent.putExtra("ID", opgaveID);

					// Set information about the push message
					if (pushUpdates != null) {
						// The push list is only attached and marked as seen when MainActivity
						// supplied one.
						b.putParcelableArrayList("Push", pushUpdates);
						intent.putExtra("Bundle", b);
						markPushAsSeen(opgaveID);
					}

					// Set the view to gone
					tvPush.setVisibility(View.GONE);
					
					// Notify adapter to refresh
					notifyDataSetChanged();
					
					// notifyDataSetChanged above makes the list redraw, so the badge and "new"
					// marker update before AssignmentActivity opens.
					intent.setClass(context, AssignmentActivity.class);
					context.startActivity(intent);
				}

			});
		}
		return v;
	}

	/**
	 * Sets the change count to 0 on every entry for this assignment, comparing ids as text, and
	 * hands MainActivity a new list without null entries. The PushModel objects are shared, so the
	 * adapter's own list sees the zeros too.
	 */
	private void markPushAsSeen(int assignmentId) {
		ArrayList<PushModel> temp = new ArrayList<PushModel>();
		for (PushModel pm : this.pushUpdates) {
			if (pm != null) {
				if (String.valueOf(pm.getAssignmentId()).equals(String.valueOf(assignmentId))) {
					pm.setNumberOfChanges(0);
				}
				temp.add(pm);
			}
		}
		
		((MainActivity) this.context).setPushUpdates(temp);
	}

	/**
	 * Sums the changes of every entry whose assignment id matches the external id; for example,
	 * entries with 2 and 3 changes give a badge of "5". A null or empty list gives 0.
	 */
	private void sortPushMessages(ArrayList<PushModel> pushUpdates, AssignmentModel assignment) {
		this.pushMessage = 0;
		if (pushUpdates != null && pushUpdates.size() > 0) {
			for (PushModel pm : pushUpdates) {
				if (pm != null) {
					if (String.valueOf(pm.getAssignmentId()).equals(String.valueOf(assignment.getExternalId()))) {
						this.pushMessage += pm.getNumberOfChanges();
					}
				}
			}
		}
	}

	/**
	 * Replaces the full set and the filtered list with copies and creates a new filter; the row
	 * store is not touched here, so the rows on screen change once a filter runs.
	 */
	public void setItems(ArrayList<AssignmentModel> items) {
		this.items = (ArrayList<AssignmentModel>) items.clone();
		this.filtered = (ArrayList<AssignmentModel>) items.clone();
		this.filter = new AssignmentListFilter();
	}

	/**
	 * performFiltering runs off the UI thread, as Filter does, and publishResults runs on it, so
	 * the row store is only changed from the UI thread.
	 */
	private class AssignmentListFilter extends Filter {
		protected FilterResults performFiltering(CharSequence constraint) {
			// The match is a case-insensitive substring of the name; for example, "bath" matches
			// "New Bathroom", and models with a null or empty name never match.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<AssignmentModel> filt = new ArrayList<AssignmentModel>();
				ArrayList<AssignmentModel> lItems = new ArrayList<AssignmentModel>();
				// items is copied under a lock before the loop, so the search works on a snapshot
				// of items.
				synchronized (this) {
					lItems.addAll(items);
				}
				for (AssignmentModel m : lItems) {
					if (m != null) {
						if (!Strings.isNullOrEmpty(m.getName()) && m.getName().toLowerCase().contains(constraint)) {
							filt.add(m);
						}
					}
				}
				result.count = filt.size();
				result.values = filt;
			} else {
				synchronized (this) {
					// An empty constraint returns items itself rather than a copy, so filtered
					// then refers to the full list.
					result.values = items;
					result.count = items.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The store is emptied and refilled from the result; because the store is a different
			// list from items, clear never empties the full set.
			filtered = (ArrayList<AssignmentModel>) results.values;
			notifyDataSetChanged();
			clear();
			for (int i = 0, l = filtered.size(); i < l; i++) {
				add(filtered.get(i));
			}

			// Invalidating after the refill makes attached views rebuild from the new rows.
			notifyDataSetInvalidated();
		}
	}
}
