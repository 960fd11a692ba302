/*
 * Holds one news message from the launcher API, with its creation time formatted for display in
 * the window's news box.
 */
package com.evvirix.t4c.launcher.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A news message from the launcher API, shown in the window's news box.
 */
public class Message {
  /**
   * Minute precision only: seconds and smaller units of createdAt never show in the window.
   */
  private static final DateTimeFormatter CREATED_AT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  private final String author;
  private final String message;
  private final LocalDateTime createdAt;

  @JsonCreator
  public Message(@JsonProperty("author") String author, @JsonProperty("message") String message,
                 @JsonProperty("createdAt") LocalDateTime createdAt) {
    this.author = author;
    this.message = message;
    this.createdAt = createdAt;
  }

  public String getAuthor() {
    return author;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Throws NullPointerException when createdAt is null, for example when the JSON had no createdAt
   * field.
   */
  public String getFormattedCreatedAt() {
    return createdAt.format(CREATED_AT_FORMAT);
  }
}
