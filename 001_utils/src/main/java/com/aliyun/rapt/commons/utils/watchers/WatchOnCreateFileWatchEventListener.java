/*
 * Listener that extends a FileWatcher to newly created directories by registering each one with
 * high sensitivity when its create event arrives; delete and modify events are ignored.
 */
package com.aliyun.rapt.commons.utils.watchers;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

/**
 * This FileWatchEventListener watches subdirectories when a directory was created.
 */
public class WatchOnCreateFileWatchEventListener implements FileWatchEventListener {

  private FileWatcher fileWatcher;

  public WatchOnCreateFileWatchEventListener(FileWatcher fileWatcher) {
    this.fileWatcher = fileWatcher;
  }

  @Override
  public void onDeleteEvent(WatchKey watchKey, WatchEvent watchEvent) {
    ;
  }

  @Override
  public void onModifyEvent(WatchKey watchKey, WatchEvent watchEvent) {
    ;
  }

  @Override
  public void onCreateEvent(WatchKey watchKey, WatchEvent watchEvent) {
    Path dir = (Path) watchKey.watchable();
    WatchEvent<Path> pathEvent = cast(watchEvent);
    // The event context is the entry name relative to the watched directory, so it must be
    // resolved against that directory before the file system check; plain files are skipped.
    Path resolvedPath = dir.resolve(pathEvent.context());
    if (!resolvedPath.toFile().isDirectory()) {
      return;
    }

    try {
      fileWatcher.register(resolvedPath, SensitivityWatchEventModifier.HIGH);
    } catch (IOException e) {
      e.printStackTrace();
    }


  }

  private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
    return (WatchEvent<T>) event;
  }
}
