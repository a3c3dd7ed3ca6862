// Stand-in for the location SDK's client (a device): takes fixes from Android's LocationManager and
// hands them to the listener on the main thread as AMapLocation with error code 0, or an AMapLocation
// with ERROR_NO_PERMISSION or ERROR_NO_FIX when there is no permission or no fix.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class AMapLocationClient {

    public static final int ERROR_NO_PERMISSION = 12;
    public static final int ERROR_NO_FIX = 13;
    /** How long a single fix is waited for before the last known one, if any, is used. */
    private static final long FIX_TIMEOUT_MS = 30_000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final LocationListener updates = location -> {
        if (option.isOnceLocation()) {
            stopLocation();
        }
        deliver(new AMapLocation(location));
    };
    private AMapLocationListener listener;
    private LocationManager manager;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            deliver(error(ERROR_NO_PERMISSION));
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = lastKnown();
            if (option.isLocationCacheEnable() && last != null) {
                deliver(new AMapLocation(last));
                if (option.isOnceLocation()) {
                    return;
                }
            }
            boolean requested = false;
            // Fixes come only from Android's GPS and network providers in this stub, unlike the
            // AMap client, which also locates through its own network positioning service.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
                    requested = true;
                }
            }
            if (!requested) {
                onTimeout();
            } else if (option.isOnceLocation()) {
                main.postDelayed(timeout, FIX_TIMEOUT_MS);
            }
        } catch (SecurityException e) {
            stopLocation();
            deliver(error(ERROR_NO_PERMISSION));
        }
    }

    public void stopLocation() {
        main.removeCallbacks(timeout);
        if (manager != null) {
            manager.removeUpdates(updates);
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void onTimeout() {
        stopLocation();
        Location last = lastKnown();
        deliver(last != null ? new AMapLocation(last) : error(ERROR_NO_FIX));
    }

    /** The newest last known location of the GPS, network and passive providers. */
    private Location lastKnown() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // A provider this app may not read gives nothing.
            }
        }
        return best;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static AMapLocation error(int code) {
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(code);
        return location;
    }

    private void deliver(AMapLocation location) {
        main.post(() -> {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        });
    }
}
