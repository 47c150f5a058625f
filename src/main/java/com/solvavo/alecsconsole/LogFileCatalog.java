/*
 * Lists searchable .log files from the server's logs directory and from up to two client log
 * directories, and resolves a chosen option id back to a verified real path. refresh rebuilds the
 * id-to-option map. Server files must end in _server.log; the newest is labelled current and the
 * rest previous. Each root contributes at most its 250 newest files. resolve only knows ids from
 * the last refresh and re-checks that the file is still a regular file inside its root, dropping
 * the id otherwise. Both methods are synchronized because they share the options map.
 */
package com.solvavo.alecsconsole;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.stream.Stream;

public final class LogFileCatalog {
  public enum Source { CURRENT_SERVER, PREVIOUS_SERVER, CLIENT }

  /**
   * allowedRoot is the directory a search may not leave; the four-argument form defaults it to the
   * file's own directory.
   */
  public record Option(String id, Source source, String displayName, Path path, Path allowedRoot) {
    public Option(String id, Source source, String displayName, Path path) {
      this(id, source, displayName, path, defaultAllowedRoot(path));
    }

    private static Path defaultAllowedRoot(Path path) {
      return path == null ? null : path.toAbsolutePath().normalize().getParent();
    }
  }

  private static final String APPDATA = "APPDATA";
  private static final int MAX_FILES_PER_ROOT = 250;

  private final Path serverRoot;
  private final List<Root> clientRoots;
  /**
   * Insertion order makes refresh return server options newest first, then client options root by
   * root.
   */
  private final Map<String, Option> options = new LinkedHashMap<>();

  public LogFileCatalog() {
    this(null);
  }

  public LogFileCatalog(String configuredClientDirectory) {
    // The server root is a logs directory relative to the working directory.
    this(Path.of("logs").toAbsolutePath().normalize(), configuredClientDirectory, appDataRoot());
  }

  LogFileCatalog(Path serverRoot, String configuredClientDirectory) {
    this(serverRoot, configuredClientDirectory, appDataRoot());
  }

  LogFileCatalog(Path serverRoot, String configuredClientDirectory, Path appDataRoot) {
    this.serverRoot = Objects.requireNonNull(serverRoot, "serverRoot").toAbsolutePath().normalize();
    clientRoots = clientRoots(configuredClientDirectory, appDataRoot);
  }

  public synchronized List<Option> refresh() {
    // Options from the previous refresh are forgotten first, so resolve can't return a file that
    // is no longer listed.
    options.clear();
    List<Candidate> serverFiles = enumerate(serverRoot, true);
    boolean currentAssigned = false;
    // enumerate returns newest first, so only the first candidate is CURRENT_SERVER.
    for (Candidate candidate : serverFiles) {
      Source source = currentAssigned ? Source.PREVIOUS_SERVER : Source.CURRENT_SERVER;
      currentAssigned = true;
      addOption(candidate, source, "server", serverRoot);
    }
    for (Root root : clientRoots) {
      for (Candidate candidate : enumerate(root.path, false)) {
        addOption(candidate, Source.CLIENT, root.id, root.path);
      }
    }
    return List.copyOf(options.values());
  }

  public synchronized Optional<Option> resolve(String id) {
    if (id == null) return Optional.empty();
    Option option = options.get(id);
    if (option == null) return Optional.empty();
    Path root = option.allowedRoot();
    // With no allowedRoot on the option, the root is recovered from its source or id prefix.
    if (root == null) root = rootFor(option);
    if (root == null) {
      options.remove(id);
      return Optional.empty();
    }
    // The file may have changed since refresh, so it is resolved again; a file that is now
    // missing, not regular or outside the root removes the id.
    Path candidate = safeRealFile(option.path(), root);
    if (candidate == null) {
      options.remove(id);
      return Optional.empty();
    }
    // The stored option is replaced with one holding the real path.
    Option verified = new Option(option.id(), option.source(), option.displayName(), candidate, root);
    options.put(id, verified);
    return Optional.of(verified);
  }

  private void addOption(Candidate candidate, Source source, String rootId, Path allowedRoot) {
    // Backslashes become slashes, so ids use forward slashes whatever the platform. Example: file
    // a.log in root user-data gives id CLIENT:user-data:a.log. A server file that drops from
    // current to previous gets a new id.
    String relativeName = candidate.relative.toString().replace('\\', '/');
    String id = source.name() + ":" + rootId + ":" + relativeName;
    String displayName = sourceLabel(source) + " · " + relativeName;
    options.put(id, new Option(id, source, displayName, candidate.path, allowedRoot));
  }

