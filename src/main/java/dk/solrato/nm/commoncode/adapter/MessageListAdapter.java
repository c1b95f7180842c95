package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.MessageModel;

import java.util.ArrayList;

/**
 * Shows chat messages as speech bubbles and reuses recycled rows.
 */
public class MessageListAdapter extends ArrayAdapter<MessageModel>{
	private Context context;
	private ArrayList<MessageModel> items;
	private String currentUserType;
	
	public MessageListAdapter(Context context,
			int textViewResourceId, ArrayList<MessageModel> items, String userType) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		this.currentUserType = userType;
	}
	
	public ArrayList<MessageModel> getItems() {
		return this.items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View v = convertView;

        // If it's not recycled, initialize some attributes
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.message_list_item, null);
        }

        MessageModel message = items.get(position);
        if (message != null) {
        	boolean isMine = false;
        	// A message counts as the user's own only when its owner type equals the user type and
        	// that type is 1 or 2. Any other user type never marks a message as its own.
        	if(this.currentUserType.equals(String.valueOf(1)) && message.getOwnerType() == 1) {
        		isMine = true;
        	} else if (this.currentUserType.equals(String.valueOf(2)) && message.getOwnerType() == 2) {
        		isMine = true;
        	}

            TextView topText = (TextView) v.findViewById(R.id.message_list_item_text);
            LinearLayout container =  (LinearLayout) v.findViewById(R.id.message_list_item_text_container);
            if (topText != null) {
            	// Any type but a text message gets the dark-grey bubble in a left or right variant. A text message is
            	// orange for the user's own messages and grey for others. The container is assumed
            	// present whenever the text view is.
            	if (message.getType() != MessageModel.TextMessageAdded) { // System dark-grey
            		if (isMine) { // My own message
                		container.setBackgroundResource(R.drawable.speech_bubble_darkgrey);
                	} else { // Other message
                		container.setBackgroundResource(R.drawable.speech_bubble_darkgrey_left);
                	}
                } else { // Normal message
                	if (isMine) { // My own message
                		container.setBackgroundResource(R.drawable.speech_bubble_orange);
                	} else { // Other message
                		container.setBackgroundResource(R.drawable.speech_bubble_grey);
                	}
                }
            	topText.setTextColor(this.context.getResources().getColor(R.color.textColor));
                topText.setText(message.getText());
            }
            TextView bottomText = (TextView) v.findViewById(R.id.message_list_item_date);
            if (bottomText != null) {
            	if (isMine) {
            		// The user's own messages have their date on the right.
            		bottomText.setGravity(Gravity.TOP | Gravity.RIGHT);
            	} else {
            		bottomText.setGravity(Gravity.TOP | Gravity.LEFT);
            	}
            	bottomText.setText(message.getCreatedDate());
            }
        }
        return v;
	}
}
