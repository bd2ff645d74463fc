/*
 * a_2 calls this once per init, on the main thread, with true only when the server accepted the
 * init.
 */
package com.nps.drariria.listener;

public interface DraririaInitializeListener {
    void onInitialized(boolean isSuccess);
}
