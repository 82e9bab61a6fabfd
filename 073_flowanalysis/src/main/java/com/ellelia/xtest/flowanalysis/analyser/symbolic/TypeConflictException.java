/*
 * Reports contradictory type constraints found during symbolic simulation. Every message is built
 * from one of three fixed head sentences (cannot be T1 because it is T2, cannot be refined to not
 * be T1 because it is T2, cannot be T1 because it is not T2) and routed through
 * formatTwoTypesMessage, which puts both names on a second line. Model types are named by their
 * fully qualified name, general types by UModelGeneralType.getName, and a RefineableGeneralType by
 * toString. The static factories pick the head that matches which pair of constraints collided;
 * the CheckResult constructor picks it from the result's contents.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

public class TypeConflictException extends SymbolicSimulationException {

  private static final long serialVersionUID = -1L;

  /**
   * Creates an exception with a message using {@link #prepareMessage(RefineableType.CheckResult, IModelGeneralType)}.
   * 
   * @param checkResult Result to print message from.
   * @param conflictType Type to conflict with.
   */
  public TypeConflictException( RefineableType.CheckResult checkResult, IModelGeneralType conflictType ) {
    // The message must be ready before the superclass constructor runs, which is why
    // prepareMessage is static and is called inside this(...).
    this( prepareMessage( checkResult, conflictType ) );
  }

  public TypeConflictException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Creates an exception stating that an unknown type overriding the target method cannot be the defined type.
   * 
   * @param mi Method call info which possibly cause this problem.
   * @param definedType Conflicting type.
   * @return Throwable with prepared message.
   */
  public static TypeConflictException createCanntBeNotType1BecauseItIsType2( IMethodCall mi, IModelType definedType ) {
    // T1 here is a description of the call's target method rather than a type name; T2 is the
    // qualified name of definedType.
    return new TypeConflictException( formatCantBeType1BecauseItIsType2Message( //
      "unknown type overriding method " + mi.getTargetMethod(), //
      definedType.getFullyQualifiedName() ) );
  }

  public static TypeConflictException createCanntBeNotType1BecauseItIsType2( IModelGeneralType type1,
                                                                            RefineableGeneralType type2 ) {
    // type1 is named via UModelGeneralType.getName while type2, a refineable type, is rendered
    // with toString.
    return new TypeConflictException( formatCantBeNotType1BecauseItIsType2Message( //
      UModelGeneralType.getName( type1 ), //
      type2.toString() ) );
  }

  public static TypeConflictException createNewExtendedTypeDeniedTypeConflict( IModelType newExtendedType,
                                                                              IModelType deniedType ) {
    // A newly required supertype clashing with an already denied type uses the head ending in "is
    // not T2".
    return new TypeConflictException( formatCantBeType1BecauseItIsNotType2Message(
      newExtendedType.getFullyQualifiedName(), //
      deniedType.getFullyQualifiedName() ) );
  }

  public static TypeConflictException createNewDeniedTypeExtendedTypeConflict( IModelType newDeniedType,
                                                                              IModelType extendedType ) {
    // A newly denied type clashing with an already required supertype uses the "can not be
    // refined" head.
    return new TypeConflictException( formatCantBeNotType1BecauseItIsType2Message(
      newDeniedType.getFullyQualifiedName(), //
      extendedType.getFullyQualifiedName() ) );
  }

  public static TypeConflictException createNewExtendedTypeExtendedTypeConflict( IModelType newExtendedType,
                                                                                IModelType extendedType ) {
    // Both extended-type conflicts below use the "it is T2" head through the IModelType overload
    // that takes qualified names.
    return new TypeConflictException( //
      formatCantBeType1BecauseItIsType2Message( newExtendedType, extendedType ) );
  }

  public static TypeConflictException createNewExtendedTypeKnownTypeConflict( IModelType newExtendedType,
                                                                             IModelType knownType ) {
    return new TypeConflictException( formatCantBeType1BecauseItIsType2Message( newExtendedType, knownType ) );
  }

  /**
   * If the check result carries an extended type, conflictType is reported against it with the "is
   * T2" head; otherwise the result must carry a denied type, reported with the "is not T2" head.
   */
  private static String prepareMessage( RefineableType.CheckResult checkResult, IModelGeneralType conflictType ) {
    String sGeneralTypeName = UModelGeneralType.getName( conflictType );
    IModelGeneralType extendedType = checkResult.getExtendedType();
    if( extendedType != null ) {
      return formatCantBeType1BecauseItIsType2Message( sGeneralTypeName, extendedType.getName() );
    } else {
      return formatCantBeType1BecauseItIsNotType2Message( sGeneralTypeName, checkResult.getDeniedType().getName() );
    }
  }

  private static String formatCantBeType1BecauseItIsType2Message( IModelType type1, IModelType type2 ) {
    return formatCantBeType1BecauseItIsType2Message( //
      type1.getFullyQualifiedName(), type2.getFullyQualifiedName() );
  }

  public static String formatCantBeType1BecauseItIsType2Message( String sType1Name, String sType2Name ) {
    return formatTwoTypesMessage( "Type cannot be T1 because it is T2", sType1Name, sType2Name );
  }

  public static String formatCantBeNotType1BecauseItIsType2Message( String sType1Name, String sType2Name ) {
    return formatTwoTypesMessage( "Type can not be refined to don't be T1 because it is T2", sType1Name, sType2Name );
  }

  public static String formatCantBeType1BecauseItIsNotType2Message( String sType1Name, String sType2Name ) {
    return formatTwoTypesMessage( "Type cannot be T1 because it is not T2", sType1Name, sType2Name );
  }

  private static String formatTwoTypesMessage( String sHeadMessage, String sType1Name, String sType2Name ) {
    // Example: head "Type cannot be T1 because it is T2" with names a.B and c.D gives the head
    // line followed by "T1: a.B, T2: c.D".
    return formatMessageWithHead( sHeadMessage, "T1: {0}, T2: {1}", new Object[]{ sType1Name, sType2Name } );
  }
}
