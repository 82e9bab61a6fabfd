package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Factory for creating {@link CfgBuilder} objects. It is used by language specific library instead of
 * instantiating {@link CfgBuilder} directly to allow creating of language specific flow elements
 * replacing generic ones.
 */
public class CfgBuilderFactory
{

  protected CfgBuilderFactory ()
  {
  }

  /**
   * Creates new simple {@link CfgBuilder} object.
   *
   * @param method method whose body is to be analyzed.
   * @param buildingListener Listener called during building process.
   * @param sourceRangeProvider Source range provider of global area of the construct.
   * @param outmostScope scope of variables visible in whole function - base of scope chain
   * @return new simple {@link CfgBuilder} object
   */
  public final CfgBuilder create (final IModelMethod method,
                                  final ICfgBuildingListener buildingListener,
                                  final IExceptionBlockSourceRangeProvider sourceRangeProvider,
                                  final VariableVisibilityScope outmostScope)
  {
    // Whenever a scope is given the method-scope block is built, whatever the members or static
    // flag; without a scope only the bare type-level block is used.
    ChangeableBlock outmostBlock;
    if (outmostScope != null
        && (outmostScope.getMembers().length != 0 || !UFlags.isStatic( method.getFlags() )) ) {
      outmostBlock = createMethodScopeOutmostBlock( outmostScope, sourceRangeProvider );
    } else if( outmostScope != null ) {
      // static methods without scope members
      outmostBlock = createMethodScopeOutmostBlock( outmostScope, sourceRangeProvider );
    } else {
      outmostBlock = createTypeScopeOutmostBlock();
    }

    // The factory builder hook lets language-specific subclasses put their own builder in place.
    return createBuilder(method, buildingListener, outmostScope, outmostBlock);
  }




  /**
   * Creates specific instance of {@link CfgBuilder} object.
   *
   * This method can be overridden to instantiate different builder class than {@link CfgBuilder}.
   *
   * @return new {@link CfgBuilder} object
   */
  protected CfgBuilder createBuilder (final IModelMethod method,
                                      final ICfgBuildingListener buildingListener,
                                      final VariableVisibilityScope outmostScope,
                                      final ChangeableBlock outmostBlock)
  {
    return new CfgBuilder(method, outmostScope, outmostBlock, buildingListener);
  }

  protected ChangeableBlock createMethodScopeOutmostBlock (final VariableVisibilityScope outmostScope,
                                                           final IExceptionBlockSourceRangeProvider sourceRangeProvider)
  {
    // The method scope sits inside a type-level block that has no exception block and no parent;
    // that block is the root of the chain.
    ChangeableBlock parentBlock = createTypeScopeOutmostBlock();
    ScopeBlock scopeBlock =
      new ScopeBlock ( sourceRangeProvider, parentBlock, outmostScope);
    return new ChangeableBlock (scopeBlock, parentBlock);
  }

  protected ChangeableBlock createTypeScopeOutmostBlock ()
  {
    // With no exception block and no parent, lookups through this block end in null.
    return new ChangeableBlock( null, null);
  }





  /**
   * Singleton instance for convenience.
   */
  public static final CfgBuilderFactory INSTANCE = new CfgBuilderFactory();
}
