/*
 * Shows a centered white "current / total" counter in a fixed-height strip for a pager; the height
 * is given to the constructor. setCurrentViewPagerItem clamps the current value to the total and
 * blanks the text when the total is not positive.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewPagerCounterView extends RelativeLayout {

	private TextView counterTextView = null;

	public ViewPagerCounterView(Context context, int height) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		buildUi();
	}

	private void buildUi() {
		counterTextView = new TextView(getContext());
		counterTextView.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		);
		counterTextView.setGravity(Gravity.CENTER);
		counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		counterTextView.setTextColor(Color.WHITE);
		addView(counterTextView);
	}

	/**
	 * No offset is added, so a zero-based index shows as 0. For example, (7, 5) shows "5 / 5", and
	 * any total of 0 or below shows empty text.
	 */
	public void setCurrentViewPagerItem(int _currentViewPagerItem, int _viewPagerSize) {
		int currentViewPagerItem = _currentViewPagerItem;
		int viewPagerSize = _viewPagerSize;
		if (_currentViewPagerItem > _viewPagerSize) currentViewPagerItem = _viewPagerSize;
		if (viewPagerSize > 0) {
			counterTextView.setText(currentViewPagerItem + " / " + viewPagerSize);
		} else {
			counterTextView.setText("");
		}
	}
}
