package com.ellelia.xtest.language.api;

import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

import java.io.Serializable;

/**
 * An artificial field that the source does not declare, such as the accessor of the enclosing
 * instance of a nested type or of a lambda.
 */
public class FakeModelField implements IModelField, Serializable {

  private static final long serialVersionUID = 1L;

  private final IModelType _declaringType;
  private final IModelGeneralType _type;
  private final String _sName;
  private final boolean _bNotNice;

  /**
   * @param bNotNice true when the field name is made up and should be shown as such (not as if the
   *          source declared it)
   */
  public FakeModelField( IModelType declaringType, IModelGeneralType type, String sName, boolean bNotNice ) {
    _declaringType = declaringType;
    _type = type;
    _sName = sName;
    _bNotNice = bNotNice;
  }

  public boolean isNotNice() {
    return _bNotNice;
  }

  @Override
  public IModelType getDeclaringType() {
    return _declaringType;
  }

  @Override
  public IModelGeneralType getGeneralType() {
    return _type;
  }

  @Override
  public boolean isBinary() {
    // A field with no declaring type counts as not binary.
    return _declaringType != null && _declaringType.isBinary();
  }

  @Override
  public long getFlags() {
    // Always both ARTIFICIAL and SYNTHETIC, whatever the name or bNotNice.
    return UFlags.ARTIFICIAL | UFlags.SYNTHETIC;
  }

  @Override
  public long getOffset() {
    // -1 stands for no source position.
    return -1;
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public String getIdentifier() {
    // With no declaring type the identifier starts with the dot, for example ".name".
    return ( _declaringType == null ? "" : _declaringType.getIdentifier() ) + '.' + _sName;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _declaringType == null ? null : _declaringType.getLanguageDialect();
  }

  @Override
  public IModelProject getProject() {
    return _declaringType == null ? null : _declaringType.getProject();
  }

  @Override
  public String getUniqueKey() {
    // The key is the declaring type's key, then "#fake#", then the name; with no declaring type it
    // is just "#fake#" plus the name.
    return ( _declaringType == null ? "" : _declaringType.getUniqueKey() ) + "#fake#" + _sName;
  }

  @Override
  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    // Reports all four fields, including the field type and flag that equals ignores.
    languageElementProcessor.processModel( "DeclaringType", _declaringType );
    languageElementProcessor.processModel( "GeneralType", _type );
    languageElementProcessor.processString( "Name", _sName );
    languageElementProcessor.processBoolean( "NotNice", _bNotNice );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof FakeModelField ) ) {
      return false;
    }
    FakeModelField other = (FakeModelField)obj;
    // Only the name and the declaring type count, so two fakes that differ only in field type or
    // bNotNice are equal.
    return _sName.equals( other._sName )
           && ( _declaringType == null ? other._declaringType == null : _declaringType.equals( other._declaringType ) );
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal fakes hash alike.
    return _sName.hashCode() ^ ( _declaringType == null ? 0 : _declaringType.hashCode() );
  }

  @Override
  public String toString() {
    return _sName;
  }
}
