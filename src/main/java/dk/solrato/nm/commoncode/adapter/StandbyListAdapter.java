package dk.solrato.nm.commoncode.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.StandbyPeriodModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists one user's standby periods. Each row shows the date range and the cause, plus a delete
 * button that asks for confirmation before removing the period on the server and from the list.
 */
public class StandbyListAdapter extends ArrayAdapter<StandbyPeriodModel> {
    private ArrayList<StandbyPeriodModel> items;
    private Context context;
    private String userID;
    private TagManagerAnalytics TagManagerAnalytics;

    /**
     * Initializes the adapter items list
     */
    public StandbyListAdapter(Context context, int textViewResourceId, ArrayList<StandbyPeriodModel> items, String userid) {
        // The superclass holds this same list, so remove() below also shrinks items. The context
        // must be a BaseActivity, or the cast below throws ClassCastException.
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.userID = userid;
        //Get Tag Manager instance
        TagManagerAnalytics = ((BaseActivity)context).getTagManagerAnalytics();
    }

    public ArrayList<StandbyPeriodModel> getItems() {
        return items;
    }

    /**
     * Prepare list row with number of views and button onClicks.
     * @return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Typeface tfCorbel = Typeface.createFromAsset(context.getAssets(), "fonts/corbel.ttf");

        View v = convertView;

        // A row is inflated only when there is none to recycle. The delete listener is set again
        // on every bind, so a recycled row deletes the period it now shows.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.standby_list_item, null);
        }
        // A null entry skips all binding, and the row is returned as it came in.
        final StandbyPeriodModel feriePeriode = items.get(position);
        if (feriePeriode != null) {

            Date currentStartDate = feriePeriode.getStart();
            Date currentEndDate = feriePeriode.getStop();
            // Day and month are zero-padded to two digits and the year has four, joined as "start
            // - stop".
            SimpleDateFormat dateFormatted = new SimpleDateFormat("dd-MM-yyyy");

            TextView tt = (TextView) v.findViewById(R.id.standby_list_item_texttop);
            TextView tb = (TextView) v.findViewById(R.id.standby_list_item_textbottom);
            Button btnDelete = (Button) v.findViewById(R.id.standby_list_item_btndelete);

            if (tt != null) {
                tt.setText(dateFormatted.format(currentStartDate) + " - " + dateFormatted.format(currentEndDate));
                tt.setTypeface(tfCorbel);
            }

            // The cause is shown through its toString(). When it is null, the bottom text is
            // emptied.
            if (tb != null) {
                tb.setText(feriePeriode.getCause() != null ? feriePeriode.getCause().toString() : "");
                tb.setTypeface(tfCorbel);
            }

            if (btnDelete != null) {
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Push alert button tap to GTM as an analytics event
                        TagManagerAnalytics.pushToDataLayer("standby-side", "slet-standby-periode", "", "2");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Not cancelable, so Back or a tap outside cannot dismiss it. Only "Ja" or
                        // "Nej" closes it.
                        builder.setMessage("Skal denne ferieperiode slettes?").setCancelable(false).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Delete period on the server and remove it from the list
                                new DeleteCalendarTask(feriePeriode).execute();
                                // The row is removed at once, without waiting for the server. The
                                // task lists the period again when the server keeps it.
                                remove(feriePeriode);
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        //Alert ends
                    }
                });
            }
        }
        return v;
    }

    public void setItems(ArrayList<StandbyPeriodModel> items) {
        // The superclass counts and removes from this.items, so the new periods replace its
        // content rather than the list itself.
        ArrayList<StandbyPeriodModel> periods = new ArrayList<StandbyPeriodModel>(items);
        clear();
        for (StandbyPeriodModel p : periods)
            add(p);
    }

    /**
     * Task to delete standby periods
     */
    private class DeleteCalendarTask extends AsyncTask<Void, Void, String> {
        private int deleteCalendarId = 0;
        private StandbyPeriodModel period;

        public DeleteCalendarTask(StandbyPeriodModel period) {
            this.deleteCalendarId = period.getId();
            this.period = period;
        }

        @Override
        protected String doInBackground(Void... params) {
            // MAPI answers an empty error when the period is deleted. If the call throws, the
            // trace is printed and null is returned.
            String s = null;
            try {
                s = ServiceWrapper.removeStandbyPeriode(userID, deleteCalendarId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null || error.length() > 0) {
                add(period);
                Toast.makeText(context, "Standby perioden kunne ikke slettes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
