package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.IModelUnit;

/**
 * A method defined by a model (a model file or a table of methods in the settings). It stands for
 * the library methods its pattern matches; it has no declaring type, project or body of its own.
 */
public class ModelMethod extends MatchedMethodPattern implements IModelMethod {

  public ModelMethod( String sTypePattern, String sNamePattern, int iParametersCount, boolean bDefinitionsInSubclasses,
                      String sGroup ) {
    super( sTypePattern, sNamePattern, iParametersCount, bDefinitionsInSubclasses, sGroup );
  }

  @Override
  public String getIdentifier() {
    // The identifier, signature and display text all come from the pattern's toString.
    return toString();
  }

  @Override
  public String getUniqueKey() {
    // The prefix keeps the key apart from the identifier, which is the same text without it.
    return "model:" + toString(); //$NON-NLS-1$
  }

  @Override
  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    // Only the type, name and parameter count are processed. Definitions in subclasses and the
    // group are left out.
    languageElementProcessor.processString( "Type", getTypeName() ); //$NON-NLS-1$
    languageElementProcessor.processString( "Name", getName() ); //$NON-NLS-1$
    languageElementProcessor.processInt( "ParametersCount", getParametersCount() ); //$NON-NLS-1$
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return null;
  }

  @Override
  public IModelProject getProject() {
    return null;
  }

  @Override
  public IModelType getDeclaringType() {
    return null;
  }

  @Override
  public boolean isBinary() {
    // Reported as binary. It has no parent unit, body or project.
    return true;
  }

  @Override
  public long getFlags() {
    return 0;
  }

  @Override
  public IModelTypeParameter[] getTypeParameters() {
    // A new array is returned on each call here and for the parameter names. General types and
    // annotations use the shared EMPTY arrays.
    return new IModelTypeParameter[0];
  }

  @Override
  public IModelTypeParameter getTypeParameter( String sName ) {
    return null;
  }

  @Override
  public IModelGeneralType getReturnGeneralType() {
    return null;
  }

  @Override
  public IModelGeneralType[] getParameterGeneralTypes() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public boolean exists() {
    // Always false: the method is a pattern, not an element of a project.
    return false;
  }

  @Override
  public IModelUnit getParentUnit() {
    return null;
  }

  @Override
  public boolean isConstructor() {
    return false;
  }

  @Override
  public String[] getParameterNames() {
    return new String[0];
  }

  @Override
  public String[] getParameterGeneralTypeNames() {
    return new String[0];
  }

  /**
   * A method is similar when the pattern matches it.
   */
  @Override
  public boolean isSimilar( IModelMethod method ) {
    // No type is given: null is passed as the type the method is seen in.
    return matches( method, null );
  }

  @Override
  public IModelGeneralType[] getExceptionGeneralTypes() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public String getSignature() {
    return toString();
  }

  @Override
  public String toDisplay() {
    return toString();
  }

  @Override
  public IModelPackage getPackage() {
    return null;
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public IModelAnnotation[] getParameterAnnotations( int iParameter ) {
    // The same empty array is returned for any index, even one out of range.
    return IModelAnnotation.EMPTY;
  }
}
