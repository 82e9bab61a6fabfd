/*
 * Base for value providers that answer per requested type. getValue strips typedef, volatile,
 * const and atomic qualifiers from the type before delegating to getValueInternal. The provider
 * itself exposes no simple values, has a fixed id of 0 and writes nothing when processed.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

public abstract class AbstractValueProvider implements IValueProvider {

  private static final long serialVersionUID = 8504144030605277906L;

  @Override
  public final ISimpleExpression getValue(IModelGeneralType type) {
    // Subclasses therefore only ever see the stripped type.
    return getValueInternal(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type));
  }

  @Override
  public final ISimpleExpression[] getValues() {
    return USimpleExpression.EMPTY;
  }

  @Override
  public final int getId() {
    return 0;
  }

  protected abstract ISimpleExpression getValueInternal(IModelGeneralType type);

  @Override
  public void processExpression(ICfgProcessor writer) {
    // nothing to write
  }
}
