package com.evvirix.t4c.launcher.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One file of the client: its forward-slash path relative to the install folder, its MD5 hex
 * hash, the client version it belongs to and its size in bytes. Read from the server's manifest
 * JSON and built by ManifestService for the local files.
 */
public class FileEntry {
  private final String path;
  private final String hash;
  private final String version;
  private final long bytes;

  /**
   * Jackson builds entries through this constructor, matching JSON fields by name. A field missing
   * from the manifest arrives as null, or as 0 for bytes.
   */
  @JsonCreator
  public FileEntry(@JsonProperty("path") String path, @JsonProperty("hash") String hash,
                   @JsonProperty("version") String version, @JsonProperty("bytes") long bytes) {
    this.path = path;
    this.hash = hash;
    this.version = version;
    this.bytes = bytes;
  }

  public String getPath() {
    return path;
  }

  public String getHash() {
    return hash;
  }

  public long getBytes() {
    return bytes;
  }
}
