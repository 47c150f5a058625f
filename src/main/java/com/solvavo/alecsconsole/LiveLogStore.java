/*
 * Keeps the most recent capacity entries from live log records in arrival order and numbers each
 * with a sequence that keeps rising after old entries are evicted. A caller can take
 * snapshotNewest first and then poll snapshotAfter with the last sequence it saw. Every method is
 * synchronized on the store, so appends and snapshots never interleave.
 */
package com.solvavo.alecsconsole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

/**
 * Bounded chronological live-log buffer retained in server memory.
 */
public final class LiveLogStore {

  private final int capacity;
  private final ArrayDeque<LogEntry> entries;
  /**
   * Sequence of the last appended entry, 0 before any append; dropping entries never resets it.
   */
  private long sequence;

  public LiveLogStore(int capacity) {
    if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
    this.capacity = capacity;
    entries = new ArrayDeque<>(capacity);
  }

  public synchronized LogEntry append(LogRecord record) {
    // The counter advances only after fromRecord succeeds, so a null record throws without leaving
    // a gap.
    long nextSequence = sequence + 1L;
    LogEntry entry = LogEntry.fromRecord(nextSequence, record);
    if (entries.size() == capacity) entries.removeFirst();
    entries.addLast(entry);
    sequence = nextSequence;
    return entry;
  }

  /** Oldest-first snapshot of the newest limit entries. */
  public synchronized List<LogEntry> snapshotNewest(int limit) {
    int count = Math.min(Math.max(limit, 0), entries.size());
    if (count == 0) return List.of();
    ArrayList<LogEntry> snapshot = new ArrayList<>(count);
    // Example: with 5 entries and limit 3, the first 2 are skipped and the last 3 are copied.
    int skip = entries.size() - count;
    int index = 0;
    for (LogEntry entry : entries) {
      if (index++ >= skip) snapshot.add(entry);
    }
    return List.copyOf(snapshot);
  }

  /** Oldest-first unseen entries after a sequence. */
  public synchronized List<LogEntry> snapshotAfter(long sequence, int limit) {
    int count = Math.max(limit, 0);
    if (count == 0 || entries.isEmpty()) return List.of();
    ArrayList<LogEntry> snapshot = new ArrayList<>(Math.min(count, entries.size()));
    for (LogEntry entry : entries) {
      // Entries are in sequence order, so this skips what was already seen. A sequence older than
      // every kept entry starts from the oldest one still held.
      if (entry.sequence() <= sequence) continue;
      snapshot.add(entry);
      // Stops at limit, so the caller gets the oldest unseen entries first and polls again for the
      // rest.
      if (snapshot.size() == count) break;
    }
    return List.copyOf(snapshot);
  }

  public synchronized int size() {
    return entries.size();
  }

  public synchronized long latestSequence() {
    return sequence;
  }
}
