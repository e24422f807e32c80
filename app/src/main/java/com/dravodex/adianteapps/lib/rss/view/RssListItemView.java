/*
 * Builds one row of the RSS list by inflating rss_list_item into the base item's container and
 * themes its title, description and timestamp text. fillItem chooses between two layouts: the
 * first item with an image becomes a tall "table2" cell that shows the image as its background,
 * and every other item is a "table1" row with a thumbnail loaded asynchronously. Switching layouts
 * changes tableThemePath and themes the views again. A request token lets only the latest image
 * load reach the view, so a recycled row does not show a stale image.
 */
package com.dravodex.adianteapps.lib.rss.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

/*
 * List item view used to show RssFeed items.
 */
public class RssListItemView extends BaseListItemView
{
    /**
     * Density-independent pixels, converted with Configuration.fromDipToPixels.
     */
    private static final int IMAGE_HIGHLIGHTED_MIN_HEIGHT = 210;

    private enum CellLayout
    {
        Regular,
        ImageHighlighted
    }

    private CellLayout cellLayout = CellLayout.Regular;

    /**
     * Set only when a load callback is accepted, so it names the image actually shown in
     * imageView.
     */
    private String currentImageUrl = null;
    /**
     * Token of the latest image request; a value of 0 means none is pending.
     */
    private int asyncGetBitmapToken = 0;

    private LinearLayout outerContainer;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView timestampView;

    /*
     * Constructor.
     */
    public RssListItemView(Context context, String tableThemePath)
    {
        super(context, tableThemePath);

        // Regular layout is the default, so the indicator starts visible.
        showCustomDisclosureIndicator();

        buildUi();
    }

    /*
     * Build UI.
     */
    public void buildUi()
    {
        // Build UI.
        outerContainer = (LinearLayout)View.inflate(getContext(), R.layout.rss_list_item, null);
        outerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Added to the container supplied by BaseListItemView, so the base class's decorations
        // stay around this content.
        baseListItemMainContainer.addView(outerContainer);

        imageView = (ImageView)outerContainer.findViewById(R.id.rss_list_item_image);
        titleView = (TextView) outerContainer.findViewById(R.id.rss_list_item_title);
        descriptionView = (TextView) outerContainer.findViewById(R.id.rss_list_item_description);
        timestampView = (TextView)outerContainer.findViewById(R.id.rss_list_item_timestamp);

        // Apply theme.
        applyTheme();
    }

    /*
     * Apply theme.
     */
    protected void applyTheme()
    {
        applyListItemTheme();

        // The theme keys are resolved under tableThemePath, so calls made after applyCellLayout
        // pick up table1 or table2 styling.
        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
        DynamicTheme.configureTextView(descriptionView, tableThemePath, ".cell.colorset.text", Color.GRAY, Color.WHITE);
        DynamicTheme.configureTextView(timestampView, tableThemePath, ".cell.colorset.bright_text", Color.GRAY, Color.WHITE);
    }

    /*
     * Apply layout.
     */
    private void applyCellLayout(FeedEntry entry)
    {
        if (cellLayout == CellLayout.Regular)
        {
            tableThemePath = "table1";
            showCustomDisclosureIndicator();
            showCustomDivider();
            descriptionView.setVisibility(View.VISIBLE);
            hideBackgroundImage();
            outerContainer.setMinimumHeight(0);
        }
        else
        {
            // This layout drops the indicator, divider and description and shows the entry image
            // as the cell background at a minimum height of 210 dip.
            tableThemePath = "table2";
            hideCustomDisclosureIndicator();
            hideCustomDivider();
            descriptionView.setVisibility(View.GONE);
            showBackgroundImage(entry.getImageUrl());
            outerContainer.setMinimumHeight(Configuration.fromDipToPixels(IMAGE_HIGHLIGHTED_MIN_HEIGHT));
        }

        // Apply theme.
        applyTheme();
    }

    /*
     * Set entry data.
     */
    public void fillItem(FeedEntry entry, boolean isFirstItem)
    {
        // The first item gets larger title and description text.
        if (isFirstItem)
        {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        }
        else
        {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        }

        // Only the first item with a non-empty image URL is highlighted; a first item without an
        // image uses the regular layout.
        if (isFirstItem && !StringHelper.isNullOrEmpty(entry.getImageUrl()))
        {
            cellLayout = CellLayout.ImageHighlighted;
            // The highlighted layout shows the image as a background, so the thumbnail is cleared.
            setImage(null);
        }
        else
        {
            cellLayout = CellLayout.Regular;
            setImage(entry.getImageUrl());
        }

        // Runs after the layout is chosen because it reads cellLayout, switches the theme path and
        // themes the views again.
        applyCellLayout(entry);

        titleView.setText(entry.getTitle());
        descriptionView.setText(entry.getSummary());
        timestampView.setText(DateUtil.stringRelativeToNow(entry.getDate()));

    }

    /*
     * Set or deset image.
     */
    private void setImage(String imageUrl)
    {
        // Clearing the token first makes callbacks from earlier requests fail the check in onOk,
        // even when the method returns early below.
        asyncGetBitmapToken = 0;

        // When the requested URL is already the one displayed, the loaded image is kept.
        if ((currentImageUrl != null) && (currentImageUrl.equals(imageUrl)))
        {
            return;
        }

        currentImageUrl = null;

        // The old bitmap is released, and the view stays invisible until a new one arrives or is
        // hidden when there is no URL.
        ImageStorageManager.recycleImageView(imageView);
        imageView.setVisibility(View.INVISIBLE);

        if (StringHelper.isNullOrEmpty(imageUrl))
        {
            imageView.setVisibility(View.GONE);
            return;
        }

        asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(imageUrl, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, new ImageStorageManager.GetBitmapListener()
        {
            @Override
            public ImageView onOk(int token, String imageUrl)
            {
                // Only the newest request gets the view back; returning null tells
                // ImageStorageManager there is no target for an outdated result.
                if (token == asyncGetBitmapToken)
                {
                    currentImageUrl = imageUrl;
                    return imageView;
                }

                return null;
            }

            @Override
            public void onError(int token, String imageUrl)
            {
                // Do nothing.
            }
        });
    }
}
