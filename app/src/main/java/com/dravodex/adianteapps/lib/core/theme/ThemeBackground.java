package com.dravodex.adianteapps.lib.core.theme;

/**
 * A vertical gradient from the top colour to the bottom colour, centred at the gradient point
 * (0..1).
 */
public class ThemeBackground {

	private int topColor;
	private int bottomColor;
	/**
	 * Not clamped: values outside 0..1 still pick a colour by the 0.5 test below.
	 */
	private double gradientPoint;

	public ThemeBackground(int topColor, int bottomColor, double gradientPoint) {
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		this.gradientPoint = gradientPoint;
	}

	public int getTopColor() {
		return topColor;
	}

	public int getBottomColor() {
		return bottomColor;
	}

	public double getGradientPoint() {
		return gradientPoint;
	}

	/**
	 * The colour that covers most of the gradient: the bottom one when the change sits in the
	 * upper half (gradient point below 0.5), else the top one.
	 */
	public int getRelevantColor() {
		// At exactly 0.5 the top colour counts.
		return gradientPoint < 0.5d ? bottomColor : topColor;
	}

}
