package com.ellelia.xtest.cpp.flowanalyzer.language.filesystem;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A source or header file holding declarations. A file outside the analyzed scope is binary: the
 * functions it defines are library functions, not analyzed code.
 */
public class CppModelFile implements IModelUnit, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sPath;
  private final boolean _bBinary;
  /**
   * Types are held as identifiers and resolved on each call to getTypes. The list keeps the order
   * in which types were added.
   */
  private final List<IModelId<IModelType>> _types = new ArrayList<IModelId<IModelType>>();

  public CppModelFile( String sPath, boolean bBinary ) {
    _sPath = sPath;
    _bBinary = bBinary;
  }

  public File getFile() {
    return new File( _sPath );
  }

  @Override
  public String getName() {
    return new File( _sPath ).getName();
  }

  @Override
  public String getIdentifier() {
    return _sPath;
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
  public synchronized IModelType[] getTypes() {
    // Synchronized with addType, so the copy never sees a list being changed.
    IModelType[] aTypes = new IModelType[_types.size()];
    for( int i = 0; i < aTypes.length; i++ ) {
      aTypes[i] = _types.get( i ).getModel();
    }
    return aTypes;
  }

  @Override
  public IModelType getType( String sTypeQualifiedName ) {
    for( IModelType type : getTypes() ) {
      // Identifiers that resolve to null are skipped. sTypeQualifiedName must not be null.
      if( type != null && sTypeQualifiedName.equals( type.getTypeQualifiedName() ) ) {
        return type;
      }
    }
    return null;
  }

  synchronized void addType( IModelType type ) {
    IModelId<IModelType> id = ModelIdFactory.getModelIdentifier( type );
    // Adding the same type again is ignored. The check scans the list linearly.
    if( !_types.contains( id ) ) {
      _types.add( id );
    }
  }

  @Override
  public boolean isBinary() {
    return _bBinary;
  }

  @Override
  public String getUniqueKey() {
    return "file:" + _sPath; //$NON-NLS-1$
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "path", _sPath ); //$NON-NLS-1$
    processor.processBoolean( "binary", _bBinary ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // Identity is the path alone. Two files with the same path are equal even if their binary
    // flags differ.
    return obj instanceof CppModelFile && _sPath.equals( ((CppModelFile)obj)._sPath );
  }

  @Override
  public int hashCode() {
    return _sPath.hashCode();
  }

  @Override
  public String toString() {
    return _sPath;
  }
}
