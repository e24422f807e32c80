package com.dravodex.adianteapps.lib.locations.model;

/**
 * A category with whether its locations are shown, for the category filter screen.
 */
public class CategoryFilter {

	private Category category;
	/**
	 * New filters start visible, so every category shows until it is switched off.
	 */
	private boolean visible = true;

	public CategoryFilter(Category category) {
		this.category = category;
	}

	public Category getCategory() {
		return category;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void changeVisible() {
		visible = !visible;
	}
}
