package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Checks:
 * <ul>
 * <li>if method is deeply recursed: current method is called for the second time within the same call branch</li>
 * </ul>
 */
public final class NoRecursionValidator extends PathGrowthListener {

  /** The default constructor. */
  private NoRecursionValidator() {
    super();
  }

  public static final IPathGrowthListener _INSTANCE = new NoRecursionValidator();

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener#pathGrown(com.ellelia.xtest.flowanalysis.analyser.
   * PathGrowthEvent)
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    IPathElement element = event.getLastAdded().getPathElement();
    CallStack methodCallStack = event.getGrowthType().getCallStack( event.getPath() );
    // Fewer than three stack entries cannot contain an earlier call of the same method.
    if( !(element instanceof MethodEntering) || (methodCallStack.size() < 3) ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    int i = methodCallStack.size() - 1;
    IModelMethod methodToEnter = methodCallStack.get( i ).getTargetMethod();
    // every second entry below the top of the stack is compared
    while( --i >= 0 ) {
      if( (methodToEnter != null) && methodToEnter.equals( methodCallStack.get( i ).getTargetMethod() ) ) {
        return PathBuildingInstruction.CANCEL_PATH_RECURSION;
      }
      i--;
    }
    return PathBuildingInstruction.CONTINUE_PATH;

  }

}
