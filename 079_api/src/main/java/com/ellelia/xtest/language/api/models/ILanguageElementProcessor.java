package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes language elements. A model atom hands its attributes to the processor in
 * {@link IModelAtom#processElement(ILanguageElementProcessor)}; references to other atoms are
 * written as their keys and the referenced atoms are written after the current one.
 */
public interface ILanguageElementProcessor {

  /**
   * Begins writing the elements of the given file location; the process methods below write
   * between this call and endLanguageElementsProcessing.
   */
  void startLanguageElementsProcessing( String sFileLocation );

  void endLanguageElementsProcessing();

  /**
   * Writes the atom and then every atom it references.
   */
  void processModel( IModelAtom element );

  /**
   * Writes the atom; with bProcessStack also every atom it references.
   */
  void processModel( IModelAtom element, boolean bProcessStack );

  /**
   * Writes a reference to another atom (its key); the atom itself is written later.
   */
  void processModel( String sName, IModelAtom reference );

  /**
   * Writes references to other atoms (their keys); the atoms themselves are written later.
   */
  void processArrayOfModels( String sName, IModelAtom[] aReferences );

  /**
   * Each process method writes one named attribute of the atom currently being written.
   */
  void processString( String sName, String value );

  void processArrayOfStrings( String sName, String[] asValues );

  void processBoolean( String sName, boolean value );

  void processByte( String sName, byte value );

  void processInt( String sName, int value );

  void processLong( String sName, long value );

  /**
   * Arbitrary-precision values are passed as objects, not narrowed to long.
   */
  void processBigInteger( String sName, BigInteger value );

  void processBigDecimal( String sName, BigDecimal value );
}
