package com.renrelix.TY_awty_4022L;

// Tracks the update download's progress
public class TimeTracker {

  TimeTracker(VersionCheckCallback versionCheckCallback) {
  }

  // Update progress with the bytes just read
  public void addProgress(long bytes, long total) {
    // Adds bytes to the running total, replaces the maximum, and sets versionTooLow on every
    // call.
    GameLoop.progress += bytes;
    GameLoop.maxProgress = total;
    GameLoop.versionTooLow = true;
  }

}
