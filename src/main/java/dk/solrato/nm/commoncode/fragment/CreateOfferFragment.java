/*
 * Lets a user send a price offer with a description for the current assignment and lists the
 * offers already sent for it. When a network connection is present at onActivityCreated, it reads
 * the user id and type from default shared preferences, starts GetOfferTask to load the list, and
 * wires the send button, which checks that both fields are filled before starting CreateOfferTask.
 * A successful create clears the fields, hides the keyboard and reloads the list through a new
 * GetOfferTask. The loaded list is sorted by creation date, newest first, and each row opens a
 * dialog with price, description and, when there is one, an attachment download. The fields
 * assignmentId, userType, v, fa and pgb are set on the UI thread and read by both tasks.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.SupplierOfferListAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.SupplierOfferModel;
import dk.solrato.nm.commoncode.util.ConnectivityHelper;
import dk.solrato.nm.commoncode.util.DownloadManagerActivity;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.AssignmentActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class CreateOfferFragment extends BaseFragment {

    /**
     * Named like its class; in expressions the name means this field, which holds the latest
     * CreateOfferTask started.
     */
    private CreateOfferTask CreateOfferTask;
    private GetOfferTask getOfferTask;
    private TagManagerAnalytics TagManagerAnalytics;
    private EditText offerAmountTxt;
    private EditText offerInfoTxt;
    /**
     * External id of the assignment, sent with both the create and the list request; it stays 0
     * when there is no assignment.
     */
    private int assignmentId;
    private String userID;
    private String userType;
    private AssignmentModel assignment;
    private FragmentActivity fa;
    private View v;
    private ListView listview;
    private ProgressBar pgb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagManagerAnalytics = ((AssignmentActivity) getActivity()).getTagManagerAnalytics();
        assignment = ((AssignmentActivity) getActivity()).getAssignment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in v, because the tasks look up views through it after this method
        // returns.
        v = inflater.inflate(R.layout.create_offer_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fa = super.getActivity();
        if (assignment != null)
            assignmentId = assignment.getExternalId();

        // Without a network connection no views are looked up and no task starts, so the screen
        // stays as inflated.
        if (ConnectivityHelper.hasNetworkConnection(v.getContext()))
        {
            offerInfoTxt = (EditText) v.findViewById(R.id.create_offer_offerinfo);
            offerAmountTxt = (EditText) v.findViewById(R.id.create_offer_offer);
            pgb = (ProgressBar) v.findViewById(R.id.progressBar_offers);

            // Obtain user id from preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fa);
            // Missing preferences yield empty strings, which are passed on unchanged.
            userID = prefs.getString("pref_userid", "");
            userType = prefs.getString("pref_usertype", "");

            // Populate the list of offers
            new GetOfferTask().execute(userID);

            // Attach to the button that creates offers
            Button btnOffer = (Button) v.findViewById(R.id.create_offer_button);

            if (btnOffer != null) {
                btnOffer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Pushed before validation, so presses rejected for missing fields are
                        // counted too.
                        TagManagerAnalytics.pushToDataLayer("tilbud-side", "send tilbud", "", "2");
                        // Check whether offer amount is empty
                        if (Strings.isNullOrEmpty(String.valueOf(offerAmountTxt.getText()))) {
                            // The amount is checked first, so with both fields empty only the
                            // missing-price dialog appears.
                            final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();

                            alertDialog.setTitle("Pris mangler");

                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }
                        // Check whether there has been added description to the offer
                        else if (Strings.isNullOrEmpty(String.valueOf(offerInfoTxt.getText()))) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();

                            alertDialog.setTitle("Info mangler");

                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }
                        else {
                            // Both fields are read on the UI thread and passed as parameters in
                            // the order user id, description, amount, matching params[0..2] in
                            // doInBackground.
                            try {
                                // Send the offer
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                    new CreateOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            getUserId(),
                                            offerInfoTxt.getText() != null ? offerInfoTxt.getText().toString() : "",
                                            offerAmountTxt.getText() != null ? offerAmountTxt.getText().toString() : "");
                                else
                                    new CreateOfferTask().execute(
                                            getUserId(),
                                            offerInfoTxt.getText() != null ? offerInfoTxt.getText().toString() : "",
                                            offerAmountTxt.getText() != null ? offerAmountTxt.getText().toString() : "");
                            }
                            catch (Exception ex) {
                                // Exceptions thrown while starting the task show a short centered
                                // error toast, and the fields keep their text.
                                Context context = getActivity().getApplicationContext();
                                CharSequence text = "Der er sket en fejl, prøv igen";
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        // Pausing cancels a pending offer send; a cancelled AsyncTask gets no onPostExecute, so no
        // toast or reload follows.
        if (CreateOfferTask != null)
            CreateOfferTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Async task used for creating offers
     */
    private class CreateOfferTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step has finished.
         */
        String userId;
        String offerInfo;
        String offerAmount;

        protected Boolean doInBackground(String... params) {
            // Stays false when createOffer throws, which leads to the error toast.
            Boolean result = false;
            try {
                userId = params[0];
                offerInfo = params[1];
                offerAmount = params[2];
                result = ServiceWrapper.createOffer(userId, assignmentId, offerInfo, offerAmount);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                // Reloads the list with the same user id this offer was sent with.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    new GetOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
                else
                    new GetOfferTask().execute(userId);
                if(offerAmountTxt != null && offerInfoTxt != null) {
                    offerInfoTxt.setText("");
                    offerAmountTxt.setText("");
                }
                Toast.makeText(getActivity().getBaseContext(), "Tilbud er afsendt", Toast.LENGTH_LONG).show();
                final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the amount field's window token.
                imm.hideSoftInputFromWindow(offerAmountTxt.getWindowToken(), 0);
            }
            else {
                Toast.makeText(getActivity().getBaseContext(), "Der er sket en fejl, prøv igen", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancels any earlier send so the field tracks only the newest one.
            if (CreateOfferTask != null)
                CreateOfferTask.cancel(true);
            CreateOfferTask = this;
        }
    }

    /**
     * Async task used for populating the list of sent offers
     */
    private class GetOfferTask extends AsyncTask<String, Void, ArrayList<SupplierOfferModel>> {
        String userId;
        ArrayList<SupplierOfferModel> offers;
        protected ArrayList<SupplierOfferModel> doInBackground(String... params) {
            ArrayList<SupplierOfferModel> result = null;
            try {
                userId = params[0];
                result = ServiceWrapper.getOffers(userId, assignmentId, 0);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(ArrayList<SupplierOfferModel> result) {
            super.onPostExecute(result);
            // A null or empty result leaves any list already shown unchanged; the progress bar is
            // hidden in both cases.
            if(result != null && result.size() > 0) {
                this.offers = result;
                // Sorted in place before the adapter is built, so a row position i refers to
                // offers.get(i) in the click handler.
                sortOffers(offers);
                SupplierOfferListAdapter adapter = new SupplierOfferListAdapter(fa, R.layout.message_list_item, offers, userType);
                listview = (ListView) v.findViewById(R.id.list);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String d = offers.get(i).getCreateDate();
                        // Formatted as a whole number with the default locale's grouping, e.g.
                        // 12500 becomes "12.500" under dot grouping and shows as "Pris inkl. moms:
                        // 12.500,-".
                        String p = NumberFormat.getIntegerInstance().format(offers.get(i).getPrice());
                        String m = offers.get(i).getDescription();
                        final int offerId = offers.get(i).getBinaryId();
                        StringBuilder st = new StringBuilder();
                        st.append("Pris inkl. moms: ").append(String.format("%s,-", p)).append("\n\n").append("Beskrivelse: ").append(m);
                        final AlertDialog alertDialog = new AlertDialog.Builder(getView().getContext()).create();
                        alertDialog.setTitle(d);
                        alertDialog.setMessage(st.toString());
                        alertDialog.setIcon(R.drawable.tabbar_icon_offer);
                        // The attachment button is added only for a positive binary id; otherwise
                        // the dialog offers just "Luk".
                        if (offerId > 0) {
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Åben vedhæftning", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TagManagerAnalytics.pushToDataLayer("tilbud-side", "se dokument", "", getUserType());
                                    // Hands the attachment URL for this offer's binary id to
                                    // DownloadManagerActivity.
                                    new DownloadManagerActivity(getActivity(), ServiceWrapper.getAttatchmentUrl(offerId));
                                    alertDialog.dismiss();
                                }
                            });
                        }
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Luk", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
            pgb.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it.
            pgb.setVisibility(View.VISIBLE);
            // Cancels the previous list load so an older result does not replace a newer one.
            if (getOfferTask != null)
                getOfferTask.cancel(true);
            getOfferTask = this;
        }
    }

    /**
     * Method used for sorting offers
     * @param offers ArrayList of offers
     */
    private void sortOffers(ArrayList<SupplierOfferModel> offers) {
        // Compares parsed creation dates with dt2 first, giving descending order, so an offer
        // created a day later sorts ahead. The comparator returns 0 when either date is empty, and
        // Collections.sort is stable, so such offers keep their relative order.
        Collections.sort(offers, new Comparator<SupplierOfferModel>() {
            public int compare(SupplierOfferModel bd1, SupplierOfferModel bd2) {
                String d1 = bd1.getCreateDate();
                String d2 = bd2.getCreateDate();
                int result = 0;
                if (!Strings.isNullOrEmpty(d1) && !Strings.isNullOrEmpty(d2)) {
                    Date dt1, dt2;
                    dt1 = dt2 = null;
                    try {
                        Locale l = new Locale("da_DK");
                        dt1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l).parse(d1);
                        dt2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l).parse(d2);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    // When the second date fails to parse, the comparison result stays 0.
                    if (dt2 != null) {
                        result = dt2.compareTo(dt1);
                    }
                }
                return result;
            }
        });
    }
}
