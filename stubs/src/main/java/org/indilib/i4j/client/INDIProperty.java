// Stand-in for INDI for Java's property: elements of one kind.
package org.indilib.i4j.client;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class INDIProperty<T extends INDIElement> {

    private final INDIDevice device;
    final String name;
    final String kind;
    final boolean writable;
    final Map<String, INDIElement> elements = new LinkedHashMap<>();

    INDIProperty(INDIDevice device, String name, String kind, boolean writable) {
        this.device = device;
        this.name = name;
        this.kind = kind;
        this.writable = writable;
    }

    @SuppressWarnings("unchecked")
    public T getElement(String name) {
        return (T) elements.get(name);
    }

    public String[] getElementNames() {
        return elements.keySet().toArray(new String[0]);
    }

    public void sendChangesToDriver() throws IOException {
        String xml = "<new" + kind + "Vector device=\"" + device.name + "\" name=\"" + name + "\">";
        for (INDIElement element : elements.values()) {
            if (element.desiredValue != null) {
                xml += "<one" + kind + " name=\"" + element.name + "\">" + INDIServerConnection.word(element.desiredValue) + "</one" + kind + ">";
                element.desiredValue = null;
            }
        }
        device.connection.send(xml + "</new" + kind + "Vector>");
    }
}
