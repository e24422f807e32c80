/*
 * Lets the user toggle which location categories are shown, as a screen launched for a result.
 * start packs the full category list and the currently valid subset into the intent. Pre-creation
 * reads both and merges them into CategoryFilter items carrying a visible flag. Clicks flip a flag
 * and redraw the list, and finish writes the visible categories back as the result. The caller
 * reads that result with extractValidCategoriesFromResult, and both directions use the
 * "current_valid_categories" key.
 */
package com.dravodex.adianteapps.lib.locations.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.ErrorCoreActivity;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.CategoryFilter;
import com.dravodex.adianteapps.lib.locations.view.LocationCategoryListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to filter categories list for LocationsMapActivity
 */
public class LocationCategoryFilterActivity extends AppModuleBaseActivity implements LocationCategoryListView.CategoryListViewListener {


    // uses a bundle for launch-receive
    public static void start(Activity context, int requestCode, int appCode, int appModuleId, List<Category> allCategories, List<Category> currentValidCategories, Bundle bundle) {

        // Only a null bundle or the shared Bundle.EMPTY instance is replaced; any other caller
        // bundle is reused and has these keys overwritten.
        if (bundle == null || Bundle.EMPTY.equals(bundle)) {
            bundle = new Bundle();
        }
        // The casts need both lists to be ArrayLists at runtime; any other List implementation
        // throws ClassCastException here.
        bundle.putSerializable("all_categories", (ArrayList)allCategories);
        bundle.putSerializable("current_valid_categories", (ArrayList)currentValidCategories);
        bundle.putInt("app_module_id", appModuleId);
        bundle.putInt("app_code", appCode);

        try {
            Intent i = new Intent(context, LocationCategoryFilterActivity.class);
            i.putExtras(bundle);
            context.startActivityForResult(i, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e("AdianteApps", "Activity " + LocationCategoryFilterActivity.class.getName() + " could NOT be started. Perhaps is not defined in AndroidManifest.xml", e);
            ErrorCoreActivity.start(context, e);
        }
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * Returns null, with a log, for a missing intent, missing extras or a missing key. An empty
     * list is returned as is and means no category is visible.
     */
    public static List<Category> extractValidCategoriesFromResult(Intent intent) {
        if (intent == null) {
            Log.e("AdianteApps", "LocationCategoryFilterActivity: onActivityResult after LocationCategoryFilterActivity should have an intent-result");
            return null;
        }

        Bundle resultBundle = intent.getExtras();
        if (resultBundle == null) {
            Log.e("AdianteApps", "LocationCategoryFilterActivity: onActivityResult after LocationCategoryFilterActivity should have extras (bundle)");
            return null;
        }

        ArrayList<Category> currentValidCategories = (ArrayList<Category>) resultBundle.getSerializable("current_valid_categories");
        if (currentValidCategories == null) {
            Log.e("AdianteApps", "LocationCategoryFilterActivity: bundle after LocationCategoryFilterActivity should have 'current_valid_categories' key");
            return null;
        }

        return currentValidCategories;
    }

    /**
     * The working state: built once from the inputs, mutated by clicks and read when the activity
     * finishes.
     */
    private List<CategoryFilter> categoryFilterList;
    private ArrayList<Category> allCategories;
    private ArrayList<Category> currentValidCategories;
    private LocationCategoryListView locationCategoryListView;


    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        loadInputParams();
        populateCategoryFilterList();
    }


    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        buildUi();
    }


    @Override
    public void finish() {
        // The result is set before super.finish, so any exit that goes through finish() returns
        // the current selection.
        setValidCategoriesResult();
        super.finish();
    }


    private void loadInputParams() {
        Bundle bundle = getIntent().getExtras();
        // Both keys are required, but their values may still be null, which
        // populateCategoryFilterList handles.
        if (bundle == null || !bundle.containsKey("all_categories") || !bundle.containsKey("current_valid_categories")) {
            throw new RuntimeException("LocationCategoryFilterActivity: all_categories and current_valid_categories are MANDATORY");
        }

        allCategories = (ArrayList<Category>) bundle.getSerializable("all_categories");
        currentValidCategories = (ArrayList<Category>) bundle.getSerializable("current_valid_categories");
    }


    // converts List<Category> to List<CategoryFilter>, marking as visible those in currentValidCategories
    private void populateCategoryFilterList() {

        // Non-null from here on, even when the input is empty, so later loops need only a null
        // check for safety before this runs.
        categoryFilterList = new ArrayList<>();

        // CASE1: empty categories
        if (allCategories == null || allCategories.size() == 0) {
            return;
        }

        // CASE2: not empty categories
        for (int i = 0; i < allCategories.size(); i++) {
            CategoryFilter categoryFilter = new CategoryFilter(allCategories.get(i));

            // check if is visible
            categoryFilter.setVisible(false);
            if (currentValidCategories != null && currentValidCategories.size() != 0) {
                for (int j = 0; j < currentValidCategories.size(); j++) {
                    // Matching uses getId().equals, not object identity. Example: all = [A(1),
                    // B(2), C(3)] and valid = [C(3)] give A hidden, B hidden, C visible. The
                    // nested loop costs all × valid comparisons.
                    if (currentValidCategories.get(j).getId().equals(categoryFilter.getCategory().getId())) {
                        categoryFilter.setVisible(true);
                        break;
                    }
                }
            } else {
                categoryFilter.setVisible(false);
            }

            categoryFilterList.add(categoryFilter);

        }
    }


    private void buildUi() {

        // The activity serves as both the view's context and its click listener.
        locationCategoryListView = new LocationCategoryListView(this, this);
        locationCategoryListView.replaceCategories(categoryFilterList);
        appModuleBaseActivityMainContainer.addView(locationCategoryListView);
    }


    private void setValidCategoriesResult() {

        // Visible categories are collected in the order of allCategories. With none visible, an
        // empty list rather than null is returned.
        ArrayList<Category> currentValidCategories = new ArrayList<Category>();

        if (categoryFilterList != null) {
            for (int i = 0; i < categoryFilterList.size(); i++) {
                CategoryFilter categoryFilter = categoryFilterList.get(i);
                if (categoryFilter.isVisible()) {
                    currentValidCategories.add(categoryFilter.getCategory());
                }
            }
        }


        Intent intent = new Intent();
        intent.putExtra("current_valid_categories", currentValidCategories);
        // Always RESULT_OK, even when the selection did not change.
        setResult(Activity.RESULT_OK, intent);
    }



    @Override
    public void onCategoryClicked(CategoryFilter clickedCategoryFilter) {

        if (categoryFilterList == null) {
            return;
        }

        for (int i = 0; i < categoryFilterList.size(); i++) {
            CategoryFilter categoryFilter = categoryFilterList.get(i);
            // Toggles the first stored filter whose category id matches, rather than assuming the
            // clicked object is the stored one.
            if (categoryFilter.getCategory().getId().equals(clickedCategoryFilter.getCategory().getId())) {
                categoryFilter.changeVisible();
                break;
            }
        }

        // The whole list is pushed again so the view redraws the toggled state.
        locationCategoryListView.replaceCategories(categoryFilterList);

    }

}
