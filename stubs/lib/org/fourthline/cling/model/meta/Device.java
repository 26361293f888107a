/*
 * Stand-in for org.fourthline.cling.model.meta.Device of the Cling UPnP library, which Maven
 * Central does not serve: only the members GalleryNext calls. A device known by its identity.
 */
package org.fourthline.cling.model.meta;

public class Device {
    private final RemoteDeviceIdentity identity;

    public Device(RemoteDeviceIdentity identity) {
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    @Override
    public String toString() {
        return "(Device) Identity: " + identity;
    }
}
