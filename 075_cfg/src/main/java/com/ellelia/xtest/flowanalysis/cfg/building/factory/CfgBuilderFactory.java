package com.ellelia.xtest.flowanalysis.cfg.building.factory;

import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Factory for creation of <code>CfgBuilder</code> instances.
 */
public class CfgBuilderFactory {

  /**
   * Pre-shared instance of the factory.
   */
  public static final CfgBuilderFactory INSTANCE = new CfgBuilderFactory();

  protected CfgBuilderFactory() {
  }

  /**
   * Helper method that creates an instance of <code>CfgBuilder</code> with all necessary
   * parameters set up.
   *
   * @param sourceMethod       model method that will be represented by the CFG
   * @param buildingListener   listener passed to the builder
   * @param sourceRangeProvider source code location provider that will be later on provided to
   *                           <code>IExceptionBlock</code> instances
   * @param outmostScope       scope of variables available in the outmost block
   * @return the builder
   */
  public final CfgBuilder create( IModelMethod sourceMethod,
                                        ICfgBuildingListener buildingListener,
                                        IExceptionBlockSourceRangeProvider sourceRangeProvider,
                                        VariableVisibilityScope outmostScope ) {
    ChangeableBlock outmostBlock;
    // && binds tighter than ||, so only a null scope reaches the type scope block; every non-null
    // scope, empty or not, static or not, gets a method scope block.
    if( outmostScope == null || outmostScope.getMembers().length == 0 && UFlags.isStatic(sourceMethod.getFlags()) ) {
      if( outmostScope == null ) {
        // With no variable scope, the outmost block is a bare type scope block with no scope block
        // and no parent.
        outmostBlock = createTypeScopeOutmostBlock();
      } else {
        outmostBlock = createMethodScopeOutmostBlock( outmostScope, sourceRangeProvider );
      }
    } else {
      outmostBlock = createMethodScopeOutmostBlock( outmostScope, sourceRangeProvider );
    }
    // The builder receives the original outmostScope, which may be null.
    return createBuilder(sourceMethod, buildingListener, outmostScope, outmostBlock);
  }

  /**
   * Subclasses may override this to supply another builder; the default passes the arguments
   * through unchanged.
   */
  protected CfgBuilder createBuilder(IModelMethod sourceMethod,
                                           ICfgBuildingListener buildingListener,
                                           VariableVisibilityScope outmostScope, ChangeableBlock outmostBlock) {
    CfgBuilder builder = new CfgBuilder( sourceMethod, outmostScope, outmostBlock,
                                             buildingListener );
    return builder;
  }

  /**
   * Builds a two-level chain: a fresh type scope block as parent, wrapping a ScopeBlock over
   * outmostScope that reports locations through sourceRangeProvider.
   */
  protected ChangeableBlock createMethodScopeOutmostBlock( VariableVisibilityScope outmostScope,
                                                           IExceptionBlockSourceRangeProvider sourceRangeProvider ) {
    ChangeableBlock parentBlock = createTypeScopeOutmostBlock();
    ScopeBlock outmostBlock = new ScopeBlock( sourceRangeProvider, parentBlock,
                                                     outmostScope );
    return new ChangeableBlock( outmostBlock, parentBlock );
  }

  /**
   * The type scope block has neither scope block nor parent, so it is the root of the block chain.
   */
  protected ChangeableBlock createTypeScopeOutmostBlock() {
    ChangeableBlock outmostBlock = new ChangeableBlock( null, null );
    return outmostBlock;
  }

}
