/*
 * A singleton for the whole process whose start registers one network callback. The started flag
 * guards the registration, so repeated starts do not stack callbacks. The callback is never
 * unregistered and only logs when a network becomes available or is lost.
 */
package connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import util.Logger;

/**
 * Watches the device's connection from the first start on and logs each change.
 */
public class ConnectionMonitor {
    private static ConnectionMonitor instance;
    private boolean started;

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // registerNetworkCallback reports every network that matches the request, not only the
        // default one, so onAvailable can fire once for each network.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.debug("connection available: " + network);
            }

            @Override
            public void onLost(Network network) {
                Logger.debug("connection lost: " + network);
            }
        });
    }
}
