package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Runs the stub launcher API (stubs/LauncherApiServer.java) on a copy of stubs/data for each test
 * class and points the launcher at it. user.home, and so the install folder, lies in target/.
 */
abstract class LauncherTestSupport {
    static final Path STUB_DATA = Path.of("stubs", "data");
    static Path data;
    static Path installDir;
    static String baseUrl;
    static Process server;
    static Thread launchThread;
    final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startStubServer() throws Exception {
        // The folder name includes the process id, so each test JVM has its own copy of the data.
        data = Path.of("target", "stub-data-" + ProcessHandle.current().pid());
        int port;
        // Port 0 picks a free port. The socket is closed so that the stub can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The stub runs as a source file in its own JVM, and its output is shown with the tests'
        // output.
        server = new ProcessBuilder("java", "stubs/LauncherApiServer.java", data.toString(), "" + port)
                .inheritIO().start();
        baseUrl = "http://127.0.0.1:" + port + "/";
        // baseUrl ends with "/" because the launcher appends its paths to it.
        System.setProperty("apiUrl", baseUrl);
        installDir = Path.of(System.getProperty("user.home"), "The 4th Coming");
        // Tests wait until the stub accepts connections.
        waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopStubServer() {
        server.destroy();
    }

    /** A fresh copy of the stub's data, no install folder, and the download server at baseUrl. */
    @BeforeEach
    void resetFolders() throws IOException {
        // Reset because one test points the download server elsewhere.
        System.setProperty("websiteUrl", baseUrl);
        // Both folders are emptied first, because copy does not replace files that already exist.
        delete(data);
        delete(installDir);
        copy(STUB_DATA, data);
    }

    static void installClient() throws IOException {
        copy(data.resolve("client"), installDir);
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Without REPLACE_EXISTING this throws FileAlreadyExistsException, so the
                    // target must not hold the file yet.
                    Files.copy(file, target);
                }
            }
        }
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order deletes files before the folders that hold them.
                for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
    }

    static void waitUntil(BooleanSupplier condition) throws TimeoutException {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::getAsBoolean);
    }

    /** Starts the program as its main() does, on launchThread, and returns its window. */
    static Stage launchProgram() throws Exception {
        // Application.launch blocks until the toolkit ends and can run only once per JVM, hence
        // the thread of its own.
        launchThread = new Thread(() -> Application.launch(LauncherApplication.class));
        launchThread.start();
        Stage[] stage = new Stage[1];
        waitUntil(() -> {
            try {
                // The window list is read on the JavaFX thread and copied there.
                List<Window> windows = WaitForAsyncUtils.asyncFx(() -> List.copyOf(Window.getWindows())).get();
                // The launcher's window is taken to be the first one.
                stage[0] = windows.isEmpty() ? null : (Stage) windows.get(0);
            } catch (Exception e) {
                return false; // the toolkit is not up yet
            }
            return stage[0] != null && stage[0].isShowing();
        });
        return stage[0];
    }

    /** The window's button with this text (upper buttons) or tooltip (lower buttons). */
    Button button(Stage stage, String name) {
        return robot.from(stage.getScene().getRoot()).lookup(".button").queryAllAs(Button.class).stream()
                .filter(b -> name.equals(b.getText()) || b.getTooltip() != null && name.equals(b.getTooltip().getText()))
                .findFirst().orElseThrow();
    }

    /**
     * Clicks a control that ends the JavaFX toolkit. The robot then waits for JavaFX events that
     * never come, so it clicks on a daemon thread.
     */
    void clickAndLetGo(javafx.scene.Node node) {
        Thread click = new Thread(() -> robot.clickOn(node));
        // A daemon thread, so a click that never returns does not keep the JVM alive.
        click.setDaemon(true);
        click.start();
    }

    /** Tees System.out into the returned buffer, where the launcher forwards the game's output. */
    static ByteArrayOutputStream captureOutput() {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Bytes come from other threads, so writes are synchronized and the stream flushes
        // automatically.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                original.write(b);
                captured.write(b);
            }
        }, true));
        return captured;
    }

    static void assertOutputShows(ByteArrayOutputStream output, String exeName) throws TimeoutException {
        // The line expected for a run of launch.bat with exeName, working in the install folder.
        String expected = "cmd: ran " + installDir.toAbsolutePath().resolve("launch.bat") + " with " + exeName
                + " in " + installDir.toAbsolutePath();
        waitUntil(() -> output.toString().contains(expected));
        assertTrue(output.toString().contains(expected));
    }
}
