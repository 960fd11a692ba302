/*
 * Holds the game server status the launcher API reports, read from JSON through the annotated
 * constructor.
 */
package com.evvirix.t4c.launcher.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The game server's status as the launcher API reports it.
 */
public class ServerStatusDto {
  /**
   * The player count arrives even when online is false; the window test expects "Offline" in that
   * case, not the count.
   */
  private final boolean online;
  private final int playersOnline;

  @JsonCreator
  public ServerStatusDto(@JsonProperty("online") boolean online, @JsonProperty("playersOnline") int playersOnline) {
    this.online = online;
    this.playersOnline = playersOnline;
  }

  public boolean isOnline() {
    return online;
  }

  public int getPlayersOnline() {
    return playersOnline;
  }
}
