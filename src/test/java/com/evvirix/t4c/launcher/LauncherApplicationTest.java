/*
 * Drives the launcher through its window, with a TestFX robot, against the stub server. Each test
 * starts a fresh LauncherApplication on a new Stage, and closeWindow runs stop() on the previous
 * one. Client files are copied straight into the install folder and given an old modification
 * time, so the tests can tell which files a download rewrote and compare the rest byte for byte
 * with the server's copies.
 */
package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.service.query.NodeQuery;
import org.testfx.util.WaitForAsyncUtils;

/** The launcher's jobs through its window, each on a new LauncherApplication and Stage. */
class LauncherApplicationTest extends LauncherTestSupport {
    /**
     * A fixed time in the past: any file rewritten during a test gets a later modification time.
     */
    private static final FileTime OLD = FileTime.fromMillis(1_000_000_000_000L);
    private LauncherApplication app;
    private Stage stage;

    @BeforeAll
    static void startToolkit() throws Exception {
        // The toolkit is started once for the whole class; each test only opens new stages on it.
        FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void closeLauncher() throws Exception {
        closeWindow();
    }

    private void startLauncher() throws Exception {
        // Any earlier window is closed first, so only one launcher is running at a time.
        closeWindow();
        app = new LauncherApplication();
        // setupFixture runs start() on the JavaFX thread and waits until the stage is built.
        stage = FxToolkit.setupFixture(() -> {
            Stage newStage = new Stage();
            app.start(newStage);
            return newStage;
        });
    }

    /** Closes the window and runs stop(), as JavaFX does when the program ends. */
    private void closeWindow() throws Exception {
        if (stage != null) {
            FxToolkit.setupFixture(() -> {
                stage.close();
                // Closing the stage in a test does not end the program, so stop() is called
                // explicitly.
                app.stop();
            });
            // Cleared, so a second call, for example from the AfterEach method, does nothing.
            stage = null;
        }
    }

    /** The nodes of the current window that match the CSS query. */
    private NodeQuery inWindow(String query) {
        // The lookup is scoped to the current scene, so nodes of closed windows never match.
        return robot.from(stage.getScene().getRoot()).lookup(query);
    }

    private boolean visible(String button) {
        return button(stage, button).isVisible();
    }

    private String statusText() {
        return inWindow(".status-label").queryAs(Label.class).getText();
    }

    private static void ageClient() throws Exception {
        try (var files = Files.walk(installDir)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Files.setLastModifiedTime(file, OLD);
            }
        }
    }

    private static boolean sameAsServer(String path) throws Exception {
        // Files.mismatch returns -1 only when both files hold the same bytes.
        return Files.mismatch(data.resolve("client").resolve(path), installDir.resolve(path)) == -1;
    }

    @Test
    void firstStartWithoutInstallFolderShowsInstall() throws Exception {
        startLauncher();

        assertTrue(stage.isShowing());
        assertEquals(1000, stage.getScene().getWidth());
        assertTrue(visible("Install"));
        assertFalse(visible("Play"));
        assertFalse(visible("Update"));
        assertFalse(visible("Repair"));
        assertTrue(visible("Go to Website"));
    }

    @Test
    void serverStatusShowsPlayersOrOffline() throws Exception {
        startLauncher();
        Label players = inWindow(".player-count-label").queryAs(Label.class);
        // The status arrives asynchronously; 42 is the player count in the stub's
        // server-status.json.
        waitUntil(() -> "42".equals(players.getText()));
        // The status icon is the ImageView whose image URL contains "-icon.png".
        ImageView icon = robot.from(stage.getScene().getRoot()).lookup((ImageView view) -> view.getImage() != null
                && view.getImage().getUrl().contains("-icon.png")).queryAs(ImageView.class);
        assertTrue(icon.getImage().getUrl().endsWith("online-icon.png"));

        // An offline report and a reply that does not parse as JSON must both show "Offline".
        for (String body : List.of("{\"online\": false, \"playersOnline\": 42}", "<html>Bad gateway</html>")) {
            // The file is rewritten before the launcher starts; the stub reads it again at each
            // request.
            Files.writeString(data.resolve("server-status.json"), body);
            startLauncher();
            // The sleep gives the status request time to finish before the label is read.
            WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
            assertEquals("Offline", inWindow(".player-count-label").queryAs(Label.class).getText(), body);
        }
    }

    @Test
    void newsShowsEachMessageInServerOrder() throws Exception {
        startLauncher();
        // Two message titles mean the news has loaded.
        waitUntil(() -> inWindow(".message-title").queryAll().size() == 2);

        List<String> texts = inWindow(".label").queryAllAs(Label.class).stream()
                .map(Label::getText).collect(Collectors.toList());
        // The four labels from the first author line on must be pairs of author line and text, in
        // the server's order.
        int first = texts.indexOf("GameMaster - 2026-12-10 18:30");
        assertTrue(first >= 0, texts.toString());
        assertEquals(List.of("GameMaster - 2026-12-10 18:30", "The winter event starts this weekend.",
                "Support - 2026-12-08 09:05", "Server maintenance finished."), texts.subList(first, first + 4));
    }

