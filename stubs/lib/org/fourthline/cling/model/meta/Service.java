/*
 * Stand-in for org.fourthline.cling.model.meta.Service of the Cling UPnP library, which Maven
 * Central does not serve: only the members GalleryNext calls. A service of the device it belongs
 * to.
 */
package org.fourthline.cling.model.meta;

public class Service {
    private final Device device;

    public Service(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "(Service) Device: " + device;
    }
}
