package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Numbers temporaries per dumper instance in first-seen order, giving tmp0, tmp1 and so on.
 * Identity is used, so equal but distinct variables get separate numbers.
 */
public class LocalizedTmpVarDumper extends ExpressionDumper {

  /**
   * Keys are compared by identity, so a variable must be passed as the same object each time to
   * keep its number.
   */
  private final Map<ISimpleLValue, Integer> _val2id = new IdentityHashMap<ISimpleLValue, Integer>();

  @Override
  protected String getTemporaryVariableName( TemporaryVariable temporaryVariable )
  {
    return "tmp" + this.getLocalizedVariableId( temporaryVariable );
  }

  public final Integer getLocalizedVariableId( ISimpleLValue variable )
  {
    Integer id = _val2id.get( variable );
    // The next id equals the map size, so ids run 0..n-1 without gaps until clear() restarts them
    // at 0.
    if (id == null) {
      // For example, the third distinct variable seen gets id 2 and is printed as tmp2.
      id = UInteger.get( _val2id.size() );
      _val2id.put( variable, id );
    }
    return id;
  }

  public void clear()
  {
    _val2id.clear();
  }

}
