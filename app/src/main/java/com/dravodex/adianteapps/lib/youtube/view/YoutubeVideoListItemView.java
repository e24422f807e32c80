/*
 * Builds one themed row for a video list. The constructor inflates the row layout and themes its
 * text views. fillItem writes a video's duration, title, author and date, then fillImage requests
 * the thumbnail asynchronously. Each row keeps a request token and the last delivered URL, so
 * after the row is refilled a late bitmap from an old request is refused, and an unchanged URL is
 * not fetched again.
 */
package com.dravodex.adianteapps.lib.youtube.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;

public class YoutubeVideoListItemView extends BaseListItemView {
    
    public YoutubeVideoListItemView (Context context, String tableThemePath) {
        super (context, tableThemePath);
        showCustomDisclosureIndicator ();
        // buildUi must run here so the text view fields exist before fillItem is called; it themes
        // them with the tableThemePath set by the superclass.
        buildUi ();
    }
    
    private ImageView imageView;
    private TextView durationView;
    private TextView titleView;
    private TextView authorView;
    private TextView timestampView;
    
    public void buildUi () {
        LinearLayout layout = (LinearLayout)View.inflate (getContext(), R.layout.youtube_video_list_item, null);
        layout.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        baseListItemMainContainer.addView (layout);
        
        imageView = (ImageView)layout.findViewById (R.id.youtube_video_list_item_image);
        durationView = (TextView)layout.findViewById (R.id.youtube_video_list_item_duration);
        titleView = (TextView)layout.findViewById (R.id.youtube_video_list_item_title);
        authorView = (TextView)layout.findViewById (R.id.youtube_video_list_item_author);
        timestampView = (TextView)layout.findViewById (R.id.youtube_video_list_item_timestamp);
        
        applyTheme ();
    }
    
    protected void applyTheme () {
        applyListItemTheme ();
        
        // Each key is appended to the table theme path; duration and timestamp share the
        // bright_text entry, while title and author each have their own.
        DynamicTheme.configureTextView (durationView, this.tableThemePath, ".cell.colorset.bright_text", Color.GRAY, Color.WHITE);
        DynamicTheme.configureTextView (titleView, this.tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
        DynamicTheme.configureTextView (authorView, this.tableThemePath, ".cell.colorset.subtitle", Color.BLACK, Color.WHITE);
        DynamicTheme.configureTextView (timestampView, this.tableThemePath, ".cell.colorset.bright_text", Color.GRAY, Color.WHITE);
    }
    
    public void fillItem (YoutubeVideo youtubeVideo) {
        // Rows are reused, so the duration is switched back to VISIBLE explicitly; an empty
        // duration uses GONE so it takes no layout space.
        if (StringHelper.isNullOrEmpty (youtubeVideo.getFormattedDuration ()))
            durationView.setVisibility (View.GONE);
        else {
            durationView.setText (youtubeVideo.getFormattedDuration ());
            durationView.setVisibility (View.VISIBLE);
        }
        
        titleView.setText (youtubeVideo.getTitle ());
        authorView.setText (youtubeVideo.getAuthor ());
        timestampView.setText (youtubeVideo.getFormattedPublishingDate ());

        fillImage (youtubeVideo.getThumbnailUrl ());
    }
    
    private String currentImageUrl = null;
    private int asyncGetBitmapToken = 0;

    private void fillImage (String imageUrl) {
        // Clearing the token first makes any callback still pending for an earlier URL fail the
        // match in onOk.
        asyncGetBitmapToken = 0;

        // currentImageUrl is only set when a bitmap was delivered, so this skips reloading an
        // image already shown; a request still in flight does not count.
        if (null != currentImageUrl && currentImageUrl.equals (imageUrl))
            return;

        currentImageUrl = null;

        ImageStorageManager.recycleImageView (imageView);
        imageView.setVisibility (View.INVISIBLE);

        // With no URL the image stays recycled and invisible.
        if (StringHelper.isNullOrEmpty (imageUrl))
            return;

        asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap (imageUrl, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, new ImageStorageManager.GetBitmapListener () {
            @Override
            public void onError (int requestToken, String imageUrl) {
            }

            @Override
            public ImageView onOk (int requestToken, String imageUrl) {
                // Only deliver the bitmap if this view still waits for this request
                if (requestToken == asyncGetBitmapToken) {
                    // Recording the URL here, not at request time, ties the early-return check to
                    // images actually handed to this view.
                    currentImageUrl = imageUrl;
                    return imageView;
                }
                else
                    return null;
            }
        });
    }
}
