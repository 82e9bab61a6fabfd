package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfg;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * <p>
 * The method analysis guide is used to determine whether the path can enter
 * into given method, do not enter into it or add own parameters for entering.
 * </p>
 * 
 * @see IMethodExitingGuide
 */

public interface IMethodAnalysisGuide {

  /**
   * Guide that enters every call target with no added penalty; a path that cannot enter is
   * rejected.
   */
  final static IMethodAnalysisGuide ALL_METHODS = new IMethodAnalysisGuide() {

    @Override
    public boolean allowPathWithoutMethodEntering( FlowPath path,
                                                   MethodCallPathElement element ) {
      // Paths are never kept without entering, since entering is always allowed here.
      return false;
    }


    @Override
    public boolean enterToMethods( FlowPath path, MethodCallPathElement element ) {
      return true;
    }


    @Override
    public int getPenalty( FlowPath path, MethodCallPathElement element ) {
      return 0;
    }


    @Override
    public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
      // Calls to unknown virtual targets are not added by any of the guides in this interface.
      return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
    }
  };

  /**
   * Guide that never enters a call target, so a path stops at each method call.
   */
  final static IMethodAnalysisGuide DONT_ENTER = new IMethodAnalysisGuide() {

    @Override
    public boolean allowPathWithoutMethodEntering( FlowPath path,
                                                   MethodCallPathElement element ) {
      return false;
    }


    @Override
    public boolean enterToMethods( FlowPath path, MethodCallPathElement element ) {
      return false;
    }


    @Override
    public int getPenalty( FlowPath path, MethodCallPathElement element ) {
      // Integer.MAX_VALUE is the largest penalty an int can carry; a caller adding it to a path's
      // penalty must guard against overflow.
      return Integer.MAX_VALUE;
    }


    @Override
    public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
      return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
    }
  };

  /**
   * Guide that enters a call only when every CFG of the target method is from the code model.
   */
  final static IMethodAnalysisGuide ENTER_ONLY_TO_CODE_MODEL_METHODS = new IMethodAnalysisGuide() {

    @Override
    public boolean allowPathWithoutMethodEntering( FlowPath path,
                                                   MethodCallPathElement element ) {
      return false;
    }


    @Override
    public boolean enterToMethods( FlowPath path, MethodCallPathElement element ) {
      return isCallToMethodFromCodeModel( element );
    }


    @Override
    public int getPenalty( FlowPath path, MethodCallPathElement element ) {
      // Kept in step with enterToMethods: zero penalty exactly where entering is allowed, the
      // maximum elsewhere.
      return isCallToMethodFromCodeModel( element ) ? 0 : Integer.MAX_VALUE;
    }


    @Override
    public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
      return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
    }


    // Looks up the target method through the scoped method info provider on every call; nothing is
    // cached, so repeated calls repeat the lookup.
    private boolean isCallToMethodFromCodeModel( MethodCallPathElement element ) {
      final IModelMethod target = element.getTargetMethod();
      final IMethodInfo mi = Configuration.getScopedMethodInfoProvider().getMethodInfo( target );
      return UCfg.areAllMethodCfgsCodeModel( mi.getCfgs() );
    }
  };

  /**
   * Indicates whether path should be allowed if method can'nt be entered.
   * 
   * @param path to be optionally allowed
   * @param exitElement path's last element (method call)
   * @return true if path should be allowed, false to reject
   */
  boolean allowPathWithoutMethodEntering( FlowPath path,
                                          MethodCallPathElement exitElement );

  /**
   * Indicates whether path should enter target method.
   * 
   * @param path which can enter target method
   * @param exitElement path's last element (method call)
   * @return true if path should enter, false to terminate
   */
  boolean enterToMethods( FlowPath path, MethodCallPathElement exitElement );

  /**
   * Indicates additional penalty if method is entered.
   * 
   * @param path which can enter target method
   * @param exitElement path's last element (method call)
   * @return value of penalty added to path
   */
  int getPenalty( FlowPath path, MethodCallPathElement exitElement );

  /**
   * Indicates how virtual call targets should be analysed
   */
  VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path );

  /**
   * Immutable setting object; the two shared constants differ only in whether calls to unknown
   * targets are added.
   */
  final public static class VirtualCallTargetsAnalysisType {

    public static final VirtualCallTargetsAnalysisType INCLUSIVE_UNKNOWN_TARGETS = new VirtualCallTargetsAnalysisType( true );

    public static final VirtualCallTargetsAnalysisType EXCLUSIVE_UNKNOWN_TARGETS = new VirtualCallTargetsAnalysisType( false );

    private final boolean _shouldAddCallsToUnknownTarget;

    private final boolean _visitUnknownOnIncompleteTypeInfo;


    /**
     * Allows to specify virtual call targets analysis.
     * 
     * @param shouldAddCallsToUnknownTarget true to add call to unknown
     *          target.
     */
    public VirtualCallTargetsAnalysisType( boolean shouldAddCallsToUnknownTarget ) {
      // Incomplete type info never triggers a visit of the unknown call point unless the
      // two-argument constructor asks for it.
      this( shouldAddCallsToUnknownTarget, false );
    }


    /**
     * Allows to specify virtual call targets analysis.
     * 
     * @param shouldAddCallsToUnknownTarget true to add call to unknown
     *          target.
     * @param visitUnknownOnIncompleteTypeInfo should unknown call point
     *          be visited before type information (declaration) exists
     */
    public VirtualCallTargetsAnalysisType( boolean shouldAddCallsToUnknownTarget,
                                           boolean visitUnknownOnIncompleteTypeInfo ) {
      _shouldAddCallsToUnknownTarget = shouldAddCallsToUnknownTarget;
      _visitUnknownOnIncompleteTypeInfo = visitUnknownOnIncompleteTypeInfo;
    }


    /**
     * Indicates should add call to unknown target or not.
     * 
     * @return should add to unknown.
     */
    public boolean shouldAddCallsToUnknownTarget() {
      return _shouldAddCallsToUnknownTarget;
    }


    /**
     * Indicates should unknown call point be visited before type
     * information (declaration) exists.
     * 
     * @return whether add unknown call point if declaration info isn't
     *         complete
     */
    public boolean visitUnknownOnIncompleteTypeInfo() {
      return _visitUnknownOnIncompleteTypeInfo;
    }
  }
}
