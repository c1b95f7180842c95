/*
 * Stand-in for Google Tag Manager, which can't be had: only what TagManagerAnalytics calls. The
 * data layer keeps the pushed events in memory and fires no tags.
 */
package com.google.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer
{
	private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	
	public synchronized void push(Map<String, Object> event)
	{
		events.add(new HashMap<String, Object>(event));
	}
}
