/*
 * Keeps a process-wide registry, held in the single enum constant, of file watchers keyed by their
 * root path, along with the listeners each watcher was created with. Both create methods reject a
 * root that already has a watcher, then build a FileWatcher and hand it to addFileWatcher. That
 * method registers the listeners on the watcher and records the watcher and its listener list
 * under the same root in two concurrent maps. The remaining methods only read those maps, and none
 * of them starts or stops a watcher.
 */
package com.aliyun.rapt.commons.utils.watchers;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum  FileWatcherManager {
  INSTANCE;

  /**
   * 用于管理文件监控器及其关联的FileWatchEventListener
   */

  private Map<Path,List<FileWatchEventListener>> fileWatchEventListenerMap = new ConcurrentHashMap<Path,List<FileWatchEventListener>>();

  private Map<Path,FileWatcher> fileWatcherMap = new ConcurrentHashMap<Path,FileWatcher>();

  /**
   * Throws FileWatchExistsException before building anything if the root is already registered;
   * Path keys are compared by equals.
   */
  public FileWatcher createFileWatcher(Path root, FileWatchEventListener... fileWatchEventListeners) throws IOException, FileWatchExistsException {
    if( fileWatcherMap.containsKey(root)){
      throw new FileWatchExistsException(root);
    }
    FileWatcher fileWatcher = new FileWatcher( root );
    return addFileWatcher(fileWatcher,root,fileWatchEventListeners);
  }

  /**
   * @param root
   * @param isRecursive  true == registry sub dirs
   * @param fileWatchEventListeners
   * @throws IOException
   * @throws FileWatchExistsException
   */
  public FileWatcher createFileWatcher(Path root, boolean isRecursive,FileWatchEventListener... fileWatchEventListeners) throws IOException, FileWatchExistsException
  {
    if( fileWatcherMap.containsKey(root)){
      throw new FileWatchExistsException(root);
    }

    FileWatcher fileWatcher = new FileWatcher(root,isRecursive);
    return addFileWatcher(fileWatcher,root,fileWatchEventListeners);
  }

  /**
   * Arrays.asList returns a fixed-size list backed by the varargs array, so the stored list cannot
   * grow or shrink; passing no listeners stores an empty list.
   */
  private FileWatcher addFileWatcher(FileWatcher fileWatcher, Path root,FileWatchEventListener... fileWatchEventListeners){
    List<FileWatchEventListener> fileWatchEventListenerList = Arrays.asList(fileWatchEventListeners);

    fileWatcher.registerListeners(fileWatchEventListenerList);

    fileWatchEventListenerMap.put(root,fileWatchEventListenerList);
    fileWatcherMap.put(root,fileWatcher);

    return fileWatcher;
  }

  public FileWatcher getFileWatcher(Path path){
    if( fileWatcherMap.containsKey(path)){
      return fileWatcherMap.get(path);
    }
    return null;
  }

  /**
   * Returns the live key view of the listener map, so it also shows roots registered later.
   */
  public Set<Path> getWatchingPaths(){
    return fileWatchEventListenerMap.keySet();
  }

  public Collection<FileWatcher> getFileWatchers(){
    return fileWatcherMap.values();
  }

  /**
   * Builds a new list from a scan of the watchers whose isStarted is true at that moment.
   */
  public List<FileWatcher> listRunningFileWatchers(){
    List<FileWatcher> runningWatchers = new ArrayList<FileWatcher>();

    for(FileWatcher fileWatcher:getFileWatchers()){
      //判断是否还在运行
      if(fileWatcher.isStarted()){
        runningWatchers.add(fileWatcher);
      }
    }

    return runningWatchers;
  }

  public boolean isWatcherAlive(FileWatcher fileWatcher){
    return fileWatcher.isStarted();
  }

}
