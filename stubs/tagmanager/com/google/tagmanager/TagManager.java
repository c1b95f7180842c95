/*
 * Stand-in for Google Tag Manager, which can't be had: only what TagManagerAnalytics calls. It
 * opens no container and sends nothing; the data layer keeps the pushed events in memory.
 */
package com.google.tagmanager;

import android.content.Context;

public class TagManager
{
	private static TagManager instance;
	
	private final DataLayer dataLayer = new DataLayer();
	
	private String containerId;
	
	public static synchronized TagManager getInstance(Context context)
	{
		if (instance == null) {
			instance = new TagManager();
		}
		return instance;
	}
	
	public void openContainer(String containerId)
	{
		this.containerId = containerId;
	}
	
	public DataLayer getDataLayer()
	{
		return dataLayer;
	}
}
