package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Set;

/**
 * Creates the compact form of a method call.
 */
public final class CompactMethodsCallFactory {

  private CompactMethodsCallFactory() {}

  public static ICompactMethodCall create( IMethodCall call, IMethodCfg cfg, Set<ICompactExceptionBlock> exceptionBlocks,
                                           CompactLanguageElementsBuilder langFactory ) {
    IModelMethod target = call.getTargetMethod();
    // A call without a resolved target method gets a null target id.
    String sTargetId = target != null ? target.getUniqueKey() : null;
    String sTargetObjectTypeId = null;
    // The type id is taken only for a typed target object; otherwise it stays null.
    if( call.getTargetObject() instanceof ITyped ) {
      IModelGeneralType type = call.getTargetObject().getType();
      sTargetObjectTypeId = type != null ? type.getUniqueKey() : null;
    }
    ICompactExceptionBlock block = PreanalysisDataFactory.getCompactExceptionBlock( call, cfg, exceptionBlocks, langFactory );
    // The same target id fills two arguments. The block id is -1 when no compact exception block
    // is found for the call.
    return new CompactMethodCall( cfg.getCfeIndex( call ), call.getFlags(), sTargetId, sTargetId, sTargetObjectTypeId,
                                  block != null ? block.getId() : -1 );
  }
}
