/*
 * Shows one row per assigned supplier, with its name, message count, and the time and text of its
 * last message. The label above the last message depends on whether the current user type matches
 * the owner type of that message. Tapping a row opens MessageActivity with the supplier id, the
 * supplier name and the assignment taken from the hosting AssignmentActivity.
 */
package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignedSupplierModel;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MessageActivity;

import java.util.ArrayList;

public class MessageListSupplierAdapter extends ArrayAdapter<AssignedSupplierModel> {

	private Context context;
	private ArrayList<AssignedSupplierModel> items;
	/**
	 * User type as text, compared with "1" and "2" against the int owner type of the last message.
	 */
	private String currentUserType;

	public MessageListSupplierAdapter(Context context, int textViewResourceId, ArrayList<AssignedSupplierModel> items, String userType) {
		super(context, textViewResourceId, items);
		this.context = context;
		// The same list given to super; getView indexes it directly by position.
		this.items = items;
		this.currentUserType = userType;
	}

	public ArrayList<AssignedSupplierModel> getItems() {
		return this.items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so each field found in the layout is set again for every row.
		View v = convertView;

		// If it's not recycled, initialize some attributes
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.message_list_supplier_item, null);
		}

		final AssignedSupplierModel supplier = items.get(position);
		if (supplier != null) {
			// Name of the supplier/worker
			TextView txtName = (TextView) v.findViewById(R.id.message_list_supplier_item_companyname);
			if (txtName != null) {
				txtName.setText(supplier.getName());
			}

			//Last message owner
			TextView txtMessageLabel = (TextView) v.findViewById(R.id.message_list_supplier_item_lbl_message);
			
			// A user type other than "1" or "2", or any other owner value, gets the plain "Sidste
			// besked: " label.
			if (txtMessageLabel != null) {
				// The same owner and user type gives "af dig". User 1 with owner 2 gives "af
				// håndværker", and user 2 with owner 1 gives "af kunde". Any other combination gets
				// the plain label.
				if (this.currentUserType.equals(String.valueOf(1)) && supplier.getLastMessageOwner() == 1) {
					txtMessageLabel.setText("Sidste besked (af dig): ");
				} else if (this.currentUserType.equals(String.valueOf(2)) && supplier.getLastMessageOwner() == 2){
					txtMessageLabel.setText("Sidste besked (af dig): ");
				} else if (this.currentUserType.equals(String.valueOf(1)) && supplier.getLastMessageOwner() == 2){
					txtMessageLabel.setText("Sidste besked (af håndværker): ");
				} else if (this.currentUserType.equals(String.valueOf(2)) && supplier.getLastMessageOwner() == 1){
					txtMessageLabel.setText("Sidste besked (af kunde): ");
				} else {
					txtMessageLabel.setText("Sidste besked: ");
				}
			}

			// Last message time
			TextView txtMessageTime = (TextView) v.findViewById(R.id.message_list_supplier_item_lastmessagetime);
			if (txtMessageTime != null) {
				txtMessageTime.setText(supplier.getLastMessageTime());
			}

			// Last message
			TextView txtMessage = (TextView) v.findViewById(R.id.message_list_supplier_item_lastmessage);
			if (txtMessage != null) {
				txtMessage.setText(supplier.getLastMessage());
			}

			// Message count
			TextView txtCount = (TextView) v.findViewById(R.id.message_list_supplier_item_messagecount);
			if (txtCount != null) {
				// The int count is turned into text, since an int passed to setText would be read
				// as a resource id.
				txtCount.setText(String.valueOf(supplier.getMessageCount()));
			}


			// Add listener to the element
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					intent.putExtra("SupplierId", supplier.getId());
					// The context is cast to AssignmentActivity only when the row is clicked, so
					// the adapter must be hosted there for clicks to work.
					intent.putExtra("Assignment", ((AssignmentActivity) context).getAssignment());
					intent.putExtra("Name", supplier.getName());

					intent.setClass(context, MessageActivity.class);
					context.startActivity(intent);          
				}
			});
		}
		return v;
	}
}
