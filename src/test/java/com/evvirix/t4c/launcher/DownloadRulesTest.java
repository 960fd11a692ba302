/*
 * Tests three things against the stub server that LauncherTestSupport starts: ManifestService
 * picking files to update, DownloadService replacing a file while reporting overall progress, and
 * InstallationService finding the install folder from a jar's location. The first two use real
 * HTTP against copies of the stub's client files.
 */
package com.evvirix.t4c.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvirix.t4c.launcher.model.FileEntry;
import com.evvirix.t4c.launcher.service.DownloadService;
import com.evvirix.t4c.launcher.service.ManifestService;
import com.evvirix.t4c.launcher.task.DownloadTask;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The rules that install, update and repair rest on, against the stub server. */
class DownloadRulesTest extends LauncherTestSupport {
    /**
     * The API and the download server share one base URL, so the manifest and the files both come
     * from the stub's client folder.
     */
    private final DownloadService downloadService = new DownloadService(baseUrl, baseUrl);

    /**
     * The paths are sorted so the assertions do not depend on manifest order.
     */
    private List<String> filesToUpdate() {
        return new ManifestService(downloadService).getFilesToUpdate(installDir.toFile()).stream()
                .map(FileEntry::getPath).sorted().collect(Collectors.toList());
    }

    @Test
    void filesToUpdateAreThoseWithoutTheSamePathAndHashLocally() throws Exception {
        // With no install folder, every file in the manifest needs an update.
        assertEquals(List.of("data/map.txt", "launch.bat", "t4c.exe", "t4cconfig.exe"), filesToUpdate());

        installClient();
        assertEquals(List.of(), filesToUpdate());

        // A changed file, a deleted file and a file moved elsewhere each count as needing an
        // update; t4cconfig.exe is untouched and stays out.
        Files.writeString(installDir.resolve("t4c.exe"), "other build");
        Files.delete(installDir.resolve("data/map.txt"));
        // The moved copy sits at a path the manifest lacks, so launch.bat is still missing at its
        // own path.
        Files.move(installDir.resolve("launch.bat"), installDir.resolve("data/launch.bat"));
        assertEquals(List.of("data/map.txt", "launch.bat", "t4c.exe"), filesToUpdate());
    }

    @Test
    void downloadReportsProgressFromTheBytesBeforeIt() throws Exception {
        // Task.updateProgress hands progress to the JavaFX thread when called from another thread,
        // so the toolkit must be running.
        FxToolkit.registerPrimaryStage();
        // The stub sorts its manifest paths, so entry 0 is data/map.txt.
        FileEntry map = downloadService.downloadManifest().get(0);
        DownloadTask task = new DownloadTask() {
            @Override
            protected Void call() {
                return null;
            }
        };
        Files.createDirectories(installDir.resolve("data"));
        // A longer existing file shows that the download truncates the file rather than writing
        // over its first bytes.
        Files.writeString(installDir.resolve("data/map.txt"), "an older and longer map file");

        downloadService.downloadAndReplaceFile(map, installDir.toFile(), task, 300, 1000);
        // The progress updates were queued on the JavaFX thread; this waits for them to land.
        WaitForAsyncUtils.waitForFxEvents();

        assertEquals("map data\n", Files.readString(installDir.resolve("data/map.txt")));
        // "map data\n" is 9 bytes, so the last report is 300 + 9 = 309 of 1000, which is 0.309.
        assertEquals(0.309, task.getProgress(), 1e-9);
    }

    @Test
    void fromAJarTheClientIsInstalledAndFoundInTheFolderHoldingIt() throws Exception {
        // The folder name holds a space and a non-ASCII letter, so the jar's location must be
        // decoded into a real folder path.
        Path jar = Path.of("target", "jars", "game launcher é", "t4c.jar").toAbsolutePath();
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String name : List.of("InstallationService", "DownloadService", "ManifestService")) {
                String entry = "com/evvirix/t4c/launcher/service/" + name + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(Path.of("target", "classes", entry)));
            }
        }
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass("com.evvirix.t4c.launcher.service.InstallationService");
            // Passes two null arguments to the constructor.
            Object installationService = type.getConstructors()[0].newInstance(null, null);
            assertEquals(jar.getParent().toFile(), type.getMethod("getInstallDir").invoke(installationService));
        }
        // generateManifest of the jar's folder lists only the jar itself.
        assertEquals(List.of("t4c.jar"), new ManifestService(downloadService).generateManifest(
                jar.getParent().toString(), "1.0").stream().map(FileEntry::getPath).collect(Collectors.toList()));
    }
}
