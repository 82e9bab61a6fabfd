package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

/**
 * Scans project resources for class path entries and source units. DEBUG_LOG is read once from a
 * JVM system property when the class initializes, so changing the property later has no effect.
 */
public interface IProjectScanner {

  /**
   * Flag that controls logging of project structure as seen by Test Assistant
   */
  public static final boolean DEBUG_LOG = Boolean.getBoolean( "jtest.log.scanning" );

  /**
   * Scans class path entries of the given resource.
   *
   * @param projectResource project with source folders that should be scanned, can
   * be <code>IProject</code> or source/package folder.
   * @param visitor visitor of the class path entries
   */
  void scanClassPaths(IResource projectResource, IClassPathEntryVisitor visitor);

  /**
   * Visitor on class path entries
   */
  public interface IClassPathEntryVisitor {
    /**
     * Visits entry of class path.
         *
     * @param location local file system full path to a class path entry.
         * @return returns <code>true</code> to continue scanning the project.
     */
    boolean visit(String location);
  }

  /**
   * Filters source folders that should be scanned for java model
   */
  public interface IJavaFileScannerFilter {
    /**
     * Whether project resource should be scanned.
     */
    boolean canVisit( IResource res );

    /**
     * Visits unit of java file
         *
     * @param unit "light" model unit that will be scanned with remap path service
         * @return returns <code>true</code> if you do not want EQJ to revisit another filters
     */
    boolean visit( IModelUnit unit );

  }
}
