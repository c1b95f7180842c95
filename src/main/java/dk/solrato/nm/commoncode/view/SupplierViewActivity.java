/*
 * Shows one supplier's details and their top ratings. onCreate reads the supplier id, an
 * assignment and an app-user flag from the intent extras. Each onResume starts GetSupplierTask,
 * which fetches the full supplier in the background, fills the info views, wires the map, message,
 * call and rate buttons, and then starts GetSupplierRatingsTask to build one row per rating. The
 * contact fields filled by the first task are read by the button handlers when they are clicked.
 * onPause cancels whichever task is in flight.
 */
package dk.solrato.nm.commoncode.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.CompleteSupplierModel;
import dk.solrato.nm.commoncode.model.RatingViewModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

import java.util.ArrayList;

public class SupplierViewActivity extends BaseActivity
{

    /**
     * Read from the "SupplierId" extra; getInt gives 0 if the extras bundle lacks that key. Both
     * fetch tasks and the message and rate intents use it.
     */
    private int supplierId;
    /**
     * supplierName through supplierZip are filled only by a successful GetSupplierTask. Click
     * handlers read them at click time, so they always use the latest fetched values.
     */
    private String supplierName;
    private String supplierTelephone;
    private String supplierAddress;
    private String supplierCity;
    private String supplierZip;
    private boolean isAppUser;
    /**
     * Holds the ratings task in flight. Its onPreExecute sets this field so onPause and the next
     * run can cancel it.
     */
    private GetSupplierRatingsTask getSupplierRatingsTask;
    private GetSupplierTask getSupplierTask;
    /**
     * Loading toast shown when the supplier fetch starts. It is dismissed only when the ratings
     * task finishes.
     */
    private Toast standbyGetSupplier;
    private ActionBar bar;
    private AssignmentModel assignment;

    /**
     * Set in onCreate from the base activity. The button handlers use it to push events to the
     * analytics data layer.
     */
    private TagManagerAnalytics TagManagerAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initiate communication with Vessel
        VesselSDK.initialize(getApplicationContext(), "YOUR_VESSEL_APP_KEY");

        TagManagerAnalytics = getTagManagerAnalytics();

        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // A transparent icon keeps the home area visible without showing a graphic, leaving room
        // for the up arrow enabled below.
        bar.setIcon(android.R.color.transparent);
        // Within the mask of USE_LOGO and SHOW_HOME, this turns SHOW_HOME on and USE_LOGO off.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
        bar.setDisplayHomeAsUpEnabled(true);

