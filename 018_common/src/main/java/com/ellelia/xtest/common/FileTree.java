/*
 * Builds a tree of directories from file paths added one by one, then reports common root
 * directories with the files beneath them. When the file system is case-insensitive, path segments
 * are keyed by StringIgnoreCase so that paths differing only in case share nodes. Each addFile
 * call extends the tree. getCommonRoots reads the tree: it picks start directories, optionally
 * filtered by an acceptor, then descends from each one while the path is a single-child chain. It
 * maps the reached directory's path to all file paths under it.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.text.StringIgnoreCase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure to compute common root directories for files.
 * <p>
 * For example, if you have:<br>
 * a/b/c/d<br>
 * a/b/k/l<br>
 * a/b/t/m<br>
 * j/x/y/f/g<br>
 * j/x/y/f/h<br>
 * Then a/b and j/x/y/f will be returned.
 */
public class FileTree {
  /**
   * Read once at construction; every key made by this tree uses the same setting, so lookups stay
   * consistent.
   */
  private final boolean _bIgnoreCase;

  /**
   * Top-level directories keyed by each path's first segment; deeper directories hang off these
   * through Dir._subdirs.
   */
  private final Map<StringIgnoreCase, Dir> _roots = new HashMap<>();

  public FileTree() {
    _bIgnoreCase = PathUtil.caseInsensitiveFileSystem();
  }

  public void addFile(String sFilePath) {
    if (sFilePath == null) {
      Logger.getLogger().warn("File path was null");
      return;
    }
    // The first segment names a root, each middle segment a nested directory, and the file name
    // comes from File.getName rather than the last segment.
    String[] asSegments = PathUtil.splitPath(sFilePath);

    StringIgnoreCase name = new StringIgnoreCase(asSegments[0], _bIgnoreCase);
    Dir dir = _roots.get(name);
    if (dir == null) {
      dir = new Dir(name, null);
      _roots.put(name, dir);
    }

    // For "a/b/c/d", root a is found or created, the loop adds b then c beneath it, and d is
    // recorded as a file of c.
    for (int i = 1; i < asSegments.length - 1; i++) {
      name = new StringIgnoreCase(asSegments[i], _bIgnoreCase);
      dir = dir.addDir(name);
    }

    File file = new File(sFilePath);
    name = new StringIgnoreCase(file.getName(), _bIgnoreCase);
    dir.addFile(name);
  }

  public static interface IRootAcceptor {
    boolean accept(String sPath);
  }


  /**
   * Keys are common root paths built by Dir.getPath; values are full paths of every file beneath
   * each root.
   */
  public Map<String, Set<String>> getCommonRoots(IRootAcceptor acceptor) {
    Map<String, Set<String>> result = new HashMap<>();

    List<Dir> startPoints = findStartPoints(_roots.values(), acceptor);
    for (Dir root : startPoints) {
      Set<String> rootFiles = new HashSet<>();
      String sCommonRoot = getCommonRoot(root, rootFiles, acceptor);
      result.put(sCommonRoot, rootFiles);
    }
    return result;
  }

  /**
   * Without an acceptor every root is a start point. Otherwise each branch yields its highest
   * accepted directories, searching deeper only under rejected ones. A branch with no accepted
   * directory contributes nothing.
   */
  private static List<Dir> findStartPoints(Collection<Dir> dirs, IRootAcceptor acceptor) {
    List<Dir> result = new ArrayList<>();
    if (acceptor == null) {
      result.addAll(dirs);
      return result;
    }

    for (Dir dir : dirs) {
      String sDirPath = dir.getPath();
      if (acceptor.accept(sDirPath)) {
        result.add(dir);
        continue;
      }

      Collection<Dir> subdirs = dir.getDirs();
      result.addAll(findStartPoints(subdirs, acceptor));
    }
    return result;
  }

  private static String getCommonRoot(Dir root, Set<String> outFiles, IRootAcceptor acceptor) {
    // The descent stops at the first directory holding files or several subdirectories, or before
    // a child the acceptor rejects. From the class example, a holds only b, while b holds c, k and
    // t, so a/b is returned.
    while (root.getFilesCount() == 0 && root.getDirsCount() == 1) {
      Dir child = UCollection.getFirstElement(root.getDirs());
      if (acceptor != null && !acceptor.accept(child.getPath())) {
        break;
      }
      root = child;
    }

    String sPath = root.getPath();
    // Files are listed with the root's own path as prefix, so the set holds complete paths.
    outFiles.addAll(root.getFiles(sPath, true));
    return sPath;
  }


  private final static class Dir {
    private final StringIgnoreCase _name;
    private final Dir _parent;

    private final Map<StringIgnoreCase, Dir> _subdirs = new HashMap<StringIgnoreCase, Dir>();
    private final Set<StringIgnoreCase> _files = new HashSet<StringIgnoreCase>();

    private Dir(StringIgnoreCase sName, Dir parent) {
      _name = sName;
      _parent = parent;
    }

    private String getName() {
      return _name.getValue();
    }

    private Dir getParent() {
      return _parent;
    }

    private Dir addDir(StringIgnoreCase sName) {
      Dir dir = _subdirs.get(sName);
      if (dir == null) {
        dir = new Dir(sName, this);
        _subdirs.put(sName, dir);
      }
      return dir;
    }

    private void addFile(StringIgnoreCase sName) {
      _files.add(sName);
    }

    private Collection<Dir> getDirs() {
      return _subdirs.values();
    }

    /**
     * Each direct file is joined to the prefix with a separator. When recursive, each subdirectory
     * repeats this with its name appended to the prefix.
     */
    private Set<String> getFiles(String sPrefixPath, boolean bRecursive) {
      Set<String> result = new HashSet<>();
      for (StringIgnoreCase sFileName : _files) {
        result.add(new StringBuilder(sPrefixPath).append(IStringConstants.FILE_SEPARATOR)
                                                 .append(sFileName)
                                                 .toString());
      }

      if (bRecursive) {
        for (Dir dir : _subdirs.values()) {
          result.addAll(dir.getFiles(new StringBuilder(sPrefixPath).append(IStringConstants.FILE_SEPARATOR)
                                                                   .append(dir.getName())
                                                                   .toString(), true));
        }
      }

      return result;
    }

    private int getDirsCount() {
      return _subdirs.size();
    }

    private int getFilesCount() {
      return _files.size();
    }

    /**
     * Rebuilds the path by following parent links up to a root and prepending each name. For a
     * chain a, b the result is "/a/b" on Unix and "a" + separator + "b" elsewhere.
     */
    private String getPath() {
      List<String> segments = new ArrayList<String>();
      segments.add(_name.getValue());

      Dir parent = _parent;
      while (parent != null) {
        segments.add(0, parent.getName());
        parent = parent.getParent();
      }

      StringBuffer sb = new StringBuffer();
      if (USystem.isUnixOS()) {
        // On Unix OS, the IStringConstants.FILE_SEPARATOR needs to be added at the beginning of the path.
        sb.append(IStringConstants.FILE_SEPARATOR);
      }
      for (Iterator<String> it = segments.iterator(); it.hasNext();) {
        String sName = it.next();
        sb.append(sName);
        if (it.hasNext()) {
          sb.append(IStringConstants.FILE_SEPARATOR);
        }
      }
      return sb.toString();
    }

    public int hashCode() {
      return _name.hashCode();
    }

    /**
     * Compares names only, ignoring the parent.
     */
    public boolean equals(Object o) {
      if (!(o instanceof Dir)) {
        return false;
      }
      return _name.equals(((Dir) o)._name);
    }

    public String toString() {
      return _name.getValue();
    }
  }
}
