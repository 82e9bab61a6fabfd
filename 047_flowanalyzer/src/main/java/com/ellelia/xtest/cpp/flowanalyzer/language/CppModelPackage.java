package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

import java.io.Serializable;

/**
 * A C++ namespace, named by its qualified name ("std", "a::b").
 */
public class CppModelPackage implements IModelPackage, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sName;

  public CppModelPackage( String sQualifiedName ) {
    _sName = sQualifiedName;
  }

  @Override
  public String getName() {
    // The name is the full qualified name: "a::b", not "b".
    return _sName;
  }

  @Override
  public String getIdentifier() {
    return _sName;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }

  @Override
  public IModelProject getProject() {
    return CppModelProject.get();
  }

  @Override
  public String getUniqueKey() {
    // The "ns:" prefix keeps namespace keys apart from other element keys. For example "a::b"
    // becomes "ns:a::b".
    return "ns:" + _sName; //$NON-NLS-1$
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", _sName ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // Two namespaces are equal exactly when their qualified names match.
    return obj instanceof CppModelPackage && _sName.equals( ((CppModelPackage)obj)._sName );
  }

  @Override
  public int hashCode() {
    return _sName.hashCode();
  }

  @Override
  public String toString() {
    return _sName;
  }
}
