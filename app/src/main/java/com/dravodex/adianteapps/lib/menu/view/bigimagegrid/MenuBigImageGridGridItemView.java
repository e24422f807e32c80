/*
 * Draws one cell of the big-image grid: an inflated layout whose container is half the display
 * width tall, a themed gradient over the container, an optional title and a background image
 * loaded asynchronously. fillItem may be called again on a reused cell. showBackgroundImage skips
 * reloading the same URL and uses a request token so that only the latest request can claim the
 * image view. onMeasure then stretches the image view to the cell's measured size while the
 * background is shown.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagegrid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

public class MenuBigImageGridGridItemView extends RelativeLayout {
    private String tableThemePath;
    private ImageView backgroundImageView;
    private TextView titleView;
    private RelativeLayout fullContainer;
    private AppModuleMenu menuModuleParameters;
    private boolean showBackgroundImage = false;
    /**
     * Set only when a load completes for the current token, so it names the image actually loaded;
     * it is null while nothing is loaded.
     */
    private String currentBackgroundImageUrl = null;
    /**
     * Token of the latest image request; it is 0 after a reset, or when no request was made.
     */
    private int asyncGetBitmapToken = 0;

    public MenuBigImageGridGridItemView(Context context, String tableThemePath, AppModuleMenu menuModuleParameters) {
        super(context);

        this.menuModuleParameters = menuModuleParameters;

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.tableThemePath = tableThemePath;

        // A null theme path becomes empty so that null is never passed to DynamicTheme in
        // applyTheme.
        if (this.tableThemePath == null) {
            this.tableThemePath = "";
        }

        showBackgroundImage = true;

        buildUi();
    }

    private void buildUi() {
        RelativeLayout root = (RelativeLayout)View.inflate(getContext(), R.layout.menu_big_image_grid_grid_item, null);

        RelativeLayout fullContainer = (RelativeLayout) root.findViewById(R.id.menu_big_image_grid_grid_item_full_container);

        Point displaySize = new Point();
        Configuration.getDisplaySize(displaySize);

        // The height is half the display width; for example, a display 1080 px wide gives cells
        // 540 px tall.
        int height = (int) (displaySize.x / 2f) ;

        ViewGroup.LayoutParams layoutParams = fullContainer.getLayoutParams();

        // If the container has no params, a placeholder is created, and both of its sizes are
        // overwritten next.
        if (layoutParams == null) {
            layoutParams = new LayoutParams(0, 0);
        }

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = height;

        fullContainer.setLayoutParams(layoutParams);

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(root);

        backgroundImageView = (ImageView) root.findViewById(R.id.menu_big_image_grid_grid_item_background_image);
        // applyTheme reads the fullContainer and titleView fields, so both must be set before it
        // is called below.
        this.fullContainer = fullContainer;
        titleView = (TextView) root.findViewById(R.id.menu_big_image_grid_grid_item_title);

        applyTheme();
    }

    protected void applyTheme() {
        CustomGradientDrawable topDrawable = new CustomGradientDrawable(
                0.55f, 0f,
                DynamicTheme.getColor(tableThemePath, ".cell.state_background.normal_background.top_color", Color.parseColor("#00000000")),
                0.45f, 1f,
                DynamicTheme.getColor(tableThemePath, ".cell.state_background.normal_background.bottom_color", Color.parseColor("#88000000")),
                DynamicTheme.getDouble(tableThemePath, ".cell.state_background.normal_background.gradient_point", 0.5),
                0
        );

        CustomGradientDrawable hoverDrawableGradient = new CustomGradientDrawable(
                0.55f, 0f,
                DynamicTheme.getColor(tableThemePath, ".cell.state_background.highlighted_background.top_color", Color.parseColor("#00000000")),
                0.45f, 1f,
                DynamicTheme.getColor(tableThemePath, ".cell.state_background.highlighted_background.bottom_color", Color.parseColor("#88666666")),
                DynamicTheme.getDouble(tableThemePath, ".cell.state_background.highlighted_background.gradient_point", 0.5),
                0
        );

        // The normal and highlighted gradients are combined into one state-dependent background;
        // each color falls back to its default when the theme has no value.
        Drawable drawable = DrawableUtils.stateListDrawable(topDrawable, hoverDrawableGradient);
        DrawableUtils.setViewBackgroundDrawable(fullContainer, drawable);

        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.WHITE, -1);
    }

    public void fillItem(AppModule appModule) {
        // Titles are set only when the menu enables them; otherwise the title view keeps whatever
        // text it already had.
        if (menuModuleParameters.getShowMenuItemTitles()) {
            titleView.setText(appModule.getTitle());
        }

        showBackgroundImage(appModule.getBigIconUrl());
    }

    protected void showBackgroundImage(String url) {
        showBackgroundImage = true;
        // Resetting the token first means a callback from any earlier request no longer matches,
        // even when the URL below is already loaded.
        asyncGetBitmapToken = 0;

        // The URL matches the image already loaded, so nothing is reloaded or hidden.
        if (currentBackgroundImageUrl != null && currentBackgroundImageUrl.equals(url)) {
            // WE HAVE ALREADY LOADED THIS IMAGE
        }else{
            this.currentBackgroundImageUrl = null;
            ImageStorageManager.recycleImageView(backgroundImageView);

            // INVISIBLE keeps the view in the layout while the new image loads; with an empty URL
            // the cell stays without an image.
            backgroundImageView.setVisibility(View.INVISIBLE);

            if (StringHelper.isNullOrEmpty(url)) {
                return;
            }

            // Example: a reused cell asks for image A and gets token 5, then is filled with B and
            // gets token 6. When A finishes, onOk sees 5 != 6 and returns null; only B's callback
            // returns the background view and records its URL.
            asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(url,
                    ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe,
                    3,
                    new ImageStorageManager.GetBitmapListener() {
                        @Override
                        public ImageView onOk(int token, String url) {
                            if (token == MenuBigImageGridGridItemView.this.asyncGetBitmapToken) {
                                MenuBigImageGridGridItemView.this.currentBackgroundImageUrl = url;
                                return MenuBigImageGridGridItemView.this.backgroundImageView;
                            }else {
                                // WE DO NOTHING, THIS RESPONSE IS NOT USEFUL FOR US, THE TOKEN WAS EXCHANGED BY ANOTHER WAVE
                            }

                            return null;
                        }

                        @Override
                        public void onError(int token, String url) {

                        }
                    });
        }
    }

    protected void hideBackgroundImage(String url) {
        showBackgroundImage = false;

        // GONE takes the image out of the layout, and the cleared flag stops onMeasure from
        // resizing it.
        backgroundImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Zero-size passes are skipped so the image view is never set to 0 by 0. Otherwise the
        // image view gets exactly this cell's measured size; a cell measured at 520 by 540 gives
        // the image 520 by 540.
        if (showBackgroundImage && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            // FORZAMOS LA POSICIÓN DE LA IMAGEN DE FONDO PARA QUE SEA COMO app-frameLayout_resizeable_centerCrop
            ViewGroup.LayoutParams backgroundImageViewLayoutParams = backgroundImageView.getLayoutParams();

            if (backgroundImageViewLayoutParams == null) {
                backgroundImageViewLayoutParams = new ViewGroup.LayoutParams(0, 0);
            }

            backgroundImageViewLayoutParams.width = getMeasuredWidth();
            backgroundImageViewLayoutParams.height = getMeasuredHeight();

            backgroundImageView.setLayoutParams(backgroundImageViewLayoutParams);
            backgroundImageView.invalidate();
            backgroundImageView.requestLayout();
        }
    }
}
