package dk.solrato.nm.commoncode.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import dk.solrato.nm.commoncode.model.TypedListView;

import java.util.Vector;

/**
 * The main screen's pages, one list of assignments each. MainActivity builds a new pager over the
 * same pages on every redraw, so a page still held by the old pager is taken from it first.
 */
public class PagedViewAdapter extends PagerAdapter
{
	private Vector<TypedListView> pages;
	
	public PagedViewAdapter(Context context, Vector<TypedListView> pages, String userType)
	{
		this.pages = pages;
	}
	
	@Override
	public int getCount()
	{
		return pages.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		TypedListView page = pages.get(position);
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
