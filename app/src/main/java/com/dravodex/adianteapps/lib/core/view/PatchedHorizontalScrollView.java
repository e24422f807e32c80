package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * PatchedHorizontalScrollView patches an incorrect behavior in the fling method
 * for HorizontalScrollView. When the list is not at the corner position and
 * you scroll slightly, it keeps scrolling in the previous direction instead of
 * stopping the scroll.
 */
public class PatchedHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Scroll positions seen at the last two touch events; their difference gives the direction the
	 * user last dragged.
	 */
	int olderScrollX = 0;
	int lastScrollX = 0;

	public PatchedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PatchedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PatchedHorizontalScrollView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		olderScrollX = lastScrollX;
		lastScrollX = getScrollX();
		
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void fling(int velocityX) {
		// Forces the fling sign to match the last drag direction: scroll X growing makes velocity
		// positive, shrinking makes it negative. With no movement the velocity is passed through
		// unchanged.
		if (lastScrollX > olderScrollX) {
			if (velocityX < 0) velocityX = -velocityX;
		} else if (lastScrollX < olderScrollX &&
				velocityX > 0) {
			velocityX = -velocityX;
		}
		super.fling(velocityX);
	}

}
