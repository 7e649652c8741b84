/*
 * Drives a camera that an INDI server exposes as the device "SBIG CCD". The constructor connects,
 * waits for the device, turns it on if its CONNECTION switch is OFF, and finds the CCD1 BLOB
 * element that carries image data. An exposure sets the frame type and exposure value properties.
 * An ElementListener on the BLOB element then completes a future when the next image arrives, and
 * exposeAndWriteFile waits on that future and saves the bytes. Temperature and cooler state are
 * read and set through device properties, and the server connection stays open until close.
 */
package org.galvirio.ccs.drivers.indi.sbig;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.indilib.i4j.Constants;
import org.indilib.i4j.client.INDIBLOBElement;
import org.indilib.i4j.client.INDIDevice;
import org.indilib.i4j.client.INDIDeviceListener;
import org.indilib.i4j.client.INDIElement;
import org.indilib.i4j.client.INDIElementListener;
import org.indilib.i4j.client.INDIProperty;
import org.indilib.i4j.client.INDIServerConnection;
import org.indilib.i4j.client.INDIValueException;
import org.indilib.i4j.protocol.url.INDIURLStreamHandlerFactory;

public class SBIGCamera implements AutoCloseable {

    static {
        // Runs once, when the class is first initialized and before any constructor.
        INDIURLStreamHandlerFactory.init();
    }
    
    private static final Logger LOG = Logger.getLogger(SBIGCamera.class.getName());
    
    private final INDIServerConnection indiServerConnection;
    private final INDIDevice sbig;
    /**
     * Set only by the constructor and never null once it returns; each exposure adds a listener to
     * this element.
     */
    private INDIBLOBElement blobElement;

    /**
     * Uses localhost and port 7624, the usual INDI server port.
     */
    public SBIGCamera() throws IOException {
        this("localhost");
    }

    public SBIGCamera(String host) throws IOException {
        this(host, 7624);
    }

    /**
     * Once connect succeeds, any IOException in the try block disconnects before it is rethrown,
     * so a failed constructor leaves no open connection.
     */
    public SBIGCamera(String host, int port) throws IOException {
        indiServerConnection = new INDIServerConnection(host, port);
        indiServerConnection.connect();
        try {
            indiServerConnection.askForDevices();
            sbig = indiServerConnection.waitForDevice("SBIG CCD", 2);
            if (sbig == null) {
                throw new IOException("No SBIG CCD device found");
            }
            // ALSO makes the server send BLOB data along with normal property updates, which is
            // how CCD1 images reach this client.
            sbig.blobsEnable(Constants.BLOBEnables.ALSO);
            sbig.addINDIDeviceListener(new DeviceListener());
            INDIElement connect = sbig.getElement("CONNECTION", "CONNECT");
            // The switch is sent only when it reads OFF, followed by a fixed one-second pause; an
            // interrupt during the pause is wrapped as an IOException.
            if ("OFF".equals(connect.getValueAsString())) {
                try {
                    connect.setDesiredValue(Constants.SwitchStatus.ON);
                    connect.getProperty().sendChangesToDriver();
                    // Give the driver time to establish the connection
                    Thread.sleep(1000);
                } catch (INDIValueException | InterruptedException x) {
                    throw new IOException("Error connecting to device", x);
                }
            }
            // A null property or a null element both fail construction with the same message.
            INDIProperty<?> property = sbig.waitForProperty("CCD1", 2);
            blobElement = property == null ? null : (INDIBLOBElement) property.getElement("CCD1");
            if (blobElement == null) {
                throw new IOException("Unable to access element CCD1/CCD1");
            }
        } catch (IOException x) {
            indiServerConnection.disconnect();
            throw x;
        }
    }
    
    /**
     * Takes a 5-second light frame, prints the file and the cooler readings, then turns cooling
     * off.
     */
    public static void main(String[] args) throws IOException, InterruptedException, INDIValueException {
        try (SBIGCamera sbigCamera = new SBIGCamera(args.length > 0 ? args[0] : "camera-host.example")) {
            File file = sbigCamera.exposeAndWriteFile(5, "FRAME_LIGHT", "test.fits");
            System.out.println(file);
            System.out.println(sbigCamera.getTemperature());
            System.out.println(sbigCamera.isCooling());
            sbigCamera.setCooling(false);
            System.out.println(sbigCamera.isCooling());
        }
    }
    
    /**
     * Wraps the path in a File and returns that same File after writing.
     */
    public File exposeAndWriteFile(double seconds, String frameType, String file) throws IOException {
        File f = new File(file);
        exposeAndWriteFile(seconds,frameType, f);
        return f;
    }
            
