/*
 * Wraps one Tag Manager instance. googleTagManagerContainer opens the fixed container, and
 * pushToDataLayer sends each event as a map whose event key is always interaction, with category,
 * action, label and user type beside it.
 */
package dk.solrato.nm.commoncode.util;

import android.content.Context;

import com.google.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushes the screens' events into Google Tag Manager's data layer.
 */
public class TagManagerAnalytics
{
	private static final String CONTAINER_ID = "GTM-CONTAINER";
	
	private final TagManager tagManager;
	
	public TagManagerAnalytics(Context context)
	{
		tagManager = TagManager.getInstance(context);
	}
	
	public void googleTagManagerContainer()
	{
		tagManager.openContainer(CONTAINER_ID);
	}
	
	public void pushToDataLayer(String category, String action, String label, String userType)
	{
		// A fresh map for each push, so no values carry over between events.
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("event", "interaction");
		event.put("category", category);
		event.put("action", action);
		event.put("label", label);
		event.put("userType", userType);
		tagManager.getDataLayer().push(event);
	}
}
