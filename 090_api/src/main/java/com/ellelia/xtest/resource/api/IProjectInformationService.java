package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Service returning project information basing on implementation-specific data.
 */
public interface IProjectInformationService extends IParasoftService {

  /**
   * Dependency resolution strategy
   */
  public enum DependencyResolutionStrategy{
    /**
     * Selects how classpath dependencies are resolved in the three-argument getProjectData.
     * DEFAULT and INCLUDE_ENCAPSULATED are the only values.
     */
    DEFAULT, INCLUDE_ENCAPSULATED;
  }

  /**
   * Collects and returns project data.
   *
   * @param project
   *          Project to query
   * @param context
   *          Context for data collection
   * @return Instance of {@code ProjectData}
   * @throws ResourceException
   *           <code>IProject</code> is invalid or does not exist.
   */
  public ProjectData getProjectData( IProject project, IParasoftServiceContext context ) throws ResourceException;
  
  /**
   * Collects and returns project data.
   *
   * @param project
   *          Project to query
   * @param context
   *          Context for data collection
   * @param dependencyResolutionStrategy
   *          Strategy for resolving classpath dependencies.
   * @return Instance of {@code ProjectData}
   * @throws ResourceException
   *           <code>IProject</code> is invalid or does not exist.
   */
  public ProjectData getProjectData( IProject project, IParasoftServiceContext context, DependencyResolutionStrategy dependencyResolutionStrategy ) throws ResourceException;

  /**
   * Project metadata which is used as input data for scanning modules.
   */
  public static class ProjectData{

    /**
     * Every field is a LinkedHashSet. Duplicate entries from the input collections are kept once,
     * and the order of first occurrence is preserved.
     */
    private final Set<IResourceContainer> _lhsSourceFolders;
    private final Set<IResourceContainer> _lhsResourceFolders;
    private final Set<IResourceContainer> _lhsTestSourceFolders;
    private final Set<IResourceContainer> _lhsTestResourceFolders;
    private final Set<IResourceContainer> _lhsBinarypaths;
    private final Set<IResourceContainer> _lhsTestBinarypaths;
    private final Set<File> _lhsClasspaths;
    private final Set<File> _lhsBootpaths;
    private final String _sProjectLanguageVersion;

    /**
     * Creates ProjectData with source paths and resource paths.
     *
     * @param sourcepaths
     *          List of source paths for the project
     * @param resourcepaths
     *          List of resource paths for the project
     * @param projectLanguageVersion
     *          The project programming language version
     */
    public ProjectData( Collection<? extends IResourceContainer> sourcepaths, Collection<? extends IResourceContainer> resourcepaths,
      Collection<? extends IResourceContainer> testSourcepaths,Collection<? extends IResourceContainer> testResourcepaths, String projectLanguageVersion )
    {
      // Binary, test binary, classpath and bootpath sets start empty rather than null, so their
      // getters never return null.
      this(sourcepaths, resourcepaths, testSourcepaths, testResourcepaths, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), projectLanguageVersion);
    }

    /**
     * Creates ProjectData with source paths, resource paths, binary paths, classpaths and bootpaths.
     *
     * @param sourcepaths
     *          List of source paths for the project
     * @param resourcepaths
     *          List of resource paths for the project
     * @param classpaths
     *          List of class paths for the project
     * @param bootpaths
     *          List of bootstrap paths for the project
     * @param projectLanguageVersion
     *          The project programming language version
     */
    public ProjectData( Collection<? extends IResourceContainer> sourcepaths, Collection<? extends IResourceContainer> resourcepaths,
    Collection<? extends IResourceContainer> testSourcepaths,Collection<? extends IResourceContainer> testResourcepaths,
    Collection<? extends IResourceContainer> binarypaths, Collection<File> classpaths, Collection<File> bootpaths,  String projectLanguageVersion )
    {
      // Test binary paths start empty here.
      this(sourcepaths, resourcepaths, testSourcepaths, testResourcepaths, binarypaths,  Collections.emptyList(), classpaths, bootpaths, projectLanguageVersion);
    }
    
    /**
      * Creates ProjectData with source paths, resource paths, binary paths, test binary paths, classpaths and bootpaths.
      *
      * @param sourcepaths
      *          List of source paths for the project
      * @param resourcepaths
      *          List of resource paths for the project
      * @param classpaths
      *          List of class paths for the project
      * @param bootpaths
      *          List of bootstrap paths for the project
      * @param projectLanguageVersion
      *          The project programming language version
      */
     public ProjectData( Collection<? extends IResourceContainer> sourcepaths, Collection<? extends IResourceContainer> resourcepaths,
     Collection<? extends IResourceContainer> testSourcepaths,Collection<? extends IResourceContainer> testResourcepaths,
     Collection<? extends IResourceContainer> binarypaths, Collection<? extends IResourceContainer> testBinarypaths,
     Collection<File> classpaths, Collection<File> bootpaths,  String projectLanguageVersion )
     {
       // The inputs are copied into new sets, so later changes to the caller's collections do not
       // show here. A null collection argument fails with NullPointerException in addAll.
       _lhsSourceFolders = new LinkedHashSet<>();
       _lhsResourceFolders = new LinkedHashSet<>();
       _lhsTestSourceFolders = new LinkedHashSet<>();
       _lhsTestResourceFolders = new LinkedHashSet<>();
       _lhsBinarypaths = new LinkedHashSet<>();
       _lhsTestBinarypaths = new LinkedHashSet<>();
       _lhsClasspaths = new LinkedHashSet<File>();
       _lhsBootpaths = new LinkedHashSet<File>();
       _lhsSourceFolders.addAll( sourcepaths );
       _lhsResourceFolders.addAll( resourcepaths );
       _lhsTestSourceFolders.addAll(testSourcepaths);
       _lhsTestResourceFolders.addAll(testResourcepaths);
       _lhsBinarypaths.addAll(binarypaths);
       _lhsTestBinarypaths.addAll(testBinarypaths);
       _lhsClasspaths.addAll( classpaths );
       _lhsBootpaths.addAll( bootpaths );
       // Stored as given and may be null. Nothing checks its format.
       _sProjectLanguageVersion = projectLanguageVersion;
     }

    /**
     * The getters return the internal sets, not copies. Removing from or clearing a returned set
     * changes this ProjectData.
     */
    public Set<? extends IResourceContainer> getSourceFolders()
    {
      return _lhsSourceFolders; 
    }
    
    public Set<? extends IResourceContainer> getResourceFolders()
    {
      return _lhsResourceFolders; 
    }
    
    public Set<? extends IResourceContainer> getTestSourceFolders()
    {
      return _lhsTestSourceFolders; 
    }
    
    public Set<File> getClasspaths()
    {
      return _lhsClasspaths;
    }

     /**
      * Returns the same set that was filled from the bootpaths constructor argument.
      */
     public Set<File> getBoothpaths()
     {
       return _lhsBootpaths;
     }

    public Set<? extends IResourceContainer> getBinarypaths() {
      return _lhsBinarypaths;
    }
    
    public Set<? extends IResourceContainer> getTestBinarypaths() {
      return _lhsTestBinarypaths;
    }

    public Set<? extends IResourceContainer> getTestResourceFolders() {
      return _lhsTestResourceFolders;
    }

    /**
     * The project programming language version.
     */
    public String getProjectLanguageVersion(){
      return _sProjectLanguageVersion;
    }
  }
}
