/*
 * Opens a MonitorForm in ping mode on a real SWT Display, connected to the test server, closes its
 * window after half a second and then checks the seeded log file.
 */
package password.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tspaces.server.ServerFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitor window's log (needs a display).
 */
class MonitorFormTest {

    @Test
    void pingWindowLeavesTheMonitorsLog(@TempDir Path dir) throws Exception {
        ConfigFileHandler.getInstance().setServerAddress("localhost:" + ServerFixture.port());
        Path log = dir.resolve("password.log");
        Files.writeString(log, "monitor entry\n");
        UIPWDWindowForm.setPlatformSpecificGUIsettings();
        Display display = new Display();
        try {
            MonitorForm ping = new MonitorForm(display);
            // Ping mode with filename pointed at the seeded log; the final assertion expects the
            // file to hold exactly what was written before.
            ping.setPing(true);
            ping.filename = log.toString();
            // The timer is queued before run, so it fires while the form is handling events and
            // disposes its shell after 500 ms.
            display.timerExec(500, () -> display.getShells()[0].dispose());
            ping.run();
        } finally {
            display.dispose();
        }
        assertEquals("monitor entry\n", Files.readString(log));
    }
}
