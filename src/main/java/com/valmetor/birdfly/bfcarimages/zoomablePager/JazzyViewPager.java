/*
 * A ViewPager that, with the RotateUp effect set, tilts pages about their top centre while they
 * are dragged. Callers must register each page's adapter object with setObjectForPosition, because
 * a page's view is found by asking the adapter which child belongs to that object. A position with
 * no object, or whose view is not attached, is left untouched. With no effect set, the pager
 * scrolls plainly.
 */
package com.valmetor.birdfly.bfcarimages.zoomablePager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager
{
	public enum TransitionEffect
	{
		RotateUp
	}

	private static final float ROT_MAX = 15.0f;
	private TransitionEffect mEffect;
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect)
	{
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position)
	{
		mObjs.put(position, obj);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels)
	{
		super.onPageScrolled(position, offset, offsetPixels);
		if (mEffect != TransitionEffect.RotateUp)
			return;
		// the outgoing page turns one way, the incoming one the other; both stand straight once settled
		boolean settled = offset == 0;
		// For example, offset 0.25 turns the left page by -3.75 degrees and the right page by
		// 11.25 degrees.
		rotateUp(findViewFromObject(position), settled ? 0 : -ROT_MAX * offset);
		rotateUp(findViewFromObject(position + 1), settled ? 0 : ROT_MAX * (1 - offset));
	}

	private void rotateUp(View v, float rot)
	{
		if (v == null)
			return;
		v.setPivotX(v.getWidth() * 0.5f);
		v.setPivotY(0);
		v.setRotation(rot);
	}

	private View findViewFromObject(int position)
	{
		Object obj = mObjs.get(position);
		for (int i = 0; obj != null && i < getChildCount(); i++)
		{
			if (getAdapter().isViewFromObject(getChildAt(i), obj))
				return getChildAt(i);
		}
		return null;
	}
}
