package app.drariria.manager;

import com.nps.drariria.OptionSetter;

/**
 * This class implements all setter of {@link OptionSetter}
 */
public class OptionSetterImpl implements OptionSetter {

    /**
     * Sets the child-directed flag. The value is stored in upper case.
     * @param childFlag Child-directed flag.
     */
    @Override
    public void setChildYN(final String childFlag) {
        // Forwards to the manager, which ignores null and upper-cases the rest.
        DraririaManager.getInstance().setChildYn(childFlag);
    }

    /**
     * Sets whether requests go through the CloudFront proxy server.
     * @param flag if true connects through the CloudFront proxy.
     */
    @Override
    public void setUseCloudFrontProxy(final boolean flag) {
        // Forwarded through the manager to the network layer.
        DraririaManager.getInstance().setUseCloudFrontProxy(flag);
    }

    @Override
    public void setVolumeOff(final boolean flag) {
        // Boxed into Boolean, so the manager never receives null here.
        DraririaManager.getInstance().setVolumeOff(flag);
    }
}
