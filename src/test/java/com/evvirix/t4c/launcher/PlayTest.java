package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Play ends the JavaFX toolkit through Platform.exit(), so it has a JVM of its own. */
class PlayTest extends LauncherTestSupport {

    @Test
    void playRunsTheClientAndTheLauncherExits() throws Exception {
        installClient();
        Stage stage = launchProgram();
        var output = captureOutput();

        // Play calls Platform.exit(), so the click must not wait for JavaFX events.
        clickAndLetGo(button(stage, "Play"));

        assertOutputShows(output, "t4c.exe");
        // The launch thread ends only after the toolkit has exited.
        launchThread.join(15_000);
        assertFalse(launchThread.isAlive());
    }
}
