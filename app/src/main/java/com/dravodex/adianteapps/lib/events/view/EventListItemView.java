/*
 * Renders one row of an event list: an optional year section header above a themed date badge (day
 * and month), then a title, an address line and a time. The constructor sets up the base item with
 * a custom disclosure indicator and zero main padding, then calls buildUi. buildUi creates the
 * header label, inflates event_list_item into the main container, looks up its child views and
 * themes them. fillItem must run after buildUi because it writes into the views buildUi stores in
 * the fields, and the owning list decides per row whether the header shows.
 */
package com.dravodex.adianteapps.lib.events.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.events.model.Event;

import java.util.Date;

public class EventListItemView extends BaseListItemView {

    /**
     * Year label placed in baseListItemHeaderContainer; the container's visibility, not this
     * label's, decides whether the header appears.
     */
    private TextView yearHeaderView;
    /**
     * Layout from the inflated row that receives the date badge's state drawable as its
     * background.
     */
    private LinearLayout dateBackgroundView;
    private TextView dayView;
    private TextView monthView;
    private TextView titleView;
    private TextView addressView;
    private TextView timeView;

    public EventListItemView(Context context, String tableThemePath) {
        super(context, tableThemePath);
        showCustomDisclosureIndicator();
        setMainContainerPadding(0);
        buildUi();
    }

    /**
     * Adds new child views to both base containers on every call, so the constructor's single call
     * gives each item one header label and one row layout.
     */
    public void buildUi() {
        yearHeaderView = new TextView(getContext());
        yearHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        yearHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        yearHeaderView.setGravity(Gravity.CENTER);
        baseListItemHeaderContainer.addView(yearHeaderView);

        // Inflated with a null parent, so layout params are set by hand on the next line before
        // the layout is added.
        LinearLayout eventListItemLayout = (LinearLayout) View.inflate(getContext(), R.layout.event_list_item, null);
        eventListItemLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        baseListItemMainContainer.addView(eventListItemLayout);

        dateBackgroundView = (LinearLayout) eventListItemLayout.findViewById(R.id.event_list_item_date_background);
        dayView = (TextView) eventListItemLayout.findViewById(R.id.event_list_item_day);
        monthView = (TextView) eventListItemLayout.findViewById(R.id.event_list_item_month);
        titleView = (TextView) eventListItemLayout.findViewById(R.id.event_list_item_title);
        addressView = (TextView) eventListItemLayout.findViewById(R.id.event_list_item_address);
        timeView = (TextView) eventListItemLayout.findViewById(R.id.event_list_item_time);

        applyTheme();
    }

    /**
     * Header and text colours come from the table theme path passed in, while the date badge and
     * its two labels always read from the fixed "events" theme path; the colour arguments on each
     * call are the fallbacks handed to DynamicTheme.
     */
    protected void applyTheme() {
        applyListItemTheme();
        DrawableUtils.setViewBackgroundDrawable(yearHeaderView, DynamicTheme
                .stateBackgroundWithSingleBackground(tableThemePath, ".section_header_background", Color.GRAY, 0));
        DynamicTheme.configureTextView(yearHeaderView, tableThemePath, ".section_header_label", Color.WHITE, Color.WHITE);

        DrawableUtils.setViewBackgroundDrawable(dateBackgroundView, DynamicTheme
                .stateBackground("events", ".cell_date_state_background", Color.GRAY, Color.BLACK, 0));
        DynamicTheme.configureTextView(dayView, "events", ".cell_date_day_label", Color.WHITE, Color.WHITE);
        DynamicTheme.configureTextView(monthView, "events", ".cell_date_month_label", Color.WHITE, Color.WHITE);
        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
        DynamicTheme.configureTextView(addressView, tableThemePath, ".cell.colorset.subtitle", Color.GRAY, Color.WHITE);
        DynamicTheme.configureTextView(timeView, tableThemePath, ".cell.colorset.bright_text", Color.GRAY, Color.WHITE);
    }

    public void fillItem(Event eventObject, boolean showHeader) {
        Date eventDate = eventObject.getEventDatetime();
        // An event without a datetime is shown with the current moment, so its day, month and time
        // reflect when the row was filled.
        if (eventDate == null) {
            eventDate = new Date();
        }
        // Both branches set the header container's visibility, so a view filled more than once
        // shows only the latest event's header state.
        if (showHeader) {
            // Appending "" turns the int year into a string for setText.
            yearHeaderView.setText(DateUtil.yearInt(eventDate) + "");
            baseListItemHeaderContainer.setVisibility(VISIBLE);
        } else {
            baseListItemHeaderContainer.setVisibility(GONE);
        }

        dayView.setText(DateUtil.dayOfMonth(eventDate));
        monthView.setText(DateUtil.threeLetterMonth(eventDate));

        titleView.setText(eventObject.getTitle());
        // A null or empty address hides the address line entirely instead of leaving a blank gap;
        // the same both-branches rule as the header applies.
        if (!StringHelper.isNullOrEmpty(eventObject.getAddress())) {
            addressView.setText(StringHelper.mergeLinesWithSeparator(eventObject.getAddress(), ", "));
            addressView.setVisibility(VISIBLE);
        } else {
            addressView.setVisibility(GONE);
        }

        timeView.setText(DateUtil.time(eventDate));
    }
}
