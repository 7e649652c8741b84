// Stand-in for INDI for Java's device listener.
package org.indilib.i4j.client;

public interface INDIDeviceListener {

    void newProperty(INDIDevice device, INDIProperty<?> property);

    void removeProperty(INDIDevice device, INDIProperty<?> property);

    void messageChanged(INDIDevice device);
}
