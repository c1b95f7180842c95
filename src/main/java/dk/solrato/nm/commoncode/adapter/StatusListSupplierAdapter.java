package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PushChangesModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.model.StatusSupplierModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MessageActivity;
import dk.solrato.nm.commoncode.view.OfferActivity;
import dk.solrato.nm.commoncode.view.SupplierViewActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Class to set the adapter for showing the suppliers in a list. Used in combination with StatusSupplierModel
 */
public class StatusListSupplierAdapter extends ArrayAdapter<StatusSupplierModel> {
    private ArrayList<StatusSupplierModel> items;
    private Context context;
    /**
     * Reassigned on every getView call. Click handlers therefore read the supplier id from view
     * tags and the name from a captured final, not from this field.
     */
    private StatusSupplierModel supplier;
    private AssignmentModel assignment;
    private PushUpdateTask PushUpdateTask;
    private String userId;
    private final int MESSAGES_FRAGMET = 0;
    private final int OFFERS_FRAGMENTS = 1;
    private final int DIALOG_BTN = 0;
    private final int OFFER_BTN = 1;
    private TextView tv;
    private int pos;

    /**
     * Initialize adapter.
     */
    public StatusListSupplierAdapter(Context context, int textViewResourceId, ArrayList<StatusSupplierModel> items, AssignmentModel assignment, String userID) {
        // The context must be an AssignmentActivity, because setPushBadges casts it to read and
        // write the push updates.
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.assignment = assignment;
        this.userId = userID;
    }

