/*
 * Base pager adapter whose page count is the size of the optional objects list, or 0 without one.
 * getItem returns no fragment, so subclasses must override it to supply pages.
 */
package com.elletor.utils.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	protected Context context;
	protected FragmentManager fragmentManager;
	protected List<?> objects;
	protected static final String TAG = "ViewPagerAdapter";
	
	public ViewPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);

		this.context = context;
		this.fragmentManager = fragmentManager;
	}
	
	/**
	 * The list is kept as given and read by getCount on each call.
	 */
	public ViewPagerAdapter(Context context, FragmentManager fragmentManager, List<Object> objects) {
		this(context, fragmentManager);
		
		this.objects = objects;
	}
	
	@Override
	public int getCount() {
		return objects == null ? 0 : objects.size();
	}

	@Override
	public Fragment getItem(int position) {
		return null;
	}

}
