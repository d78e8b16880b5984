/*
 * Wraps a FileWatchEventListener so that delete, modify and create events reach it only when the
 * directory behind the event's WatchKey satisfies a PathMatcher. The factory
 * pathEqualsFileWatchEventListener builds a matcher that accepts exactly one path.
 */
package com.aliyun.rapt.commons.utils.watchers;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

/**
 * trigger the original FileWatchEventListener only when the matcher is true.
 */
public class MatchablePathFileWatchEventListenerWrapper implements FileWatchEventListener {

  private final PathMatcher pathMatcher;

  private final FileWatchEventListener delegate;

  public MatchablePathFileWatchEventListenerWrapper(PathMatcher pathMatcher, FileWatchEventListener delegate) {
    this.pathMatcher = pathMatcher;
    this.delegate = delegate;
  }

  @Override
  public void onDeleteEvent(WatchKey watchKey, WatchEvent watchEvent) {
    if (matches(watchKey)) {
      delegate.onDeleteEvent(watchKey, watchEvent);
    }
  }

  @Override
  public void onModifyEvent(WatchKey watchKey, WatchEvent watchEvent) {
    if (matches(watchKey)) {
      delegate.onModifyEvent(watchKey, watchEvent);
    }
  }

  @Override
  public void onCreateEvent(WatchKey watchKey, WatchEvent watchEvent) {
    if (matches(watchKey)) {
      delegate.onCreateEvent(watchKey, watchEvent);
    }
  }

  /**
   * Tests the watched directory, not the changed entry; a watchable that is not a Path never
   * matches, so its events are dropped.
   */
  private boolean matches(WatchKey watchKey) {
    return Path.class.isInstance(watchKey.watchable())
      && pathMatcher.matches((Path)watchKey.watchable());
  }

  public static MatchablePathFileWatchEventListenerWrapper pathEqualsFileWatchEventListener(
    final Path path, FileWatchEventListener delegate) {
    return new MatchablePathFileWatchEventListenerWrapper(new PathMatcher() {
      @Override
      public boolean matches(Path thePath) {
        // Path.equals compares the path form without resolving it, so a relative path does not
        // match its absolute form.
        return thePath.equals(path);
      }
    }, delegate);
  }
}
