package com.evvirix.t4c.launcher.service;

import com.evvirix.t4c.launcher.model.FileEntry;
import com.evvirix.t4c.launcher.task.DownloadTask;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;

public class DownloadService {
  private final String apiUrl;
  private final String websiteUrl;
  /**
   * One client serves every request of this service.
   */
  private final HttpClient client = HttpClient.newHttpClient();

  public DownloadService(String apiUrl, String websiteUrl) {
    this.apiUrl = apiUrl;
    this.websiteUrl = websiteUrl;
  }

  /**
   * The server's list of client files. When the server cannot be reached or its reply does not
   * parse, the list is empty, so the window still opens.
   */
  public List<FileEntry> downloadManifest() {
    try {
      HttpRequest request = HttpRequest.newBuilder()
              .uri(URI.create(apiUrl + "api/launcher/manifest"))
              .build();
      // The status is not checked. An error page fails to parse, and the method then returns the
      // empty list.
      String body = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
      return new ObjectMapper().readValue(body, new TypeReference<List<FileEntry>>() {
      });
    } catch (Exception e) {
      e.printStackTrace();
      return Collections.emptyList();
    }
  }

  /**
   * Streams the entry's file from the download server into installDir, creating its folders and
   * overwriting a file already there. Progress is reported to the task as totalBytesRead plus the
   * bytes of this file read so far, out of totalBytes. A file that cannot be opened for writing
   * throws FileNotFoundException.
   */
  public void downloadAndReplaceFile(FileEntry entry, File installDir, DownloadTask task, long totalBytesRead,
                                     long totalBytes) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(websiteUrl + "client/" + entry.getPath()))
            .build();
    HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
    try (InputStream in = response.body()) {
      // The check sits inside the try, so the response stream is closed on a failed status too.
      if (response.statusCode() != 200) {
        throw new IOException("Download of " + entry.getPath() + " failed: HTTP " + response.statusCode());
      }
      File target = new File(installDir, entry.getPath());
      // Its result is ignored. If a plain file stands where a folder must go, the FileOutputStream
      // below throws instead.
      target.getParentFile().mkdirs();
      // Opening truncates an existing file, so a longer older file leaves no tail behind.
      try (FileOutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        long fileBytesRead = 0;
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
          fileBytesRead += bytesRead;
          // Progress is reported once per chunk of up to 8192 bytes, e.g. 300 bytes before this
          // file plus 9 read so far, out of 1000, gives 0.309.
          task.updateDownloadProgress(totalBytesRead + fileBytesRead, totalBytes);
        }
      }
    }
  }
}
