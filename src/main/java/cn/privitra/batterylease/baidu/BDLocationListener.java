/*
 * Declares four callbacks an implementer receives: a new Location fix, a provider status change,
 * and a provider being enabled or disabled.
 */
package cn.privitra.batterylease.baidu;

import android.location.Location;
import android.os.Bundle;

public interface BDLocationListener {
   void onLocationChanged(Location location);

   void onStatusChanged(String provider, int status, Bundle extras);

   void onProviderEnabled(String provider);

   void onProviderDisabled(String provider);
}
