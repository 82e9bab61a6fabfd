package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ParameterReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReturnedRegionReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimpleLValueReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.TargetObjectReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ThrownRegionReference;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Writes a {@link References.Reference} as an expression in the source language: the variable,
 * then the operations leading from it to the region, e.g. <code>(*p).field[3]</code>.
 */
public class ReferenceDumper implements IReferenceVisitor, IRegionOperationVisitor {

  private final boolean _bMarkReferences;
  private final LValueDumper _valueDumper;

  /**
   * Dump of the visited localized reference, set by the visit methods.
   */
  protected String _referenceDump = null;

  private StringBuilder _operationsDump = null;

  /**
   * @param bMarkReferences <code>true</code> to mark the kind of reference (parameter, returned
   *          value) in the dump
   * @param valueDumper dumper of values and variables
   */
  public ReferenceDumper( boolean bMarkReferences, LValueDumper valueDumper ) {
    _bMarkReferences = bMarkReferences;
    _valueDumper = valueDumper;
  }

  public boolean isMarkReferences() {
    return _bMarkReferences;
  }

  public LValueDumper getValueDumper() {
    return _valueDumper;
  }

  /**
   * @return the method call whose arguments the parameter references are dumped with, or
   *         <code>null</code>
   */
  public MethodCallPathElement getMethodCall() {
    // Always null here; subclasses can override it to give the call.
    return null;
  }

  /**
   * @return the expression of the reference
   */
  public String dumpReference( References.Reference reference ) {
    // Reset so that the dump of a previous call does not carry over; a reference that sets nothing
    // gives an empty base.
    _referenceDump = null;
    reference.getLocalizedReference().accept( this );
    // Operations are applied in order to the base text; prefix operations wrap everything built so
    // far, so p, a dereference, then .field gives "(*p).field".
    _operationsDump = new StringBuilder( _referenceDump != null ? _referenceDump : "" ); //$NON-NLS-1$
    for( IRegionOperation operation : reference.getOperations() ) {
      operation.accept( this );
    }
    return _operationsDump.toString();
  }

  //////////////////////////////////////////////////////////////////////////// 
  // IReferenceVisitor

  @Override
  public void visit( ParameterReference reference ) {
    _referenceDump = (_bMarkReferences ? "<PARAMETER " : "<parameter ") + (reference.getParameterIndex() + 1) + '>'; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void visit( SimpleLValueReference reference ) {
    // Without a value dumper the lvalue's own string form is used.
    _referenceDump = _valueDumper != null ? _valueDumper.getValueName( reference.getSimpleLValue() )
                                          : String.valueOf( reference.getSimpleLValue() );
  }

  @Override
  public void visit( ReturnedRegionReference reference ) {
    IModelMethod method = reference.getMethod();
    // An unknown method still gives "()".
    _referenceDump = (method != null ? method.getName() : "") + "()"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void visit( TargetObjectReference reference ) {
    _referenceDump = reference.getThisReferenceName();
  }

  @Override
  public void visit( ThrownRegionReference reference ) {
    _referenceDump = "<exception>"; //$NON-NLS-1$
  }

  //////////////////////////////////////////////////////////////////////////// 
  // IRegionOperationVisitor

  @Override
  public void visit( ObjectFieldSelection selection ) {
    _operationsDump.append( '.' ).append( selection.getField().getName() );
  }

  @Override
  public void visit( PointerFieldSelection selection ) {
    _operationsDump.append( "->" ).append( selection.getField().getName() ); //$NON-NLS-1$
  }

  @Override
  public void visit( PointerDereference dereference ) {
    // A dereference used as an array selection prints nothing; the following element access prints
    // the "[...]".
    if( dereference.isArraySelection() ) {
      return;
    }
    // Wraps all text so far, so "p->a" becomes "(*p->a)".
    _operationsDump.insert( 0, "(*" ).append( ')' ); //$NON-NLS-1$
  }

  @Override
  public void visit( KnownIndexArrayElementAccessOperation arrayElement ) {
    _operationsDump.append( '[' ).append( UConstant.dumpConstant( arrayElement.getIndexConstant(), false ) ).append( ']' );
  }

  @Override
  public void visit( UnknownIndexArrayElementAccessOperation arrayElement ) {
    References indexReferences = arrayElement.getReferencesToIndex();
    String sIndex = "?"; //$NON-NLS-1$
    if( indexReferences != null && !indexReferences.visibleReferences().isEmpty() ) {
      // A separate dumper is used because this one's buffer is still being built; only the first
      // visible reference is shown, and "?" when there is none.
      sIndex = new ReferenceDumper( _bMarkReferences, _valueDumper ).dumpReference(
        indexReferences.visibleReferences().iterator().next() );
    }
    _operationsDump.append( '[' ).append( sIndex ).append( ']' );
  }

  @Override
  public void visit( KnownSecondOperandArithmeticOperation operation ) {
    // Wraps all text so far: "x" with + 1 gives "(x + 1)".
    _operationsDump.insert( 0, '(' ).append( ' ' ).append( operation.getOperator() ).append( ' ' )
                   .append( UConstant.dumpConstant( operation.getSecondOperand(), true ) ).append( ')' );
  }

  @Override
  public void visit( UnknownSecondOperandArithmeticOperation operation ) {
    References operandReferences = operation.getReferencesToSecondOperand();
    String sOperand = "?"; //$NON-NLS-1$
    if( operandReferences != null && !operandReferences.visibleReferences().isEmpty() ) {
      sOperand = new ReferenceDumper( _bMarkReferences, _valueDumper ).dumpReference(
        operandReferences.visibleReferences().iterator().next() );
    }
    _operationsDump.insert( 0, '(' ).append( ' ' ).append( operation.getOperator() ).append( ' ' )
                   .append( sOperand ).append( ')' );
  }
}
