// Stand-in for Google Play services' fused location: LocationServices hands out a client backed by the platform LocationManager.
package beacon.device

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Fixes come from the GPS provider of the platform LocationManager (tests feed it with ShadowLocationManager). */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fused(context)
        @JvmStatic @Implementation fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = fused(activity)

        @SuppressLint("MissingPermission")
        private fun fused(ctx: Context): FusedLocationProviderClient {
            val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = HashMap<LocationCallback, LocationListener>()
            // Unlike the real client, getCurrentLocation asks for no fresh fix: like
            // getLastLocation, it returns the GPS provider's last known location.
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "getLastLocation", "getCurrentLocation" -> Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    "requestLocationUpdates" -> {
                        val req = args[0] as LocationRequest
                        val callback = args[1] as? LocationCallback ?: throw UnsupportedOperationException("stand-in: LocationCallback only")
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        // Only the request's interval reaches the platform manager; its priority
                        // and other settings are ignored.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, req.intervalMillis, 0f, listener, args.getOrNull(2) as? Looper ?: Looper.getMainLooper())
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> { listeners.remove(args[0])?.let { locationManager.removeUpdates(it) }; Tasks.forResult<Void>(null) }
                    "toString" -> "StandInFusedLocationProviderClient"; "hashCode" -> 0; "equals" -> false
                    else -> throw UnsupportedOperationException("stand-in fused location: ${method.name}")
                }
            } as FusedLocationProviderClient
        }
    }
}
