package com.evvirix.t4c.launcher.service;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class InstallationService {
  private final DownloadService downloadService;
  private final ManifestService manifestService;

  public InstallationService(DownloadService downloadService, ManifestService manifestService) {
    this.downloadService = downloadService;
    this.manifestService = manifestService;
  }

  public boolean isClientInstalled(File installDir) {
    return installDir.exists() && new File(installDir, "t4c.exe").exists();
  }

  public boolean isConfigInstalled(File installDir) {
    return installDir.exists() && new File(installDir, "t4cconfig.exe").exists();
  }

  /**
   * Installs beside the launcher JAR when run from one; otherwise uses a fixed folder under the
   * user's home directory.
   */
  public File getInstallDir() {
    if (isRunningFromJar()) {
      return getJarDirectory();
    } else {
      return new File(System.getProperty("user.home"), "The 4th Coming");
    }
  }

  private File getJarDirectory() {
    try {
      // The code source location is a URL, so spaces and non-ASCII letters in the path arrive
      // encoded, such as %20.
      URL jarLocation = getClass().getProtectionDomain().getCodeSource().getLocation();
      String path = jarLocation.getPath();

      // Removes the JAR filename, keeping the folder that holds the JAR
      path = path.substring(0, path.lastIndexOf('/') + 1);

      // Decodes the URL escapes, such as %20 for a space or %C3%A9 for an accented letter
      path = new URI(path).getPath();

      return new File(path);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure while resolving the JAR location falls back to the home-directory default.
      return new File(System.getProperty("user.home"), "The 4th Coming"); // Fallback to default
    }
  }

  private boolean isRunningFromJar() {
    try {
      URL jarLocation = getClass().getProtectionDomain().getCodeSource().getLocation();
      // Any path containing ".jar" counts, even a folder name.
      return jarLocation.getPath().contains(".jar");
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
