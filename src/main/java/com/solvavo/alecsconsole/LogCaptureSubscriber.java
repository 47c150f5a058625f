package com.solvavo.alecsconsole;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Collection subscriber whose add path captures log records into the bounded live-log store.
 *
 * <p>Added records are not kept in the list itself; they are appended to the store and add always
 * returns true. The list only holds a single placeholder record added at construction.</p>
 */
public final class LogCaptureSubscriber extends CopyOnWriteArrayList<LogRecord> {

  private final LiveLogStore store;

  public LogCaptureSubscriber(LiveLogStore store) {
    this.store = store;
    // Uses super.add because this class's add sends records to the store instead of keeping them.
    super.add(new LogRecord(Level.OFF, "Mod Console subscriber identity"));
  }

  @Override
  public boolean add(LogRecord record) {
    // A null record throws here, since fromRecord requires one.
    store.append(record);
    return true;
  }
}
