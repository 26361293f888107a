/*
 * Stand-in for org.fourthline.cling.model.meta.RemoteDeviceIdentity of the Cling UPnP library,
 * which Maven Central does not serve: only the members GalleryNext calls. Identifies a device on
 * the network by the URL of its descriptor (the LOCATION of its discovery answer).
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) {
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    @Override
    public String toString() {
        return "(RemoteDeviceIdentity) Descriptor: " + descriptorURL;
    }
}
