// Stand-in for Google Maps' GoogleMap (not usable here: the real one needs Play services). Only the members the app
// calls, plus getMarkers and getCameraPosition. It keeps its markers and camera and shows a marker's info window
// (Marker.showInfoWindow) in its plain view.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers added so far. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Replaces the shown info window by the adapter's one for the marker; clicking it calls the click listener. */
    public void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        view.removeView(infoWindow);
        infoWindow = window;
        window.setOnClickListener(v -> onInfoWindowClickListener.onInfoWindowClick(marker));
        view.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
