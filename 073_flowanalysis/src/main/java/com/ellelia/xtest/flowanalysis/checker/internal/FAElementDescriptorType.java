package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;

import java.io.Serializable;

/**
 * Type of an element of a violation path: its kind ('C' cause, 'P' point, 'B' cause and point,
 * 'E' exception, 'N' normal), whether it is important and, for elements throwing an exception, the
 * throwing method and the thrown types.
 */
public class FAElementDescriptorType implements IFlowAnalysisPathElement.Type, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * This is the only mutable field. Changing importance changes the identifier and so equals and
   * hashCode, so a type must not be changed while it is a hash key.
   */
  private boolean _bImportant;
  private final String _sThrowingMethodPresentation;
  private final String _sThrownTypes;
  private final char _cKind;

  public FAElementDescriptorType( boolean bImportant, String sThrowingMethodPresentation, String sThrownTypes,
                                  char cKind ) {
    _bImportant = bImportant;
    _sThrowingMethodPresentation = sThrowingMethodPresentation;
    _sThrownTypes = sThrownTypes;
    _cKind = cKind;
  }

  public char getKind() {
    return _cKind;
  }

  public boolean isImportant() {
    return _bImportant;
  }

  public void setImportant( boolean bImportant ) {
    _bImportant = bImportant;
  }

  public String getThrowingMethodPresentation() {
    return _sThrowingMethodPresentation;
  }

  public String getThrownTypes() {
    return _sThrownTypes;
  }

  /**
   * @return text identifying the type (kind, importance and thrown types)
   */
  public String getIdentifier() {
    // For example, kind 'E', important, thrown "java.io.IOException" gives
    // "E!java.io.IOException", and an unimportant 'N' with no thrown types gives "N-". The
    // throwing method is left out, so types differing only in it are equal.
    return String.valueOf( _cKind ) + (_bImportant ? '!' : '-') + (_sThrownTypes != null ? _sThrownTypes : ""); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // The instanceof test lets subclass instances equal instances of this class when their
    // identifiers match.
    if( !(obj instanceof FAElementDescriptorType) ) {
      return false;
    }
    return getIdentifier().equals( ((FAElementDescriptorType)obj).getIdentifier() );
  }

  @Override
  public int hashCode() {
    return getIdentifier().hashCode();
  }

  @Override
  public String toString() {
    return getIdentifier();
  }
}
