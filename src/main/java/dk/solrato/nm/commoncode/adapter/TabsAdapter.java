/*
 * The constructor registers the adapter with the pager as both its adapter and its page listener,
 * so it must be built before any addTab. addTab appends the fragment class and its Bundle at the
 * same index as the new action bar tab, which keeps the two lists aligned with tab positions.
 * getItem builds the fragment for a position from those lists. Selecting a tab moves the pager to
 * the tab's position, and selecting a page selects the navigation item with the same index, so
 * either side drives the other.
 */
package dk.solrato.nm.commoncode.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Keeps the action bar's tabs and the pager's fragments in step: choosing a tab shows its page,
 * and paging selects its tab. Each tab's tag is the "tag" string of its Bundle, and its fragment
 * is created with that Bundle as arguments.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	private final SherlockFragmentActivity activity;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	
	/**
	 * These two lists run in parallel: index i holds the fragment class and the arguments for tab
	 * i.
	 */
	private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> arguments = new ArrayList<Bundle>();
	
	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}
	
	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args)
	{
		tab.setTag(args.getString("tag"));
		tab.setTabListener(this);
		classes.add(clss);
		arguments.add(args);
		actionBar.addTab(tab);
		// Tells the pager that the count grew, so it can show the new page.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return classes.size();
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// FragmentPagerAdapter calls this only when it has no fragment for the position yet; the
		// stored Bundle becomes the fragment's arguments.
		return Fragment.instantiate(activity, classes.get(position).getName(), arguments.get(position));
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	
	@Override
	public void onPageSelected(int position)
	{
		// Tab positions match page indexes because addTab adds both in the same order.
		actionBar.setSelectedNavigationItem(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		viewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