    /**
     * Waits for the exposure length plus 10 seconds, cast to whole seconds, so 5 waits 15 s and
     * 2.5 waits 12 s; a failed future is rethrown with its own cause.
     */
    public void exposeAndWriteFile(double seconds, String frameType, File file) throws IOException {
        CompletableFuture<INDIBLOBElement> expose = expose(seconds, frameType);
        try {
            INDIBLOBElement blob = expose.get((long)(seconds + 10.0), TimeUnit.SECONDS);
            blob.getValue().saveBLOBData(file);
            LOG.log(Level.INFO, "Wrote {0} of size {1}", new Object[]{file, blob.getValue().getSize()});
        } catch (InterruptedException x) {
            throw new InterruptedIOException("Interruption while waiting for exposure");
        } catch (ExecutionException ex) {
            throw new IOException("Error taking exposure", ex.getCause());
        } catch (TimeoutException ex) {
            throw new IOException("Exposure timed out", ex);
        }
    }
    
    /**
     * The listener is added before the exposure is requested, so the BLOB update cannot arrive
     * unobserved. A frame type that is not one of CCD_FRAME_TYPE's element names throws
     * IOException. An INDIValueException is returned as an exceptionally completed future instead.
     */
    public CompletableFuture<INDIBLOBElement> expose(double seconds, String frameType) throws IOException {
        CompletableFuture<INDIBLOBElement> future = new CompletableFuture<>();
        try {
            blobElement.addINDIElementListener(new ElementListener(future));
            INDIProperty<?> frameProperty = sbig.getProperty("CCD_FRAME_TYPE");
            if (!Arrays.asList(frameProperty.getElementNames()).contains(frameType)) {
                throw new IOException("Frame type " + frameType + " not in supported types " + Arrays.toString(frameProperty.getElementNames()));
            }
            INDIElement frameElement = frameProperty.getElement(frameType);
            frameElement.setDesiredValue(Constants.SwitchStatus.ON);
            // The frame type is sent to the driver before the exposure value, because setting the
            // exposure starts the capture.
            frameProperty.sendChangesToDriver();
            INDIProperty<?> exposureProperty = sbig.getProperty("CCD_EXPOSURE");
            INDIElement element = exposureProperty.getElement("CCD_EXPOSURE_VALUE");
            element.setDesiredValue(seconds);
            exposureProperty.sendChangesToDriver();
        } catch (INDIValueException x) {
            future.completeExceptionally(x);
        }
        return future;
    }

    /**
     * Returns the value last reported by the driver; no request is sent here.
     */
    public double getTemperature() {
        INDIProperty<?> property = sbig.getProperty("CCD_TEMPERATURE");
        INDIElement element = property.getElement("CCD_TEMPERATURE_VALUE");
        return (double) element.getValue();
    }

    public boolean isCooling() {
        INDIProperty<?> property = sbig.getProperty("CCD_COOLER");
        INDIElement element = property.getElement("COOLER_ON");
        // True only when the COOLER_ON element currently reads ON.
        return element.getValue() == Constants.SwitchStatus.ON;
    }

    /**
     * Both directions set an element ON: COOLER_ON to cool, or COOLER_OFF to stop.
     */
    public void setCooling(boolean on) throws IOException {
        try {
            INDIProperty<?> property = sbig.getProperty("CCD_COOLER");
            INDIElement element = property.getElement(on ? "COOLER_ON" : "COOLER_OFF");
            element.setDesiredValue(Constants.SwitchStatus.ON);
            property.sendChangesToDriver();
        } catch (INDIValueException x) {
            throw new IOException("Unable to set cooling ", x);
        }
    }

    /**
     * Gives callers raw access to device properties this class does not wrap.
     */
    public INDIProperty<?> getProperty(String name) {
        return sbig.getProperty(name);
    }

    public String[] getProperties() {
        return sbig.getPropertyNames();
    }

    @Override
    public void close() throws IOException {
        // Ends the server connection opened by the constructor.
        indiServerConnection.disconnect();
    }

    /**
     * Only driver messages are acted on, by logging the device's last message; property additions
     * and removals are ignored.
     */
    static class DeviceListener implements INDIDeviceListener {

        @Override
        public void newProperty(INDIDevice device, INDIProperty<?> property) {
        }

        @Override
        public void removeProperty(INDIDevice device, INDIProperty<?> property) {
        }

        @Override
        public void messageChanged(INDIDevice device) {
            LOG.log(Level.INFO, device.getLastMessage());
        }

    }

    /**
     * Completes the given future with the BLOB element once it changes.
     */
    static class ElementListener implements INDIElementListener {

        /**
         * The same future that expose returned to its caller.
         */
        private final CompletableFuture<INDIBLOBElement> future;

        private ElementListener(CompletableFuture<INDIBLOBElement> future) {
            this.future = future;
        }

        @Override
        public void elementChanged(INDIElement element) {
            // The future completes with the first change after registration, and the listener then
            // removes itself.
            future.complete((INDIBLOBElement) element);
            element.removeINDIElementListener(this);
        }

    }
}
