/*
 * Receives location fixes and stores each one on the current order of the application's active
 * profile. It keeps the best fix seen so far and passes every fix on to an optional delegate
 * listener.
 */
package ru.evnotor.nexi.nexitaxi.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;

public class CurrentLocationListener implements LocationListener {
    public static final int GPS_UPDATE_DURATION = 1000;
    
    private Location currentLocation;
    private LocationListener onLocationListener;

    /**
     * The status and provider callbacks only log the provider name and change no state.
     */
    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LogUtil.Log(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		LogUtil.Log(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		LogUtil.Log(provider);
	}

    @Override
    public void onLocationChanged(Location location) {
        ActiveProfile activeProfile = NexiApplication.getActiveProfile();
        activeProfile.getCurrentOrder().setLocation(location);
        
        // currentLocation is replaced only by a fix that isBetterLocation accepts, while the order
        // above has already received every fix.
        if (isBetterLocation(location, currentLocation)) {
            currentLocation = location;
        }

        if (onLocationListener != null) {
            onLocationListener.onLocationChanged(location);
        }
    }
    
    /**
     * True when there is no earlier fix. Otherwise the new fix needs a smaller accuracy radius and
     * must be newer or less than 60000 ms older: an old fix at 100000 ms and 20 m and a new one at
     * 50000 ms and 10 m give -50000, so it is accepted.
     */
    boolean isBetterLocation(Location newLocation, Location oldLocation) {
        boolean result = true;
        
        if (oldLocation != null) {
            boolean isNewer = newLocation.getTime() > oldLocation.getTime();
            
            boolean isMoreAccurate = newLocation.getAccuracy() < oldLocation.getAccuracy();
            
            if ((isMoreAccurate && isNewer) || 
                    (isMoreAccurate && !isNewer && (newLocation.getTime() - oldLocation.getTime() > -60000))) {
                result = true;
            } else {
                result = false;
            }
        }
        
        return result;
    }

    public void setOnLocationListener(LocationListener listener) {
        onLocationListener = listener;
    }
}