    @Test
    void installDownloadsTheWholeClient() throws Exception {
        startLauncher();
        robot.clickOn(button(stage, "Install"));
        // Play becoming visible marks the end of the install.
        waitUntil(() -> visible("Play"));

        for (String path : List.of("launch.bat", "t4c.exe", "t4cconfig.exe", "data/map.txt")) {
            assertTrue(sameAsServer(path), path);
        }
        assertEquals(1.0, inWindow(".custom-progress-bar").queryAs(ProgressBar.class).getProgress());
        assertTrue(visible("Repair"));
        assertTrue(visible("Configuration"));
        assertFalse(visible("Install"));
        assertFalse(visible("Update"));
    }

    @Test
    void updateDownloadsOnlyChangedAndMissingFiles() throws Exception {
        installClient();
        Files.writeString(installDir.resolve("t4c.exe"), "old build");
        Files.delete(installDir.resolve("data/map.txt"));
        // Aged after the changes, so each remaining file carries OLD.
        ageClient();
        startLauncher();
        assertTrue(visible("Update"));
        assertFalse(visible("Play"));

        robot.clickOn(button(stage, "Update"));
        waitUntil(() -> visible("Play"));

        assertTrue(sameAsServer("t4c.exe"));
        assertTrue(sameAsServer("data/map.txt"));
        // The unchanged files keep OLD, which shows the update did not rewrite them.
        assertEquals(OLD, Files.getLastModifiedTime(installDir.resolve("launch.bat")));
        assertEquals(OLD, Files.getLastModifiedTime(installDir.resolve("t4cconfig.exe")));
        assertFalse(visible("Update"));
    }

    @Test
    void repairRewritesEveryFile() throws Exception {
        installClient();
        // Only one file differs, yet Repair downloads all of them.
        Files.writeString(installDir.resolve("t4c.exe"), "corrupted");
        ageClient();
        startLauncher();

        robot.clickOn(button(stage, "Repair"));
        waitUntil(() -> "Repair complete!".equals(statusText()));

        assertTrue(sameAsServer("t4c.exe"));
        for (String path : List.of("launch.bat", "t4cconfig.exe", "data/map.txt")) {
            // A modification time later than OLD shows each unchanged file was rewritten too.
            assertTrue(Files.getLastModifiedTime(installDir.resolve(path)).compareTo(OLD) > 0, path);
        }
    }

    @Test
    void unwritableInstallFolderShowsError() throws Exception {
        Files.createDirectories(installDir);
        // A plain file named data keeps the data folder from being created, so writing
        // data/map.txt fails.
        Files.writeString(installDir.resolve("data"), "a plain file where the data folder must go");
        startLauncher();

        robot.clickOn(button(stage, "Install"));
        // "Error!" is matched against a button's text or its tooltip.
        waitUntil(() -> visible("Error!"));

        Label error = inWindow(".error-label").queryAs(Label.class);
        assertTrue(error.isVisible());
        assertTrue(error.getText().contains("Failed to download files."));
    }

    @Test
    void failedDownloadShowsTheTasksFailureMessage() throws Exception {
        // The stub answers 404 for every file under this path, so each download throws
        // IOException; resetFolders restores websiteUrl before the next test.
        System.setProperty("websiteUrl", baseUrl + "gone/"); // the download server has none of the files
        startLauncher();
        robot.clickOn(button(stage, "Install"));
        // These are the status texts the window shows for a failed Install and a failed Repair.
        waitUntil(() -> "Update failed.".equals(statusText()));

        // An installed client makes Repair visible; websiteUrl still points at the missing path.
        installClient();
        startLauncher();
        robot.clickOn(button(stage, "Repair"));
        waitUntil(() -> "Installation failed.".equals(statusText()));
    }

    @Test
    void configRunsTheConfigProgramAndStaysOpen() throws Exception {
        installClient();
        startLauncher();
        // Captured after startup, so only output from the click is checked.
        var output = captureOutput();

        robot.clickOn(button(stage, "Configuration"));

        // Configuration runs launch.bat with t4cconfig.exe in the install folder.
        assertOutputShows(output, "t4cconfig.exe");
        // Unlike Play, Configuration leaves the launcher window open.
        assertTrue(stage.isShowing());
    }

    @Test
    void websiteOpensInTheBrowser() throws Exception {
        // OPENED_URLS names the file that receives opened URLs in the test environment; deleting
        // it first means its appearance comes from this click.
        Path opened = Path.of(System.getenv("OPENED_URLS"));
        Files.deleteIfExists(opened);
        startLauncher();

        robot.clickOn(button(stage, "Go to Website"));

        waitUntil(() -> Files.exists(opened));
        // The website is baseUrl because resetFolders sets websiteUrl to it.
        assertEquals(List.of(baseUrl), Files.readAllLines(opened));
    }

    @Test
    void musicVolumeIsSavedForTheNextStart() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(LauncherApplication.class);
        // With no saved value the slider starts at 0.5.
        prefs.remove("volumeLevel");
        startLauncher();
        waitUntil(() -> inWindow(".slider").tryQuery().isPresent());
        Slider slider = inWindow(".slider").queryAs(Slider.class);
        assertEquals(0.5, slider.getValue());

        // interact makes the change on the JavaFX thread; the value is saved to preferences at
        // once.
        robot.interact(() -> slider.setValue(0.2));
        assertEquals(0.2, prefs.getDouble("volumeLevel", 0));

        // A new launcher reads the saved 0.2 back.
        startLauncher();
        waitUntil(() -> inWindow(".slider").tryQuery().isPresent());
        assertEquals(0.2, inWindow(".slider").queryAs(Slider.class).getValue());
    }
}
