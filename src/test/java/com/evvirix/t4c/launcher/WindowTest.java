package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The window as the program runs it: it ends the JavaFX toolkit, so it has a JVM of its own. */
class WindowTest extends LauncherTestSupport {

    @Test
    void titleBarMovesIconifiesAndClosesAndTheProgramEnds() throws Exception {
        Stage stage = launchProgram();
        double x = stage.getX();
        double y = stage.getY();

        // The window must follow a drag of the title by the same distance, within one pixel.
        Point2D title = robot.point(robot.lookup("T4C Rekindled Launcher").queryLabeled()).query();
        robot.drag(title, MouseButton.PRIMARY).moveBy(40, 30).release(MouseButton.PRIMARY);
        assertEquals(x + 40, stage.getX(), 1);
        assertEquals(y + 30, stage.getY(), 1);

        robot.clickOn("_");
        assertTrue(stage.isIconified());
        robot.interact(() -> stage.setIconified(false));

        // A download that hangs on a stalled server is running when the window closes.
        new ProcessBuilder("kill", "-STOP", "" + server.pid()).start().waitFor();
        // With the stub stopped, the install started here hangs on its download.
        try {
            robot.clickOn(button(stage, "Install"));
            // X ends the toolkit, so the click must not wait for events.
            clickAndLetGo(robot.lookup("X").query());
            launchThread.join(15_000);
        } finally {
            // Resumes the stub even when the test fails, so it does not stay stopped.
            new ProcessBuilder("kill", "-CONT", "" + server.pid()).start().waitFor();
        }

        assertFalse(launchThread.isAlive());
        assertFalse(stage.isShowing());
        // stop() cancelled the download and shut the status poller down: no thread keeps the program alive.
        waitUntil(() -> liveThreads().isEmpty());
        assertEquals(List.of(), liveThreads());
    }

    /**
     * The test's own thread is left out, and so are daemon threads, which do not keep the JVM
     * alive.
     */
    private static List<String> liveThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && !t.isDaemon() && t != Thread.currentThread())
                .map(Thread::getName).collect(Collectors.toList());
    }
}
