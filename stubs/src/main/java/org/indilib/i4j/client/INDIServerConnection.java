// Stand-in for INDI for Java's server connection: INDI XML 1.7 over TCP.
package org.indilib.i4j.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class INDIServerConnection {

    private final URL url;
    private final Map<String, INDIDevice> devices = new ConcurrentHashMap<>();
    private OutputStream out;

    public INDIServerConnection(String host, int port) throws IOException {
        url = new URL("indi", host, port, "");
    }

    public void connect() throws IOException {
        Socket socket = (Socket) url.openConnection().getContent();
        out = socket.getOutputStream();
        // A root element in front makes the server's stream one document.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream("<indi>".getBytes()), socket.getInputStream());
        new Thread(() -> read(in)).start();
    }

    public void askForDevices() throws IOException {
        send("<getProperties version=\"1.7\"/>");
    }

    public INDIDevice waitForDevice(String name, int seconds) {
        return waitFor(devices, name, seconds);
    }

    public void disconnect() throws IOException {
        out.close();
    }

    synchronized void send(String xml) throws IOException {
        out.write(xml.getBytes("UTF-8"));
    }

    static <T> T waitFor(Map<String, T> map, String name, int seconds) {
        for (int i = 0; i < seconds * 20 && !map.containsKey(name); i++) {
            LockSupport.parkNanos(50_000_000);
        }
        return map.get(name);
    }

    static String word(Object value) {
        String text = value.toString();
        return value instanceof Enum ? text.charAt(0) + text.substring(1).toLowerCase() : text;
    }

    private void read(InputStream in) {
        try {
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
            r.nextTag();
            while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                String kind = r.getLocalName().replaceAll("^(def|set)|Vector$", "");
                String deviceName = String.valueOf(r.getAttributeValue(null, "device"));
                String name = String.valueOf(r.getAttributeValue(null, "name"));
                String message = r.getAttributeValue(null, "message");
                INDIDevice device = devices.getOrDefault(deviceName, new INDIDevice(this, deviceName));
                INDIProperty<?> property = device.properties.getOrDefault(name, new INDIProperty<>(device, name, kind, String.valueOf(r.getAttributeValue(null, "perm")).contains("w")));
                while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                    String elementName = r.getAttributeValue(null, "name");
                    INDIElement element = property.elements.getOrDefault(elementName, kind.equals("BLOB") ? new INDIBLOBElement(property, elementName)
                            : new INDIElement(property, elementName, r.getAttributeValue(null, "min"), r.getAttributeValue(null, "max")));
                    element.setValue(r.getElementText());
                    property.elements.put(elementName, element);
                }
                // A defined property is shown once all its elements are read.
                if (r.getLocalName().startsWith("def")) {
                    device.properties.put(name, property);
                    devices.put(deviceName, device);
                }
                if (message != null) {
                    device.setLastMessage(message);
                }
            }
        } catch (XMLStreamException x) {
            // The stream ends when the connection closes.
        }
    }
}
