package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.FinalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactFinalField;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactFinalField;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.UFlags;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects, for compact data, the constant values assigned to final fields in a graph.
 */
public class CompactFinalFieldBuilder {

  /**
   * A linked set keeps insertion order and stores equal entries once.
   */
  private final Set<ICompactFinalField> _finalFields = new LinkedHashSet<ICompactFinalField>();

  public Set<ICompactFinalField> getFinalFields() {
    return _finalFields;
  }

  /**
   * Calls assign no final field with a constant.
   */
  public void process( IMethodCall methodCall ) {
    // nothing to collect
  }

  public void process( ISimpleAssignment assignment ) {
    IModelField field = FinalsMapBuilder.getField( assignment.getDefinedVariable() );
    // Only assignments to final fields are collected.
    if( field == null || !UFlags.isFinal( field.getFlags() ) ) {
      return;
    }
    IExpression expression = assignment.getDefiningExpression();
    // Only literal constants and null are recorded; assignments of any other expression are
    // ignored.
    if( expression instanceof Constant || expression instanceof NullReference ) {
      // A field without a general type is recorded with a null type id.
      String sTypeId = field.getGeneralType() != null ? field.getGeneralType().getUniqueKey() : null;
      _finalFields.add( new CompactFinalField( field.getUniqueKey(), sTypeId, (Value)expression ) );
    }
  }
}
