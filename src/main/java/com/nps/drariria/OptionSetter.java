/*
 * Declares setters for the child flag, the proxy switch and muted volume.
 */
package com.nps.drariria;

/**
 * Options a publisher may set on the SDK at any time.
 */
public interface OptionSetter {
    void setChildYN(String childFlag);

    void setUseCloudFrontProxy(boolean flag);

    void setVolumeOff(boolean flag);
}
