/*
 * Fills each row of an offer list from a SupplierOfferModel: the creation date, the price as a
 * whole number followed by ",-", and a status text chosen from the acceptance flag and the read
 * date. A recycled row view is reused when one is given, otherwise the offers layout is inflated.
 */
package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.SupplierOfferModel;
import dk.solrato.nm.commoncode.util.Strings;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Class to prepare the Supplier Offer list.
 */
public class SupplierOfferListAdapter extends ArrayAdapter<SupplierOfferModel> {
    private ArrayList<SupplierOfferModel> items;
    private Context context;
    private String currentUserType;

    /**
     * Initialize the offer list.
     */
    public SupplierOfferListAdapter(Context context, int textViewResourceId, ArrayList<SupplierOfferModel> items, String userType) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.currentUserType = userType;
    }

    /**
     * Prepare the rows of offers.
     * @return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a missing recycled view is inflated; a reused row gets every shown field set again
        // below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.offers_list_items, null);
        }
        SupplierOfferModel offer = items.get(position);

        if (offer != null) {

            TextView datetxt = (TextView) v.findViewById(R.id.offer_list_date_tag);
            if (datetxt != null) {
                datetxt.setText(offer.getCreateDate());
            }

            TextView pricetxt = (TextView) v.findViewById(R.id.offer_list_price_tag);

            // The integer format follows the device's default locale, so with an English locale
            // 12500 shows as "12,500,-".
            if (pricetxt != null) {
                pricetxt.setText(NumberFormat.getIntegerInstance().format(offer.getPrice()) + ",-");
            }

            TextView offerStatus = (TextView)v.findViewById(R.id.offer_list_item_status);
            if(offerStatus != null) {
                // isIsAccepted is a nullable Boolean. Null with no read date gives "Afventer",
                // null with a read date gives "Set <date>", true gives "Accepteret", and false
                // gives "Afvist".
                if(items.get(position).isIsAccepted() == null && Strings.isNullOrEmpty(items.get(position).getOfferReadDate()))  {
                    offerStatus.setText("Afventer");
                } else if(items.get(position).isIsAccepted() == null && !Strings.isNullOrEmpty(items.get(position).getOfferReadDate())) {
                    offerStatus.setText("Set " + items.get(position).getOfferReadDate());
                } else if(items.get(position).isIsAccepted()) {
                    offerStatus.setText("Accepteret");
                } else {
                    offerStatus.setText("Afvist");
                }
            }
        }
        return v;
    }
}