  private Path rootFor(Option option) {
    if (option.source() == Source.CURRENT_SERVER || option.source() == Source.PREVIOUS_SERVER) {
      return serverRoot;
    }
    for (Root root : clientRoots) {
      if (option.id().startsWith(Source.CLIENT.name() + ":" + root.id + ":")) return root.path;
    }
    return null;
  }

  private static String sourceLabel(Source source) {
    return switch (source) {
      case CURRENT_SERVER -> "Current server";
      case PREVIOUS_SERVER -> "Previous server";
      case CLIENT -> "Client";
    };
  }

  /**
   * Lists only direct children of the real root, skipping links and non-regular entries. The
   * newest MAX_FILES_PER_ROOT files are kept in a heap whose head is the oldest kept file, so
   * memory stays bounded however many files exist. A missing root or a listing error yields an
   * empty list.
   */
  private static List<Candidate> enumerate(Path root, boolean serverOnly) {
    final Path rootReal;
    try {
      rootReal = root.toRealPath();
    } catch (IOException ignored) {
      return List.of();
    }
    PriorityQueue<Candidate> newest =
        new PriorityQueue<>(MAX_FILES_PER_ROOT, Candidate.OLDEST_FIRST);
    try (Stream<Path> stream = Files.list(rootReal)) {
      stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
          .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".log"))
          .filter(path -> !serverOnly || isServerLog(path))
          .map(path -> candidate(path, rootReal))
          .filter(Objects::nonNull)
          .forEach(candidate -> {
            if (newest.size() < MAX_FILES_PER_ROOT) {
              newest.add(candidate);
            } else if (Candidate.NEWEST_FIRST.compare(candidate, newest.peek()) < 0) {
              newest.poll();
              newest.add(candidate);
            }
          });
    } catch (IOException ignored) {
      return List.of();
    }
    ArrayList<Candidate> result = new ArrayList<>(newest);
    // Heap iteration order isn't sorted, so the result is sorted explicitly.
    result.sort(Candidate.NEWEST_FIRST);
    return result;
  }

  private static boolean isServerLog(Path path) {
    return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("_server.log");
  }

  private static Candidate candidate(Path path, Path root) {
    Path verified = safeRealFile(path, root);
    if (verified == null) return null;
    try {
      return new Candidate(verified, root.relativize(verified),
          Files.getLastModifiedTime(verified).toMillis());
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * Both sides are resolved through links before comparing, so a path whose real file lies
   * elsewhere gives null, as does any I/O error.
   */
  private static Path safeRealFile(Path path, Path root) {
    try {
      Path rootReal = root.toRealPath();
      Path candidateReal = path.toRealPath();
      return Files.isRegularFile(candidateReal, LinkOption.NOFOLLOW_LINKS)
          && candidateReal.startsWith(rootReal) ? candidateReal : null;
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * No user-data root is added when APPDATA is unset, blank or not a valid path.
   */
  private static Path appDataRoot() {
    String appData = System.getenv(APPDATA);
    if (appData == null || appData.isBlank()) return null;
    try {
      return Path.of(appData);
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  private static List<Root> clientRoots(String configuredClientDirectory, Path appDataRoot) {
    ArrayList<Root> roots = new ArrayList<>();
    if (appDataRoot != null) {
      roots.add(new Root("user-data", appDataRoot.resolve("Hytale/UserData/Logs").normalize()));
    }
    if (configuredClientDirectory != null && !configuredClientDirectory.isBlank()) {
      try {
        // An invalid configured directory is ignored instead of failing construction.
        roots.add(new Root("configured", Path.of(configuredClientDirectory).toAbsolutePath().normalize()));
      } catch (RuntimeException ignored) {
      }
    }
    return List.copyOf(roots);
  }

  private record Root(String id, Path path) {
  }

  private record Candidate(Path path, Path relative, long lastModified) {
    /**
     * Newer modification time comes first, and ties are ordered by file name so the order is
     * stable.
     */
    private static final Comparator<Candidate> NEWEST_FIRST =
        Comparator.comparingLong(Candidate::lastModified).reversed()
            .thenComparing(candidate -> candidate.path.getFileName().toString());
    /**
     * The exact reverse, which makes the heap head the entry NEWEST_FIRST would place last.
     */
    private static final Comparator<Candidate> OLDEST_FIRST = NEWEST_FIRST.reversed();
  }
}
