package com.ellelia.xtest.scontrol.api;

/**
 * Creates {@link ISourceControl} objects and an optional {@link IRepositoryRecognizer}
 * object for the same source control system.
 */
public interface ISourceControlFactory 
{
  /**
   * Creates a new <code>ISourceControl</code> for the given repository description.
   * @param description Not null.
   */
  public ISourceControl createSourceControl( RepositoryDescription description, IScmPreferences pref );
  
  /**
   * Creates a new <code>IRepositoryRecognizer</code>. May be null.
   */
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences pref );

  /**
   * Creates the helper for the same source control system as the objects this factory creates.
   */
  public ISourceControlHelper createHelper();
  
  /**
   * Creates a description with no properties loaded; RepositoryDescription.create fills it by
   * calling load on the result.
   */
  public RepositoryDescription createEmptyDescription() ;
  
}