    public ArrayList<StatusSupplierModel> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StatusSupplierModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not tied to a supplier.
        return position;
    }

    /**
     * Makes the Supplier list. Data is got from StatusSupplierModel
     * @return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A row is inflated only when there is none to recycle. All tags and listeners below are
        // set again on each bind.
        if (row == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(R.layout.status_list_supplier_item, null);
        }

        supplier = items.get(position);
        if (supplier != null) {
            final Button btnInfo = (Button) row.findViewById(R.id.supplier_info_button);
            final Button btnDialog = (Button) row.findViewById(R.id.supplier_dialog_button);
            final Button btnOffers = (Button) row.findViewById(R.id.supplier_offer_button);
            final TextView offerBadge = (TextView) row.findViewById(R.id.offer_tv_badge);
            final TextView dialogBadge = (TextView)row.findViewById(R.id.dialog_tv_badge);

            // The info button carries two values, so they are stored under resource-id keys. The
            // other buttons carry only the supplier id as their plain tag.
            btnInfo.setTag(R.string.supplier_id, supplier.getId());
            btnInfo.setTag(R.string.is_app_user, supplier.isIsAppUser());
            btnDialog.setTag(supplier.getId());
            btnOffers.setTag(supplier.getId());

            row.setTag(supplier.getId());

            TextView txtName = (TextView) row.findViewById(R.id.status_list_supplier_item_suppliername);
            RatingBar ratingBar = (RatingBar) row.findViewById(R.id.status_list_supplier_item_rating);
            TextView ratingTxt = (TextView) row.findViewById(R.id.status_list_supplier_item_ratingtxt);
            TextView txtNextActionTime = (TextView) row.findViewById(R.id.status_list_supplier_item_nextactiontime);
            TextView isAppUserDesc = (TextView) row.findViewById(R.id.is_app_user_text);

            if (txtName != null) {
                txtName.setText(supplier.getName());
            }

            if (ratingBar != null && ratingTxt != null) {
                // A rating of 0 or less counts as no ratings: the bar is hidden and the
                // new-supplier text is shown instead.
                if (supplier.getAverageRating() > 0) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(supplier.getAverageRating());
                    ratingTxt.setText("(Rating: " + supplier.getAverageRating() + ")");
                } else {
                    ratingBar.setVisibility(View.GONE);
                    ratingTxt.setText("Håndværker er ny i netværket");
                }
            }

            if (txtNextActionTime != null) {
                txtNextActionTime.setText(supplier.getFoundDate());
            }

            // Only for app users are the dialog and offer buttons enabled and the app-user hint
            // hidden.
            if(supplier.isIsAppUser()) {
                btnDialog.setEnabled(true);
                btnOffers.setEnabled(true);
                isAppUserDesc.setVisibility(View.GONE);
            } else {
                btnDialog.setEnabled(false);
                btnOffers.setEnabled(false);
                isAppUserDesc.setVisibility(View.VISIBLE);
            }

            //Set messages and offer badges
            setPushBadges(supplier, dialogBadge, offerBadge);

            //Name of this row's supplier, the field is overwritten by later rows
            final String supplierName = supplier.getName();

            /**
             * When info button is clicked go to SupplierViewActivity. Takes with assignment and supplier ID
             */
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, SupplierViewActivity.class);
                    // parseInt(null) throws NumberFormatException, so this tag must hold a numeric
                    // supplier id.
                    intent.putExtra("SupplierId", Integer.parseInt(v.getTag(R.string.supplier_id) != null ? v.getTag(R.string.supplier_id).toString() : null));
                    intent.putExtra("Assignment", assignment);
                    // Passed as the string "true" or "false", not as a boolean extra.
                    intent.putExtra("isAppUser", v.getTag(R.string.is_app_user) != null ? v.getTag(R.string.is_app_user).toString() : null);
                    context.startActivity(intent);
                }
            });
            /**
             * Dialog button with onClick to take with supplier and assignment
             */
            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setClass(context, MessageActivity.class);
                    intent.putExtra("SupplierId", Integer.parseInt(v.getTag().toString()));
                    intent.putExtra("Assignment", assignment);
                    // Uses the name captured for this row, since the supplier field points at
                    // whichever row was bound last.
                    intent.putExtra("Name", supplierName);

                    //Remove notification number
                    dialogBadge.setVisibility(View.GONE);

                    //Set the notification to read
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // From Honeycomb on, execute() runs tasks one at a time, so the thread
                        // pool lets this update run beside other tasks. Parameter order is user
                        // id, assignment external id, change type, supplier id, matching
                        // params[0..3] in doInBackground.
                        new PushUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, String.valueOf(assignment.getExternalId()), AssignmentActivity.DIALOG, v.getTag().toString());
                    } else {
                        new PushUpdateTask().execute(userId, String.valueOf(assignment.getExternalId()), AssignmentActivity.DIALOG, v.getTag().toString());
                    }

                    // The activity starts without waiting for the update task to finish.
                    context.startActivity(intent);
                }
            });
            /**
             * Offer button with onClick to take with supplier and assignment
             */
            btnOffers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setClass(context, OfferActivity.class);
                    intent.putExtra("SupplierId", Integer.parseInt(v.getTag().toString()));
                    intent.putExtra("Assignment", assignment);

                    //Remove notification number
                    offerBadge.setVisibility(View.GONE);

                    //Set the notification to read
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Same as the dialog button, but with the "Offer" change type.
                        new PushUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, String.valueOf(assignment.getExternalId()), AssignmentActivity.OFFER, v.getTag().toString());
                    } else {
                        new PushUpdateTask().execute(userId, String.valueOf(assignment.getExternalId()), AssignmentActivity.OFFER, v.getTag().toString());
                    }

                    context.startActivity(intent);
                }
            });
        }
        return row;
    }

    /**
     * Count how many unread messages and offers the user has. Set values to TextViews in row
     * and reset the counters to 0 in the assignment activity list
     * @param supplier current supplier
     * @param db dialog badge - notification text view
     * @param ob offer badge - notification text view
     */
    private void setPushBadges(StatusSupplierModel supplier, TextView db, TextView ob) {
        //Get list from assignment activity
        // setCount(0) below changes the activity's list in place, and that same list is handed
        // back at the end.
        ArrayList<PushModel> pushUpdates = ((AssignmentActivity) context).getPushUpdates();

        // A recycled row may still show another supplier's badges.
        db.setVisibility(View.GONE);
        ob.setVisibility(View.GONE);

        // With a null or empty list no badge is shown, but the list is still passed back to the
        // activity.
        if(pushUpdates != null && pushUpdates.size() > 0) {
            int pushModelsNumber = 0;
            //Loops the push models
            for(PushModel pm : pushUpdates) {
                //Compare assignment id
                if(String.valueOf(pm.getAssignmentId()).equals(String.valueOf(assignment.getExternalId()))) {
                    // These counters follow the for-each positions, so pushUpdates.get(...) reaches
                    // the element currently being read.
                    int pushChangesModelnumber = 0;
                    //Loops the push changes
                    for(PushChangesModel pcm : pm.getPushChanges()) {
                        //Compare supplier id
                        if(pm.getSupplierId() == supplier.getId()) {
                            //Compare type
                            switch(pcm.getType()) {
                                case Dialog:
                                    //Show dialog badge
                                    if(pcm.getCount() > 0) {
                                        db.setVisibility(View.VISIBLE);
                                        db.setText(String.valueOf(pcm.getCount()));
                                        pushUpdates.get(pushModelsNumber).getPushChanges().get(pushChangesModelnumber).setCount(0);
                                    }
                                    break;
                                case Offer:
                                    //Show offer badge
                                    if(pcm.getCount() > 0) {
                                        ob.setVisibility(View.VISIBLE);
                                        ob.setText(String.valueOf(pcm.getCount()));
                                        pushUpdates.get(pushModelsNumber).getPushChanges().get(pushChangesModelnumber).setCount(0);
                                    }
                                    break;
                            }
                        }
                        pushChangesModelnumber++;
                    }
                }
                pushModelsNumber++;
            }
        }
        //Sets the changes of counters in the assignment activity list
        ((AssignmentActivity) context).setPushUpdates(pushUpdates);
    }

    /**
     * Marks the push changes of a supplier as read on the server
     */
    class PushUpdateTask extends AsyncTask<String, Void,String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Arguments are user id, assignment id, change type ("Dialog" or "Offer") and
                // supplier id. The task always returns null.
                ServiceWrapper.updatePushChanges(params[0], params[1], params[2], params[3], context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String pushNotif) {
            if (PushUpdateTask != null) {
                PushUpdateTask.cancel(true);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
