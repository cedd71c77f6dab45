/*
 * Callbacks LocationSynManager runs on its handler thread for locate start, fixes, provider
 * changes and errors.
 */
package com.altaria.lepai.location;

import android.location.Location;

public interface OnLocationListener {
    void onLocationStateChange(Location location);

    void onProviderStateChange(String providerState);

    void onLocateStart();

    void onLocateError(String error);
}