        // The layout must be set before the tasks run, because their onPostExecute methods look up
        // views with findViewById.
        setContentView(R.layout.supplier_view_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            supplierId = extras.getInt("SupplierId");
            assignment = extras.getParcelable("Assignment");
            // Boolean.parseBoolean gives true only for "true" in any letter case. A missing or
            // null extra, or "yes", gives false.
            isAppUser = Boolean.parseBoolean(extras.getString("isAppUser"));
        }
    }

    @Override
    protected void onPause()
    {
        // A task cancelled here does not get its onPostExecute called, so views are not touched
        // after the screen loses focus.
        if (getSupplierTask != null)
        {
            getSupplierTask.cancel(true);
        }
        if (getSupplierRatingsTask != null)
        {
            getSupplierRatingsTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // A new task starts on every resume, so data is reloaded after returning from the map,
            // message or rate screens.
            new GetSupplierTask().execute();
        } catch (Exception e)
        {
            // Shown only if starting the task throws. Failures inside the fetch itself are handled
            // in doInBackground.
            Toast.makeText(this, "Kunne ikke hente håndværker oplysninger. Prøv venligst igen.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the full supplier record off the UI thread, fills the info views and wires the action
     * buttons. On success it chains into the ratings task.
     */
    private class GetSupplierTask extends AsyncTask<Void, Void, CompleteSupplierModel>
    {

        @Override
        protected CompleteSupplierModel doInBackground(Void... params)
        {
            CompleteSupplierModel supplierFull = null;
            // Any exception is printed and swallowed, so a null return is the only failure signal
            // to onPostExecute.
            try
            {
                supplierFull = ServiceWrapper.getSupplierFull(getCurrentUserId(), supplierId);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return supplierFull;
        }

        @Override
        protected void onPostExecute(CompleteSupplierModel result)
        {
            super.onPostExecute(result);
            // On a null result the views keep their old content and the ratings task is not
            // started.
            if (result != null)
            {

                supplierName = result.getName();
                supplierTelephone = result.getTelephone();
                supplierAddress = result.getAddress();
                supplierZip = result.getZipcode();
                supplierCity = result.getCity();

                TextView txtSupplierName = (TextView) findViewById(R.id.supplier_view_activity_info_suppliername);
                if (txtSupplierName != null)
                {
                    txtSupplierName.setText(result.getName());
                }

                TextView txtCvr = (TextView) findViewById(R.id.supplier_view_activity_info_suppliercvr);
                if (txtCvr != null)
                {
                    txtCvr.setText("CVR: " + result.getCvr());
                }

                TextView txtAddress = (TextView) findViewById(R.id.supplier_view_activity_info_supplieraddress);
                if (txtAddress != null)
                {
                    txtAddress.setText("Adresse: " + supplierAddress);
                }
                TextView txtCity = (TextView) findViewById(R.id.supplier_view_activity_info_suppliercity);
                if (txtCity != null)
                {
                    // Zip and city are joined with a space, e.g. zip "8000" and city "Aarhus" give
                    // "By: 8000 Aarhus".
                    txtCity.setText("By: " + supplierZip + " " + supplierCity);
                }
                TextView txtEmail = (TextView) findViewById(R.id.supplier_view_activity_info_supplieremail);
                if (txtEmail != null)
                {
                    txtEmail.setText("Email: " + result.getEmail());
                }
                TextView txtPhone = (TextView) findViewById(R.id.supplier_view_activity_info_supplierphone);
                if (txtPhone != null)
                {
                    txtPhone.setText("Telefon: " + result.getTelephone());
                }
                TextView txtRatingCount = (TextView) findViewById(R.id.supplier_view_activity_info_ratingscount);
                if (txtRatingCount != null)
                {
                    txtRatingCount.setText(String.valueOf(result.getTotalNumberRatings()));
                }

                Button btnMap = (Button) findViewById(R.id.supplier_view_activity_info_contact_map);

                if (btnMap != null)
                {
                    btnMap.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent mapIntent = new Intent();
                            mapIntent.setClass(SupplierViewActivity.this, MapActivity.class);
                            // The map screen gets the address parts separately, plus the name and
                            // the user type.
                            mapIntent.putExtra("address", supplierAddress);
                            mapIntent.putExtra("zip", supplierZip);
                            mapIntent.putExtra("city", supplierCity);
                            mapIntent.putExtra("name", supplierName);
                            mapIntent.putExtra("userType", getUserType());
                            startActivity(mapIntent);
                        }
                    });
                }

                Button btnSendMessage = (Button) findViewById(R.id.supplier_view_activity_info_btnSendMessage);

                if (isAppUser)
                {
                    btnSendMessage.setEnabled(true);
                    btnSendMessage.setEnabled(true);
                }

                if (btnSendMessage != null)
                {
                    btnSendMessage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            TagManagerAnalytics.pushToDataLayer("info-side", "gå til dialog", "", getUserType());
                            Intent intent = new Intent(SupplierViewActivity.this, MessageActivity.class);
                            // The message and rate screens both receive the same supplier id,
                            // assignment and name.
                            intent.putExtra("SupplierId", supplierId);
                            intent.putExtra("Assignment", assignment);
                            intent.putExtra("Name", supplierName);
                            startActivity(intent);
                        }
                    });
                }
                Button btnCall = (Button) findViewById(R.id.supplier_view_activity_info_btnCallSupplier);
                if (btnCall != null)
                {
                    btnCall.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            TagManagerAnalytics.pushToDataLayer("info-side", "ring op", "", getUserType());
                            // For a stored number "12345678" this builds "tel:12345678".
                            // ACTION_DIAL opens the dialer with the number filled in, without
                            // placing the call.
                            String number = "tel:" + supplierTelephone;
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                            startActivity(callIntent);
                        }
                    });
                }

                Button btnRate = (Button) findViewById(R.id.supplier_view_activity_info_btnRateSupplier);
                if (btnRate != null)
                {
                    btnRate.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            TagManagerAnalytics.pushToDataLayer("info-side", "lav bedømmelse", "", getUserType());
                            Intent rate = new Intent(SupplierViewActivity.this, RateSupplierActivity.class);
                            rate.putExtra("SupplierId", supplierId);
                            rate.putExtra("Assignment", assignment);
                            rate.putExtra("Name", supplierName);
                            startActivity(rate);
                        }
                    });
                }

                // From Honeycomb on, execute() runs tasks one at a time on a single background
                // thread. The thread pool lets the ratings fetch run alongside other tasks. Older
                // versions already run execute() in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    new GetSupplierRatingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                {
                    new GetSupplierRatingsTask().execute();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground. An earlier run is
            // cancelled before this task registers itself for onPause to cancel.
            if (getSupplierTask != null)
            {
                getSupplierTask.cancel(true);
            }
            standbyGetSupplier = Toast.makeText(SupplierViewActivity.this, "Indlæser Håndværker\nVent venligst...", Toast.LENGTH_LONG);
            standbyGetSupplier.show();
            getSupplierTask = this;
        }
    }

    /**
     * Fetches the supplier's top ratings and rebuilds the ratings list with one vertical row per
     * rating: a bold title, the name, an optional italic text, a small star bar and the numeric
     * rating.
     */
    private class GetSupplierRatingsTask extends AsyncTask<Void, Void, ArrayList<RatingViewModel>>
    {
        @Override
        protected ArrayList<RatingViewModel> doInBackground(Void... params)
        {
            ArrayList<RatingViewModel> supplierTopRatings = null;

            try
            {
                supplierTopRatings = ServiceWrapper.getSupplierTopRatings(getCurrentUserId(), supplierId);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return supplierTopRatings;
        }

        @Override
        protected void onPostExecute(ArrayList<RatingViewModel> result)
        {
            super.onPostExecute(result);
            // A null result leaves the list unchanged, but the loading toast is still cancelled
            // below.
            if (result != null)
            {
                LinearLayout ratingsList = (LinearLayout) findViewById(R.id.supplier_ratings_list);
                if (ratingsList != null)
                {
                    // Clearing first keeps rows from an earlier resume from being duplicated.
                    ratingsList.removeAllViews();
                    for (RatingViewModel rvm : result)
                    {
                        LinearLayout row = new LinearLayout(SupplierViewActivity.this);
                        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // setPadding takes pixels, not density-independent units.
                        row.setPadding(10, 10, 10, 10);
                        row.setOrientation(LinearLayout.VERTICAL);

                        TextView txtHeader = new TextView(SupplierViewActivity.this);
                        txtHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txtHeader.setTypeface(null, Typeface.BOLD);
                        txtHeader.setTextColor(Color.parseColor("#333333"));
                        txtHeader.setPadding(0, 0, 0, 5);
                        txtHeader.setText(rvm.getTitle());

                        TextView txtName = new TextView(SupplierViewActivity.this);
                        txtName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        txtName.setTextColor(Color.parseColor("#333333"));
                        txtName.setText(rvm.getName());

                        TextView txtDescription = null;
                        // The description view is created and added only when the rating has
                        // non-empty text, so rows without text have four children instead of five.
                        if (!Strings.isNullOrEmpty(rvm.getText()))
                        {
                            txtDescription = new TextView(SupplierViewActivity.this);
                            txtDescription.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            txtDescription.setTypeface(null, Typeface.ITALIC);
                            txtDescription.setTextColor(Color.parseColor("#333333"));
                            txtDescription.setText(rvm.getText());
                        }

                        RatingBar rating = new RatingBar(SupplierViewActivity.this, null, android.R.attr.ratingBarStyleSmall);
                        rating.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // setIsIndicator makes the bar read-only, so a tap cannot change the
                        // displayed rating.
                        rating.setIsIndicator(true);
                        rating.setMax(5);
                        rating.setNumStars(5);
                        rating.setRating(rvm.getRating());
                        rating.setStepSize(1);

                        TextView avgRating = new TextView(SupplierViewActivity.this);
                        avgRating.setText("(Rating: " + rvm.getRating() + ")");

                        row.addView(txtHeader);
                        row.addView(txtName);
                        if (txtDescription != null)
                        {
                            row.addView(txtDescription);
                        }
                        row.addView(rating);
                        row.addView(avgRating);

                        ratingsList.addView(row);
                    }
                }
            }
            // Cancels the toast shown by GetSupplierTask.onPreExecute. This runs whether the
            // ratings result was null or not.
            standbyGetSupplier.cancel();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Same replace-and-register pattern as GetSupplierTask. Only the latest ratings task
            // is kept in the field.
            if (getSupplierRatingsTask != null)
            {
                getSupplierRatingsTask.cancel(true);
            }
            getSupplierRatingsTask = this;
        }
    }
}
