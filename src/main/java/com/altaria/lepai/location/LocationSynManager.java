/*
 * Runs a one-shot device location lookup for callers that register an OnLocationListener.
 * startLocate starts a worker thread that reads the last known network and GPS positions through
 * getLocationInfo and getLocation, while live updates are requested on mHandler's thread. Every
 * outcome, whether from the worker or from locationListener, becomes a message on mHandler. A
 * second later that message is forwarded to whichever listener is set at that moment. The context
 * given to the constructor is kept in the static mContext and reused by every locate.
 */
package com.altaria.lepai.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;

public class LocationSynManager {
    private static Logger logger = Logger
				    .getLogger(LocationSynManager.class.getName());
    private static LocationSynManager instance = null;
    private static Context mContext;

    public static final int WHAT_LOCATION_CHANGE = 101;
    public static final int WHAT_LOCATION_FAILED = 102;
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE_E6 = "latitudeE6";
    public static final String LONGITUDE_E6 = "longitudeE6";
    private final String KEY_PROVIDER = "provider";
    private final String KEY_CITY = "city";
    private final String KEY_LOCATION = "location";
    private final String KEY_LATITUDE = "latitude";
    private final String KEY_LONGITUDE = "longitude";
    private final String VALUE_PROVIDER_NETWORK = "network";
    private final String VALUE_PROVIDER_GPS = "gps";
    private final String VALUE_PROVIDER_UNKNOW = "gps";

    /**
     * Bound to the looper of the thread that runs the constructor, so that thread needs a looper,
     * normally the main thread. All listener callbacks and the live-update registration run there.
     */
    private Handler mHandler;
    /**
     * Number of last-known-location reads per provider in getLocation, not a timeout: the reads
     * follow each other with no pause between them.
     */
    private final int RETRY_TIMES = 3;
    private final int LOCATION_STATE_CHANGE = 0;
    private final int PROVIDER_STATE_CHANGE = 1;
    private final int LOCATE_START = 2;
    private final int LOCATION_ERROR = 3;
    private LocationListener locationListener;
    private OnLocationListener mOnLocationListener;
    private boolean mRunningLocate = false;

    public LocationSynManager(Context context) {
		// Turns the private what codes into listener calls and drops a message while
		// mOnLocationListener is null. Since each message is delivered a second after it is sent,
		// a listener set just after startLocate still gets LOCATE_START.
		mHandler = new Handler() {
		    public void handleMessage(Message msg) {
		    switch (msg.what) {
		    case LOCATION_STATE_CHANGE:
			if (mOnLocationListener != null) {
			    Location lastLocation = (Location) msg.obj;
			    mOnLocationListener
				            .onLocationStateChange(lastLocation);
			}
			break;
		    case PROVIDER_STATE_CHANGE:
			if (mOnLocationListener != null) {
			    String provider = (String) msg.obj;
			    mOnLocationListener.onProviderStateChange(provider);
			}
			break;
		    case LOCATE_START:
			if (mOnLocationListener != null) {
			    mOnLocationListener.onLocateStart();
			}
			break;
		    // obj is null when the worker's catch block sent the error, so onLocateError can
		    // receive null.
		    case LOCATION_ERROR:
			if (mOnLocationListener != null) {
			    String error = (String) msg.obj;
			    mOnLocationListener.onLocateError(error);
			}
			break;
		    default:
			break;
		    }
		    }
		};
		locationListener = new LocationListener() {

		    @Override
		    public void onLocationChanged(Location location) {
			logger.info("onLocationChanged");
			// A fix with latitude or longitude exactly 0 is only logged and does not remove the
			// listener, which stays registered until a fix with nonzero coordinates arrives.
			if (location.getLatitude() == 0 || location.getLongitude() == 0) {
			    logger.error("location is 0000000000000000000000000000");
			} else {
			    sendMessage(LOCATION_STATE_CHANGE, location);
			    // one fix per locate: the next startLocate registers again
			    ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
				            .removeUpdates(this);
			}
		    }

		    @Override
		    public void onProviderDisabled(String provider) {
			logger.info("onProviderDisabled");
			// All three provider callbacks pass only the provider name, so the receiver cannot
			// tell enabled, disabled and status changes apart.
			sendMessage(PROVIDER_STATE_CHANGE, provider);
		    }

		    @Override
		    public void onProviderEnabled(String provider) {
			logger.info("onProviderEnabled");
			sendMessage(PROVIDER_STATE_CHANGE, provider);
		    }

		    @Override
		    public void onStatusChanged(String provider, int status,
			            Bundle extras) {
			logger.info("onStatusChanged");
			sendMessage(PROVIDER_STATE_CHANGE, provider);
		    }

		};

	// mContext is static and assigned after the listeners are built; they read it only when
	// called, so each constructor call changes the context used by every instance.
	mContext = context;
    }

