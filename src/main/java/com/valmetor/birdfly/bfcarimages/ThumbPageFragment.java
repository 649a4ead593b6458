/*
 * Builds one page of the wallpaper pager: a grid whose cells load that page's wallpapers through
 * the shared ImageLoader. newInstance stores the page's list in the fragment arguments, where they
 * survive fragment re-creation, and onCreateView reads the list back. Each cell's height is the
 * grid height times 3 / 9, a third of the grid, so nine thumbs fill it in three rows, e.g. a
 * 900-pixel grid gives 300-pixel rows. Multiplying before dividing keeps the integer result from
 * losing the fraction early.
 */
package com.valmetor.birdfly.bfcarimages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.birdfly.bfcarimages.Model.Wallpaper;

import java.util.ArrayList;

public class ThumbPageFragment extends Fragment
{
	public static final int NUMBER_OF_THUMBS_PER_PAGE = 9;
	static final int COLUMNS = 3;

	public static ThumbPageFragment newInstance(int position, ArrayList<Wallpaper> thumbs)
	{
		ThumbPageFragment fragment = new ThumbPageFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putSerializable("thumbs", thumbs);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		GridView grid = (GridView) inflater.inflate(R.layout.fragment_thumb_page, container, false);
		// The cast is unchecked; it holds because newInstance is the only place that sets these
		// arguments.
		ArrayList<Wallpaper> thumbs = (ArrayList<Wallpaper>) getArguments().getSerializable("thumbs");
		// Resource id 0 is passed because getView is overridden and never inflates a row layout.
		grid.setAdapter(new ArrayAdapter<Wallpaper>(getActivity(), 0, thumbs)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled cells arrive as convertView, so a new ImageView is made only when none
				// is given.
				ImageView thumb = (ImageView) convertView;
				if (thumb == null)
				{
					thumb = new ImageView(getContext());
					thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// the grid's height is known only once it is laid out: a row takes its share of it
				thumb.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getHeight() * COLUMNS / NUMBER_OF_THUMBS_PER_PAGE));
				ImageLoader.getInstance().displayImage(getItem(position).uri, thumb);
				return thumb;
			}
		});
		return grid;
	}
}
