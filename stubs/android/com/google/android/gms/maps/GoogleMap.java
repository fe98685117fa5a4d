/*
 * Stand-in for play-services-maps' GoogleMap, which no registry serves: only the members that the app
 * calls. Maps is a renderer and is not rebuilt: nothing is drawn. The map keeps its camera, which
 * starts at 0,0; animateCamera moves it and then, as the real map does once the animation ends, calls
 * the camera change listener on the main thread. The my-location layer is only a flag.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraChangeListener onCameraChangeListener;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * No permission check here; Maps throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        final CameraPosition position = new CameraPosition(update.target);
        cameraPosition = position;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }
}