    /**
     * Lazy singleton: the context passed on the first call is kept, and later context arguments
     * are ignored.
     */
    public static LocationSynManager getInstance(Context context) {
		if (instance == null) {
		    instance = new LocationSynManager(context);
		}

		return instance;
    }

    public void setOnLocationListener(OnLocationListener l) {
	mOnLocationListener = l;
    }

    /**
     * Each call starts a new worker thread without checking for one already running, so
     * overlapping calls each send their own LOCATE_START and result messages.
     */
    public void startLocate() {
	logger.debug("start locate running=" + mRunningLocate);
			new Thread(new Runnable() {

			    @Override
			    public void run() {
				sendMessage(LOCATE_START);
				Location lastLocation = null;
				try {
				    lastLocation = getLocationInfo(mContext,
					            RETRY_TIMES);
				    // A last known location is reported here, and a live fix may arrive later
				    // through locationListener, so one locate can produce onLocationStateChange
				    // twice.
				    if (lastLocation != null) {
					sendMessage(LOCATION_STATE_CHANGE,
						            lastLocation);
				    } else {
					sendMessage(LOCATION_ERROR, "no location");
				    }
				} catch (Exception e) {
				    logger.error(e.getMessage());
				    sendMessage(LOCATION_ERROR);
				}
			    }
			}).start();
    }

    /**
     * Both overloads hold every message back by 1000 ms before the handler delivers it.
     */
    private void sendMessage(int what, Object obj) {
		Message msg = mHandler.obtainMessage(what, obj);
		mHandler.sendMessageDelayed(msg, 1000);
    }

    private void sendMessage(int what) {
		mHandler.sendEmptyMessageDelayed(what, 1000);
    }

    /**
     * Returns the GPS last known location when one is found, otherwise the network one, otherwise
     * null. With neither provider enabled nothing is read, and the null leads to the "no location"
     * error. Example: network gives a position and GPS gives null, so the network position is
     * returned.
     */
    private Location getLocationInfo(Context context, int retryTimes) throws Exception {

	LocationManager locationManager = (LocationManager) context
		            .getSystemService(Context.LOCATION_SERVICE);
	Location lastLocation = null;
	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
		            || locationManager
			                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	    if (locationManager
		            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		// 如果使用WIFI/基站，则取得位置
		String provider = LocationManager.NETWORK_PROVIDER;

		lastLocation = getLocation(locationManager, provider,
			                retryTimes);
		logger.debug("lastLocation wifi=" + lastLocation);
	    } 
	    
	    if (locationManager
		            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		String provider = LocationManager.GPS_PROVIDER;
		Location gpsLocation = getLocation(locationManager, provider,
			                retryTimes);
		logger.debug("lastLocation gps=" + gpsLocation);
		// a GPS fix is preferred, but no fix keeps the network one
		if (gpsLocation != null) {
		    lastLocation = gpsLocation;
		}
	    } else {
		// 则首先尝试开启GPS
		Intent intent = new Intent();
		// When GPS is disabled, a broadcast is sent to the Settings app widget provider and not
		// waited for, so this locate still returns only the network result. A cancelled
		// PendingIntent is ignored.
		intent.setClassName("com.android.settings",
			                "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse("custom:3"));

		try {
		    PendingIntent.getBroadcast(context, 0, intent, 0).send();
		} catch (PendingIntent.CanceledException e) {
		}
	    }
	}
	return lastLocation;
    }

    /**
     * Recursive retry: each attempt reads the provider's last known location and posts another
     * update registration for locationListener, and retryTimes drops by one for each null read.
     * With retryTimes 3 and three null reads, this gives three reads, three posted registrations
     * and a null result. A non-null read on any attempt is returned at once.
     */
    private Location getLocation(final LocationManager locationManager, final String provider,
		    int retryTimes) throws Exception {
	logger.debug("getLocation, retryTimes=" + retryTimes + ",provider="
		            + provider);

	Location lastLocation = locationManager
		            .getLastKnownLocation(provider);

	// registered from the main thread, whose looper then delivers the updates, so the locate
	// thread ends when it has read the last known location
	mHandler.post(new Runnable() {
	    public void run() {
		// Updates are requested every 6000 ms with no minimum distance, and locationListener
		// removes itself after the first fix with nonzero coordinates.
		locationManager.requestLocationUpdates(provider, 6000, 0,
			            locationListener);
	    }
	});
	if (lastLocation == null) {
	    retryTimes -= 1;
	    if (retryTimes < 1) {
		return null;
	    } else {
		lastLocation = getLocation(locationManager, provider, retryTimes);
	    }
	}
	return lastLocation;

    }

}
