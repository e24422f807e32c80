package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' map fragment: its view is a plain coloured area (Google's renderer is
 * not here) that holds the GoogleMap stand-in's info window. The map is handed out on the main
 * thread once the view exists, as Google's is.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(getActivity());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setBackgroundColor(Color.rgb(0xCF, 0xE6, 0xC8));
        map = new GoogleMap(mapView);
        return mapView;
    }

    /** As Google's, a map whose view has gone is not handed out any more. */
    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /** Called from onCreateView (after super) by the project, so the map exists when it runs. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
