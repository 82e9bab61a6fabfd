package com.ellelia.jtest.context.api;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A file of a tested project.
 */
public interface IFile extends IResource {

  /** Types of the files which include and exclude patterns are applied to. */
  Set<TYPE> SCOPE_FILES = Collections.unmodifiableSet( EnumSet.of( TYPE.JAVA_SOURCE, TYPE.CLASS, TYPE.XML, TYPE.RESOURCE ) );

  /** Types of the files with a qualified name, see {@link IBaseJvmFile}. */
  Set<TYPE> COVERABLE_FILES = Collections.unmodifiableSet( EnumSet.of( TYPE.JAVA_SOURCE, TYPE.CLASS ) );
}
