package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' map fragment: its view is the GoogleMap stand-in's plain area. The map
 * is handed out on the main thread once the view exists, as Google's is.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        map.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return map.view;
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
                // With no view yet, this drops the callback; Google Maps' waits for the map.
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
