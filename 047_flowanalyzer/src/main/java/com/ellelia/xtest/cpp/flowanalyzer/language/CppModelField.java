package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IStructuralElement;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;

import java.io.Serializable;

/**
 * A data member of a class, structure or union. A bit field (flag {@link
 * com.ellelia.xtest.language.api.UFlags#BIT_FIELD}) occupies bit size bits starting at the offset
 * (bytes) plus the offset bit remainder (bits).
 */
public class CppModelField implements IModelField, IStructuralElement, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sName;
  private final IModelId<IModelType> _declaringType;
  private final IModelId<IModelGeneralType> _type;
  private final long _offset;
  private final int _bitSize;
  private final int _offsetBitRemainder;
  private final long _flags;

  public CppModelField( String sName, IModelType declaringType, IModelGeneralType type, long offset, int bitSize,
                        int offsetBitRemainder, long flags ) {
    // A null name is stored as "". The identifier and the key then never contain the text "null".
    _sName = sName == null ? "" : sName; //$NON-NLS-1$
    _declaringType = UCppModelIds.id( declaringType );
    _type = UCppModelIds.id( type );
    _offset = offset;
    _bitSize = bitSize;
    _offsetBitRemainder = offsetBitRemainder;
    _flags = flags;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public String getIdentifier() {
    IModelType declaringType = getDeclaringType();
    // Without a declaring type, the identifier is the bare name.
    return declaringType == null ? _sName : declaringType.getFullyQualifiedName() + "::" + _sName; //$NON-NLS-1$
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
  public IModelType getDeclaringType() {
    return UCppModelIds.model( _declaringType );
  }

  @Override
  public IModelElement getParent() {
    return getDeclaringType();
  }

  @Override
  public boolean isBinary() {
    IModelType declaringType = getDeclaringType();
    // A field with no declaring type counts as binary.
    return declaringType == null || declaringType.isBinary();
  }

  @Override
  public long getFlags() {
    return _flags;
  }

  @Override
  public IModelGeneralType getGeneralType() {
    return UCppModelIds.model( _type );
  }

  @Override
  public long getOffset() {
    return _offset;
  }

  public int getBitSize() {
    return _bitSize;
  }

  public int getOffsetBitRemainder() {
    return _offsetBitRemainder;
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public String getUniqueKey() {
    return "field:" + ( _declaringType == null ? "" : _declaringType.getId() ) + "::" + _sName + '@' + _offset //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
           + ( _bitSize > 0 ? "." + _offsetBitRemainder : "" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", _sName ); //$NON-NLS-1$
    processor.processModel( "declaringType", getDeclaringType() ); //$NON-NLS-1$
    processor.processModel( "type", getGeneralType() ); //$NON-NLS-1$
    processor.processLong( "offset", _offset ); //$NON-NLS-1$
    processor.processInt( "bitSize", _bitSize ); //$NON-NLS-1$
    processor.processInt( "offsetBitRemainder", _offsetBitRemainder ); //$NON-NLS-1$
    processor.processLong( "flags", _flags ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality and hashCode use only the key. Two fields with the same declaring type, name,
    // offset and remainder are equal even when their types or flags differ.
    return obj instanceof CppModelField && getUniqueKey().equals( ((CppModelField)obj).getUniqueKey() );
  }

  @Override
  public int hashCode() {
    return getUniqueKey().hashCode();
  }

  @Override
  public String toString() {
    return getIdentifier();
  }
}
