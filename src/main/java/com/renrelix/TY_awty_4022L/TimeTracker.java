package com.renrelix.TY_awty_4022L;

// Tracks elapsed time for progress
public class TimeTracker {

  TimeTracker(VersionCheckCallback versionCheckCallback) {
  }

  // Update progress based on elapsed time
  public void advanceClock(long elapsed, long total) {
    // Adds elapsed to the running total, replaces the maximum, and sets versionTooLow on every
    // call.
    GameLoop.progress += elapsed;
    GameLoop.maxProgress = total;
    GameLoop.versionTooLow = true;
  }

}
