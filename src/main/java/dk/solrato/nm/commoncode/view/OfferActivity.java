/*
 * Shows a supplier's offers for one assignment and lets the user accept or decline the tapped
 * offer with a reply note. Each onResume starts GetOfferTask with the assignment's external id and
 * supplier id taken from the intent. Its result is sorted newest first, bound to the list, and
 * given click handlers that store the tapped position and row view in shared fields, which the
 * accept and decline buttons read through setOfferStatus and SetOfferTask. Tapping an offer also
 * marks it read through ReadOfferTask, and GetConditionsTask decides whether accepting first needs
 * the supplier's conditions ticked. GetOfferTask, ReadOfferTask and GetConditionsTask each store
 * themselves in a field and cancel the earlier task of their kind, and onPause cancels all three.
 */
package dk.solrato.nm.commoncode.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.SupplierOfferListAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.ConditionModel;
import dk.solrato.nm.commoncode.model.SupplierOfferModel;
import dk.solrato.nm.commoncode.util.DownloadManagerActivity;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class OfferActivity extends BaseActivity{

	private ActionBar bar;
	private ProgressBar pgb;

	// conditions gui parts
	private LinearLayout condLayout;
	private TextView condText;
	private CheckBox condCheck;
	private Button btnAccept;

	private AssignmentModel assignment;
	/**
	 * Read from the "SupplierId" extra and sent as the second parameter of every offer load.
	 */
	public int supplierId;
	/**
	 * Index into the sorted offer list of the last tapped row. It starts at 0, so the first
	 * conditions load uses the newest offer's supplier.
	 */
	private int lastListPosition = 0;
	/**
	 * Both preferences fall back to an empty string when nothing is stored; userID goes to
	 * getOffers and userType to the list adapter.
	 */
	private String userID;
	private String userType;

	// offer gui parts
	private TextView txtDate;
	private TextView txtPrice;
	private EditText offerMessage;
	private Typeface tfCorbel;
	private ListView listview;

	// async tasks
	private GetOfferTask getOfferTask;
	/**
	 * Each of these fields holds the running task of its kind, so a new one can cancel it in
	 * onPreExecute and onPause can cancel it.
	 */
	private ReadOfferTask ReadOfferTask;
	private GetConditionsTask GetConditionsTask;

	// analytics
	private TagManagerAnalytics TagManagerAnalytics;

	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        VesselSDK.initialize(getApplicationContext(), "VESSEL_APP_KEY_PLACEHOLDER");
        this.TagManagerAnalytics = getTagManagerAnalytics();
        this.setContentView(R.layout.offers_view_activity);

		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setIcon(android.R.color.transparent);
		// Within the mask SHOW_HOME|USE_LOGO this turns SHOW_HOME on and USE_LOGO off, leaving the
		// other display flags as they were.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		bar.setDisplayHomeAsUpEnabled(true);

		// get userinfo
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userID = prefs.getString("pref_userid", "");
		userType = prefs.getString("pref_usertype", "");

		pgb = (ProgressBar) this.findViewById(R.id.progressBar_offer_view);
		Bundle extras = getIntent().getExtras(); 

		// Without extras, assignment stays null, and onResume's call to assignment.getExternalId()
		// throws inside its try, which ends in the error toast.
		if (extras != null){
			supplierId = extras.getInt("SupplierId");
			assignment = extras.getParcelable("Assignment");

			bar.setTitle("Tilbud vedrørende " + assignment.getName()); 
		}

		tfCorbel = Typeface.createFromAsset(getAssets(), "fonts/corbel.ttf");  

		// get conditions gui parts
		condLayout = (LinearLayout) findViewById(R.id.conditions_layout);
		condText = (TextView) findViewById(R.id.supplier_condition_link);
		condCheck = (CheckBox) findViewById(R.id.checkBox_accept_conditions);

		// Left padding is recomputed from screen density. With density 1.5 and zero left padding
		// the sum is exactly 1.5, giving (int)(15 + 15) = 30; at density 2.0 the other branch
		// gives (int)(20 + 0.5) = 20.
		if (condCheck != null){
			float scale = getResources().getDisplayMetrics().density;

			// get checkbox padding
			int actualPadding = condCheck.getPaddingLeft();

			// left padding plus density equal to 1.5?
			if ((scale + actualPadding) == 1.5){

				// set padding
				int padding = (int) (15 + 10*scale); 
				condCheck.setPadding(padding, condCheck.getPaddingTop(), condCheck.getPaddingRight(), condCheck.getPaddingBottom());

			} else {

				// set padding
				int padding = (int) (10*scale + 0.5f); 
				condCheck.setPadding(padding, condCheck.getPaddingTop(), condCheck.getPaddingRight(), condCheck.getPaddingBottom());	
			}
		}
	}

	@Override
	public void onPause() { 	 
		// cancel(true) may interrupt a running background call, and a cancelled AsyncTask gets
		// onCancelled instead of onPostExecute. Its results therefore never reach this screen's
		// views. SetOfferTask is not tracked, so a decision request still finishes.
		if (this.getOfferTask != null)
			this.getOfferTask.cancel(true);

		if (this.ReadOfferTask != null)
			this.ReadOfferTask.cancel(true);

		if (this.GetConditionsTask != null)
			this.GetConditionsTask.cancel(true);

		super.onPause(); 
	} 

	@Override
	public void onResume() { 
		// From Honeycomb on, plain execute() runs tasks one after another on a single thread. The
		// thread pool lets this load run beside the other tasks.
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new GetOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignment.getExternalId(), supplierId);
			} else {
				new GetOfferTask().execute(assignment.getExternalId(), supplierId);
			}
		} catch ( Exception e ) {
			// Only errors raised while starting the task land here. Service failures show up in
			// onPostExecute as a null result.
			Toast.makeText(getBaseContext(), "fejl ved indlæsning af tilbud, prøv igen", Toast.LENGTH_SHORT).show();
		}

		super.onResume(); 
	} 

	/**
	 * The checks run in order: a list and a tapped row view must exist (the view is set only by an
	 * item tap), the reply note must be non-empty, and the offer must still be undecided. Only
	 * then is the decision stored locally, sent as "true" or "false" plus the note, and shown in
	 * the row.
	 */
	private void setOfferStatus(boolean offer, ArrayList<SupplierOfferModel> offers, View currentVeiw, int position){
		if ( offers != null && currentVeiw != null ){

			String offerNote = offerMessage.getText().toString();

			if (!Strings.isNullOrEmpty(offerNote)){

				if (offers.get(position).isIsAccepted() == null){

					// Stored before the request, so repeated taps reach the already-decided
					// dialog. SetOfferTask puts it back to null if the request does not return
					// true.
					offers.get(position).setIsAccepted(offer);

					// update database
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						// SetOfferTask copies lastListPosition when it is constructed, so taps on
						// other rows during the request do not change which offer it updates.
						new SetOfferTask(offers).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offers.get(position).isIsAccepted().toString(), offerNote);
					} else {
						new SetOfferTask(offers).execute(offers.get(position).isIsAccepted().toString(), offerNote);
					}



					// update gui
					TextView offerStatus = (TextView) currentVeiw.findViewById(R.id.offer_list_item_status);

					if (offerStatus != null){
						if (offer)
							offerStatus.setText("Accepteret");
						else
							offerStatus.setText("Afvist");		
					}

				} else {

					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

					alertDialog.setTitle("Fejl");
					alertDialog.setMessage("Tibudet er allerede blevet accepteret/afvist");		

					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});	

					alertDialog.show();
				}
			} else {

				Toast.makeText(this, "Besked mangler", Toast.LENGTH_SHORT).show();
			}

		}  else {
			Toast.makeText(this, "Der er ikke valgt et tilbud", Toast.LENGTH_SHORT).show();
		}
	}

	private void setOfferInfoTekst(String date, String price) {
		if (txtDate != null){ 

			// Keeps only the text before the first space, the day part of a "dd-MM-yyyy HH:mm:ss"
			// string. An offer without a date shows none.
			String parts[] = date == null ? new String[] { "" } : date.split(" "); 
			txtDate.setText(parts[0]);
			txtDate.setTypeface(tfCorbel);
		}

		if (txtPrice != null){
			// price arrives already grouped by the caller, e.g. 12500 becomes "12,500" in an
			// English locale, shown as "Pris inkl. moms: 12,500 kr.".
			txtPrice.setText("Pris inkl. moms: " + price + " kr.");
			txtPrice.setTypeface(tfCorbel);
		}
	}

	private void sortOffers(ArrayList<SupplierOfferModel> offers){
		// Sorts in place, newest first, because compare returns datetime2.compareTo(datetime1). A
		// missing date makes the pair compare equal. If either string fails to parse, datetime2 is
		// still null, since d2 is parsed second, so that pair compares equal too.
		Collections.sort(offers, new Comparator<SupplierOfferModel>() {
			public int compare(SupplierOfferModel o1, SupplierOfferModel o2) {
				String d1 = o1.getCreateDate();
				String d2 = o2.getCreateDate();

				if (Strings.isNullOrEmpty(d1) || Strings.isNullOrEmpty(d2))
					return 0;

				Date datetime1 = null;
				Date datetime2 = null;
				try {
					Locale danish = new Locale("da_DK");

					datetime1 = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", danish)).parse(d1);
					datetime2 = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", danish)).parse(d2);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				return datetime2 == null ? 0 : datetime2.compareTo(datetime1);
			}
		});
	}

	/**
	 * Params are the assignment external id and the supplier id. The offers and currentVeiw fields
	 * are shared by the row and button listeners created in onPostExecute.
	 */
	private class GetOfferTask extends AsyncTask<Integer, Void, ArrayList<SupplierOfferModel>> {

		private int assignmentId;
		private int offerId;
		private View currentVeiw;
		private ArrayList<SupplierOfferModel> offers;

		@Override
		protected void onPreExecute() { 
			super.onPreExecute(); 
			// At this point the field still refers to the previous load, which is cancelled before
			// this task takes its place.
			if(OfferActivity.this.getOfferTask != null)
				OfferActivity.this.getOfferTask.cancel(true);

			pgb.setVisibility(View.VISIBLE);
			OfferActivity.this.getOfferTask = this; 
		}

		@Override
		protected ArrayList<SupplierOfferModel> doInBackground(Integer... params) {
			ArrayList<SupplierOfferModel> supplierOffers = null;

			try {

				assignmentId = params[0];
				offerId = params[1];
				// Any service failure leaves the result null, which onPostExecute tells the user.
				supplierOffers = ServiceWrapper.getOffers(userID, assignmentId, offerId);

			} catch ( Exception e) {
				e.printStackTrace();
			}

			return supplierOffers;
		}

		@Override
		protected void onPostExecute(final ArrayList<SupplierOfferModel> result) {
			super.onPostExecute(result);

			// Kept in the task so that the listeners below read the same list object the adapter
			// shows.
			offers = result;

			// get gui parts
			txtDate = (TextView) findViewById(R.id.offers_date);
			txtPrice = (TextView) findViewById(R.id.offers_price);
			offerMessage = (EditText) findViewById(R.id.offers_replymessage);

			// With no offers, date, price, reply box and the accept/decline row are hidden, and shown
			// again by a later load that has offers. The button listeners are still attached below.
			if (offers != null && offers.size() > 0){  

				// Sorted in place before the adapter receives the same list, so a row position is
				// also the index used by the click handlers and SetOfferTask.
				sortOffers(offers);	

				SupplierOfferListAdapter supplierOfferListAdapter = new SupplierOfferListAdapter(OfferActivity.this, R.layout.message_list_item, result, userType);

				listview = (ListView) OfferActivity.this.findViewById(R.id.list);
				listview.setAdapter(supplierOfferListAdapter);

				// enable offer reply function
				if ( offerMessage != null ){
					offerMessage.setEnabled(true);
					offerMessage.setVisibility(View.VISIBLE);
				}

				if (txtDate != null)
					txtDate.setVisibility(View.VISIBLE);

				if (txtPrice != null)
					txtPrice.setVisibility(View.VISIBLE);

				findViewById(R.id.offer_layout_accept).setVisibility(View.VISIBLE);
				bar.setTitle("Tilbud vedrørende " + assignment.getName());

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) { 

							TagManagerAnalytics.pushToDataLayer("tilbud-side", "se tilbud", "", getUserType());

						lastListPosition = position;
						final String date = offers.get(position).getCreateDate();
						// The integer instance rounds to whole units and applies the default
						// locale's grouping. The same string is used in the dialog and the info
						// text.
						final String price = NumberFormat.getIntegerInstance().format(offers.get(position).getPrice());
						final String descrip = offers.get(position).getDescription();				
						final int binaryId = offers.get(position).getBinaryId();

						String text = "";
						StringBuilder sb = new StringBuilder();
						// For price "12,500" and description "Tag" the message reads "Pris inkl.
						// moms: 12,500,-", a blank line, then "Beskrivelse: Tag".
						sb.append("Pris inkl. moms: ").append(String.format ("%s,-", price)).append("\n\n").append("Beskrivelse: ").append(descrip);
						text = sb.toString();

						// set offer info
						setOfferInfoTekst(date, price);

						final AlertDialog alertDialog = new AlertDialog.Builder(OfferActivity.this).create();

						alertDialog.setTitle(date);
						alertDialog.setMessage(text);
						alertDialog.setIcon(R.drawable.tabbar_icon_offer);

						// The attachment button is added only when the offer has a positive binary
						// id.
						if (binaryId > 0){
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Åben vedhæftning", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									TagManagerAnalytics.pushToDataLayer("tilbud-side", "se dokument", "", getUserType());

									new DownloadManagerActivity(OfferActivity.this.getBaseContext(), ServiceWrapper.getAttatchmentUrl(binaryId));
									alertDialog.dismiss();
								}
							});	
						}

						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Luk", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});	

						alertDialog.show();
						// Stored only after the dialog is shown. Until some row has been tapped,
						// the accept and decline buttons end in the "no offer selected" toast.
						currentVeiw = view;	

						// update isRead status on server
						new ReadOfferTask().execute(String.valueOf(offers.get(position).getId()));
					}
				}); 


				// On the first load lastListPosition is 0, the newest offer after sorting. On
				// later loads it is the last tapped index.
				new GetConditionsTask().execute(String.valueOf(offers.get(lastListPosition).getSupplierId()));

			} else {

				if (txtDate != null)
					txtDate.setVisibility(View.INVISIBLE);

				if (txtPrice != null)
					txtPrice.setVisibility(View.INVISIBLE);

				// A null list means the service call failed; an empty list means no offers have
				// been made yet.
				if (offers == null)
					Toast.makeText(getBaseContext(), "fejl ved indlæsning af tilbud, prøv igen", Toast.LENGTH_SHORT).show();
				else
					bar.setTitle("Der er ikke afgivet tilbud endnu");

				// remove other functions
				LinearLayout ll = (LinearLayout) findViewById(R.id.offer_layout_accept);

				if (ll != null)
					ll.setVisibility(View.GONE);

				if (offerMessage != null)
					offerMessage.setVisibility(View.GONE);
			}

			pgb.setVisibility(View.GONE);

			// set button functionality
			btnAccept = (Button) findViewById(R.id.offer_button_accept);

			if ( btnAccept != null ){
				btnAccept.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

						TagManagerAnalytics.pushToDataLayer("tilbud-side", "accepter", "", getUserType());

						// The position is read when the button is clicked, not when the listener
						// is created.
						setOfferStatus(true, offers, currentVeiw, lastListPosition);
					}
				});
			}

			Button declineButton = (Button) findViewById(R.id.offer_button_decline);
			if (declineButton != null){
				declineButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

						TagManagerAnalytics.pushToDataLayer("tilbud-side", "afvis", "", getUserType());

						setOfferStatus(false, offers, currentVeiw, lastListPosition);
					}
				});
			}
		}
	}

	private class ReadOfferTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() { 
			super.onPreExecute(); 
			if(OfferActivity.this.ReadOfferTask != null)
				OfferActivity.this.ReadOfferTask.cancel(true);

			OfferActivity.this.ReadOfferTask = this;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				// Returns the service's Boolean as is, or null after an exception; nothing reads
				// it.
				return ServiceWrapper.readOffer(params[0]);

			} catch ( Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Each decision request runs to its end, so every result is told. An earlier one is for another
	 * offer, as an offer is answered once.
	 */
	private class SetOfferTask extends AsyncTask<String, Void, Boolean> {

		ArrayList<SupplierOfferModel> offers;
		/**
		 * Set when the task is constructed, so it fixes the offer this request updates.
		 */
		private final int position = lastListPosition;
		private String offerAccepted;
		private String offerNote;

		public SetOfferTask(ArrayList<SupplierOfferModel> offers) {
			this.offers = offers;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Starts false, so the service's own answer decides the outcome unless an exception
			// replaces it with null.
			Boolean requestResult = false;

			offerAccepted = params[0];
			offerNote = params[1];

			try {

				// Updates the offer that was tapped when the decision was made.
				requestResult = ServiceWrapper.setOfferAcepted(offers.get(position).getId(), offerAccepted, offerNote);

			} catch ( Exception e) {
				e.printStackTrace();
				// A null result, like false, leads to the error toast and leaves the offer
				// undecided. The reply box is cleared only on an explicit true.
				requestResult = null;
			}

			return requestResult;
		}

		@Override
		protected void onPostExecute(Boolean requestResult) {
			super.onPostExecute(requestResult); 
			if (Boolean.TRUE.equals(requestResult)){
				if (offerMessage != null)
					offerMessage.setText("");
			} else {
				// Puts the offer back to undecided so the user can answer it again, and tells the
				// adapter its data changed. listview exists here because a decision needs a
				// loaded, non-empty list.
				offers.get(position).setIsAccepted(null);
				((SupplierOfferListAdapter) listview.getAdapter()).notifyDataSetChanged();
				Toast.makeText(OfferActivity.this, "Der skete en fejl", Toast.LENGTH_LONG).show();
			}
		}
	}

	private class GetConditionsTask extends AsyncTask<String, Void, ConditionModel> {

		@Override
		protected ConditionModel doInBackground(String... params) {

			// Param is the supplier id as a string. There is no try block, so the result is
			// whatever the service returns.
			return ServiceWrapper.getSupplierConditions(params[0]);
		}

		@Override
		protected void onPreExecute() { 
			super.onPreExecute(); 
			if(OfferActivity.this.GetConditionsTask != null)
				OfferActivity.this.GetConditionsTask.cancel(true);

			OfferActivity.this.GetConditionsTask = this;
		}

		@Override
		protected void onPostExecute(ConditionModel cond) {
			super.onPostExecute(cond);

			// A null result enables accept at once and uses a fresh ConditionModel for the text
			// check below.
			if ( cond == null ){
				cond = new ConditionModel();
				btnAccept.setEnabled(true);
			}
			// This branch does not enable accept itself; the checkbox listener does.
			if (!Strings.isNullOrEmpty(cond.getConditionText())){

				condLayout.setVisibility(View.VISIBLE);

				// the supplier's conditions must be accepted before their offer can be accepted
				condCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// The accept button's enabled state follows the checkbox: checked enables
						// it, unchecked disables it.
						if (isChecked){
							btnAccept.setEnabled(true);
						} else {
							btnAccept.setEnabled(false);
						}
					}
				});

				// handle conditions
				final ConditionModel condMd = cond;
				condText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final AlertDialog alertDialog = new AlertDialog.Builder(OfferActivity.this).create();	
						alertDialog.setTitle("Betingelser");
						alertDialog.setMessage(condMd.getConditionText());		
						alertDialog.setIcon(R.drawable.tabbar_icon_offer);
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Luk", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});	

						alertDialog.show();
					}
				});

			} else {
				// A supplier without condition text needs no confirmation, so accept is enabled
				// directly.
				btnAccept.setEnabled(true);
			}
		}
	}

}
