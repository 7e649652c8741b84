/*
 * Starts an external server process for a named driver on a local port and waits until it accepts
 * TCP connections, then checks SBIGCamera against it. The class-level setup and teardown share one
 * server on port 7625 and one camera across the tests, so tests that change camera state leave it
 * changed for the ones that follow. Tests that need another driver or the default port start their
 * own server on 7626 or 7624 and destroy it themselves.
 */
package org.galvirio.ccs.drivers.indi.sbig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.indilib.i4j.client.INDIValueException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SBIGCameraTest {

    /**
     * Must differ from 7626 and 7624, which other tests use for their own servers, or two servers
     * would compete for one port.
     */
    private static final int PORT = 7625;
    private static Process server;
    private static SBIGCamera camera;

    @BeforeClass
    public static void connect() throws Exception {
        server = start(PORT, "indi_simulator_ccd");
        camera = new SBIGCamera("localhost", PORT);
    }

    @AfterClass
    public static void stop() throws Exception {
        camera.close();
        server.destroy();
    }

    private static Process start(int port, String driver) throws Exception {
        Process process = new ProcessBuilder("stubs/sbig-ccd", "" + port, driver).redirectError(Redirect.DISCARD).start();
        // Polls up to 50 times at 100 ms, about 5 seconds; the process is returned even if the
        // port never opens, so a dead server shows up later as a connection failure in the caller.
        for (int i = 0; i < 50; i++) {
            // The probe only tests that the port accepts a connection; try-with-resources closes
            // it at once.
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (IOException x) {
                Thread.sleep(100);
            }
        }
        return process;
    }

    @Test
    public void connectsReadsAndCloses() throws Exception {
        // A delta of 0.0 demands exactly 0.0.
        assertEquals(0.0, camera.getTemperature(), 0.0);
        assertTrue(Arrays.asList(camera.getProperties()).contains("CCD1"));
        // A second camera finds the driver connected.
        SBIGCamera other = new SBIGCamera("localhost", PORT);
        assertEquals(camera.getProperties().length, other.getProperties().length);
        other.close();
        // A closed camera must fail with IOException rather than silently ignore a command.
        assertThrows(IOException.class, () -> other.setCooling(true));
    }

    @Test
    public void reportsMissingDevice() throws Exception {
        // Port 0 binds any free port, which accepts connections but never sends anything, so the
        // constructor has to give up with this exact message instead of waiting forever.
        try (ServerSocket silent = new ServerSocket(0)) {
            IOException x = assertThrows(IOException.class, () -> new SBIGCamera("localhost", silent.getLocalPort()));
            assertEquals("No SBIG CCD device found", x.getMessage());
        }
        // A server whose only driver is not a camera must also be rejected.
        Process telescope = start(7626, "indi_simulator_telescope");
        assertThrows(IOException.class, () -> new SBIGCamera("localhost", 7626));
        telescope.destroy();
    }

    @Test
    public void exposesWritesFitsAndLogsDriverMessages() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // Captures what SBIGCamera logs; StreamHandler buffers, hence the flush before reading the
        // log.
        Logger.getLogger(SBIGCamera.class.getName()).addHandler(handler);
        File file = File.createTempFile("dark", ".fits");
        camera.exposeAndWriteFile(0.1, "FRAME_DARK", file);
        // A FITS file begins with the keyword SIMPLE.
        assertEquals("SIMPLE", new String(Files.readAllBytes(file.toPath()), 0, 6));
        assertEquals("ON", camera.getProperty("CCD_FRAME_TYPE").getElement("FRAME_DARK").getValueAsString());
        handler.flush();
        // The driver's message is expected at INFO level, with its own severity kept in brackets.
        assertTrue(log.toString().contains("INFO: [WARNING] Telescope focal length is missing."));
    }

    @Test
    public void refusesUnknownFrameTypeAndExposure() {
        IOException x = assertThrows(IOException.class, () -> camera.expose(1, "FRAME_NONE"));
        assertTrue(x.getMessage().contains("FRAME_LIGHT"));
        // An exposure of 0 gets past the frame type check but is refused as a value, so the cause
        // is kept and the file is never written.
        x = assertThrows(IOException.class, () -> camera.exposeAndWriteFile(0, "FRAME_LIGHT", "unused.fits"));
        assertEquals("Error taking exposure", x.getMessage());
        assertTrue(x.getCause() instanceof INDIValueException);
    }

    @Test
    public void switchesCooler() throws Exception {
        // Switching on, then off, leaves the shared camera with the cooler off.
        for (boolean on : new boolean[] {true, false}) {
            camera.setCooling(on);
            // isCooling follows the driver's reply, which arrives later, so this waits up to 20 ×
            // 100 ms = 2 s.
            for (int i = 0; i < 20 && camera.isCooling() != on; i++) {
                Thread.sleep(100);
            }
            assertEquals(on, camera.isCooling());
        }
    }

    @Test
    public void mainTakesFrameIntoTestFits() throws Exception {
        // main gets only a host, so this relies on it connecting to port 7624.
        Process defaultServer = start(7624, "indi_simulator_ccd");
        try {
            SBIGCamera.main(new String[] {"localhost"});
        } finally {
            defaultServer.destroy();
        }
        // delete returns true only if main created test.fits in the working directory, and also
        // removes it.
        assertTrue(new File("test.fits").delete());
    }
}
