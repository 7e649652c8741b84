// Stand-in for INDI for Java's element: a value, and the value to send.
package org.indilib.i4j.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.indilib.i4j.Constants.SwitchStatus;

public class INDIElement {

    private final INDIProperty<?> property;
    final String name;
    private final String min;
    private final String max;
    private final List<INDIElementListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Object value;
    Object desiredValue;

    INDIElement(INDIProperty<?> property, String name, String min, String max) {
        this.property = property;
        this.name = name;
        this.min = min;
        this.max = max;
    }

    public INDIProperty<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    /**
     * Only Number and Switch values pass here; the library's text elements also accept a String
     * desired value.
     */
    public void setDesiredValue(Object value) throws INDIValueException {
        String kind = value instanceof Number ? "Number" : value instanceof SwitchStatus ? "Switch" : "";
        if (!property.writable || !kind.equals(property.kind) || kind.equals("Number")
                && !(Double.parseDouble(min) <= ((Number) value).doubleValue() && ((Number) value).doubleValue() <= Double.parseDouble(max))) {
            throw new INDIValueException(name + " refuses " + value);
        }
        desiredValue = value;
    }

    public void addINDIElementListener(INDIElementListener listener) {
        listeners.add(listener);
    }

    public void removeINDIElementListener(INDIElementListener listener) {
        listeners.remove(listener);
    }

    void setValue(String text) {
        value = parse(text.trim());
        listeners.forEach(listener -> listener.elementChanged(this));
    }

    Object parse(String text) {
        return property.kind.equals("Number") ? Double.valueOf(text) : property.kind.equals("Switch") ? SwitchStatus.valueOf(text.toUpperCase()) : text;
    }
}
