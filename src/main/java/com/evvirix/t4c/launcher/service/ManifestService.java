/*
 * Works out which server files the local install lacks or holds with different content.
 * getFilesToUpdate fetches the server manifest through DownloadService, walks the install folder
 * to build a local manifest of MD5 hashes, then keeps each server entry that has no local entry
 * with both the same path and the same hash. A local file whose hashing fails is printed and left
 * out, so a server entry for it is kept.
 */
package com.evvirix.t4c.launcher.service;

import com.evvirix.t4c.launcher.model.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

public class ManifestService {
  private final DownloadService downloadService;

  public ManifestService(DownloadService downloadService) {
    this.downloadService = downloadService;
  }

  public List<FileEntry> getFilesToUpdate(File installDir) {
    List<FileEntry> serverManifest = downloadService.downloadManifest();
    List<FileEntry> localManifest = null;
    try {
      // Every local entry gets version "1.0", but the comparison reads only path and hash.
      localManifest = generateManifest(installDir.getPath(), "1.0");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return compareManifests(serverManifest, localManifest);
  }

  public List<FileEntry> generateManifest(String clientDir, String clientVersion) throws Exception {
    List<FileEntry> manifest = new ArrayList<>();
    if (!Files.exists(Paths.get(clientDir))) {
      return manifest; // A missing install folder holds no files yet
    }

    // The walk goes into subfolders, so nested files are hashed too.
    try (Stream<Path> walk = Files.walk(Paths.get(clientDir))) {
      walk.filter(Files::isRegularFile)
            .forEach(path -> {
              try {
                String hash = calculateMD5Hash(path);
                // Relativizing against the directory URI, escaped as the file URI is, gives
                // forward-slash paths such as "data/map.bin", matching server entries across
                // platforms.
                String relativePath = Paths.get(clientDir).toUri().relativize(path.toUri()).getPath();
                long bytes = Files.size(path);

                manifest.add(new FileEntry(relativePath, hash, clientVersion, bytes));

              } catch (Exception e) {
                e.printStackTrace();
              }
            });
    }

    return manifest;
  }

  private String calculateMD5Hash(Path path) throws Exception {
    try (FileInputStream fis = new FileInputStream(path.toFile())) {
      // The hex is lowercase, and the comparison uses case-sensitive equals, so server hashes must
      // match that form.
      return DigestUtils.md5Hex(fis);
    }
  }

  // Server files that have no local file with the same path and hash
  private List<FileEntry> compareManifests(List<FileEntry> serverManifest, List<FileEntry> localManifest) {
    try {
      // Server "data/map.bin" with hash A against local "data/map.bin" with hash B is kept; if the
      // local hash were also A, it would be dropped.
      return serverManifest.stream()
              .filter(serverFile -> localManifest.stream()
                      .noneMatch(localFile ->
                              localFile.getPath().equals(serverFile.getPath()) &&
                                      localFile.getHash().equals(serverFile.getHash())))
              .collect(Collectors.toList());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any exception in the comparison, such as a null server manifest, ends here as an empty list.
    return Collections.emptyList();
  }
}
