package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Play ends the JavaFX toolkit through Platform.exit(), so it has a JVM of its own. */
class PlayTest extends LauncherTestSupport {

    @Test
    void playRunsTheClientAndTheLauncherExits() throws Exception {
        installClient();
        Thread[] launch = new Thread[1];
        Stage stage = launchProgram(launch);
        var output = captureOutput();

        clickAndLetGo(button(stage, "Play"));

        assertOutputShows(output, "t4c.exe");
        launch[0].join(15_000);
        assertFalse(launch[0].isAlive());
    }
}
