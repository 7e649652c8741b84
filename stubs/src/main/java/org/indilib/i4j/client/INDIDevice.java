// Stand-in for INDI for Java's device.
package org.indilib.i4j.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.indilib.i4j.Constants;

public class INDIDevice {

    final INDIServerConnection connection;
    final String name;
    final Map<String, INDIProperty<?>> properties = new ConcurrentHashMap<>();
    private final List<INDIDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String lastMessage;

    INDIDevice(INDIServerConnection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public void blobsEnable(Constants.BLOBEnables enable) throws IOException {
        connection.send("<enableBLOB device=\"" + name + "\">" + INDIServerConnection.word(enable) + "</enableBLOB>");
    }

    /**
     * Listeners here only ever get messageChanged; the library also calls newProperty and
     * removeProperty, which this stub never does.
     */
    public void addINDIDeviceListener(INDIDeviceListener listener) {
        listeners.add(listener);
    }

    public INDIElement getElement(String property, String element) {
        return getProperty(property).getElement(element);
    }

    public INDIProperty<?> getProperty(String name) {
        return properties.get(name);
    }

    public INDIProperty<?> waitForProperty(String name, int seconds) {
        return INDIServerConnection.waitFor(properties, name, seconds);
    }

    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    public String getLastMessage() {
        return lastMessage;
    }

    void setLastMessage(String message) {
        lastMessage = message;
        listeners.forEach(listener -> listener.messageChanged(this));
    }
}
