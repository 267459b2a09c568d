package tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import java.util.Iterator;
import java.util.List;

public class UtilLocation {

	/**
	 * get the last known location of the user
	 * @param enabledOnly only query providers that are currently enabled
	 * @param context context used to reach the location service
	 * @return the first known location found, or null if no provider has one
     */
    public static Location getLastKnownLoaction(boolean enabledOnly, Context context)
	{

		final LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);

		final List<String> list = locationManager.getProviders(enabledOnly);

		final Iterator<String> i = list.iterator();

		// Providers are tried in the order returned, and the first non-null fix wins, not the
		// newest or most accurate.
		while (i.hasNext())
		{
			final String provider = i.next();

			// the permission results do not change the flow
			if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
			// With neither location permission granted, this call throws SecurityException, which
			// propagates to the caller.
			final Location location = locationManager.getLastKnownLocation(provider);

			if (location != null)
			{
				return location;
			}
		}

		return null;
	}

}
