package com.evvirix.t4c.launcher.task;

import javafx.concurrent.Task;

/**
 * The background task of an install, update or repair. DownloadService, outside the task,
 * reports each file's download progress through it.
 */
public abstract class DownloadTask extends Task<Void> {

  /**
   * Public because Task.updateProgress is protected and DownloadService calls from outside the
   * task.
   */
  public void updateDownloadProgress(long bytesRead, long totalBytes) {
    updateProgress(bytesRead, totalBytes);
  }
}
