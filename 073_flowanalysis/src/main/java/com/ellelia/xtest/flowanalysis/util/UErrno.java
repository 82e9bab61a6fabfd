/*
 * Models the C errno variable during flow analysis. replaceCallWithAccessToGlobalVar rewrites a
 * sub-CFG before simulation: each call whose method name fully matches a configured regex, and
 * whose result variable has an integer element type, becomes a definition that assigns the address
 * of a global errno to that variable. setErrnoToUnknown runs during simulation. When a cpp method
 * exit directly follows its entering, it finds the errno global through ErrnoLValueRegionVisitor,
 * which uses a second configured regex on integer globals, and sets its region to an unknown
 * value.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.regex.Pattern;

/**
 *  <p>
 *  Class with various methods for handling the `errno` variable.
 *  </p>
 */
public class UErrno {

  /**
   * Compiled once when the class loads, so later changes to the configured regex are not seen.
   */
  private static Pattern _MATCHER = Pattern.compile(FAGlobalProperties.INSTANCE.getErrnoFunctionRegex());

  
  public static void replaceCallWithAccessToGlobalVar( IRWCfg subCfg ) {
    // Walks the sub-CFG forward and replaces each qualifying call where it stands.
    FlowGraphIterator iter = SequentialFlowGraphIterator.forwardIterator( subCfg );
    while( iter.hasNext() ) {
      ControlFlowElement elem = (ControlFlowElement)iter.next();
      if( elem instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall)elem;
        String sMethodName = methodCall.getTargetMethod().getName();
        // matches() needs the whole method name to fit the regex, not just a substring.
        if( _MATCHER.matcher( sMethodName ).matches() ) {
          // Element type of the variable that receives the call's result, or null when the call's
          // result is not assigned to anything.
          IModelGeneralType returnedElementType =
            (methodCall.getDefinedVariable() == null) ? null : methodCall.getDefinedVariable().getType().getElementType();
          // Example: a call whose result variable has element type int is rewritten to "variable =
          // &errno", with errno typed int.
          if( UModelGeneralType.isIntegerType( returnedElementType ) ) {
            // The errno global takes the element type found above, so its address has the same
            // type as the call's result.
            GlobalVariable errnoGlobalVariable = GlobalVariable.getGlobalVariable( returnedElementType, "errno", null );
            UnaryOperatorExpression addressOfErrno = new UnaryOperatorExpression( UnaryOperator.ADDRESS, errnoGlobalVariable );
            // Keeps the call's source location and changeable block, so the new definition sits
            // where the call was.
            Definition definition = new Definition( methodCall.getSourceLocation(),
                                                    methodCall.getDefinedVariable(),
                                                    addressOfErrno, true, false, elem.getChangeableBlock() );
            USubCfg.replaceGraphElement( subCfg, elem, definition );
          }
        }
      }
    }
  }

  
  public static void setErrnoToUnknown( ISimulationContext context ) {
    IFlowPathElementPointer pointer = context.getCurrentElement();
    IPathElement element = pointer.getPathElement();
    // Acts only on a method exit, and only for the "cpp" language dialect.
    if( element instanceof MethodExit && "cpp".equals( context.getLanguageDialect().getId() ) ) {
      IFlowPathElementPointer previous = pointer.getPrevious();
      // An exit right after its own entering means the callee body was not walked, so its effect
      // on errno is not known.
      if( previous != null && previous.getPathElement() instanceof MethodEntering ) {
        FlowPath path = pointer.getFlowPath();
        PathSimulationState state = context.getSimulationState();
        // A new visitor is made on each call, so the globals are scanned every time.
        GlobalVariable errnoGlobalVariable = new ErrnoLValueRegionVisitor().getErrnoGlobalVar( path );
        // Nothing changes when no errno global exists or when it has no region in the current
        // state.
        if( errnoGlobalVariable != null ) {
          Region errnoRegion = USimulationStateReading.getRegion( state, errnoGlobalVariable );
          if( errnoRegion != null ) {
            state.setValue( errnoRegion, state.createUnknownValue(), context );
          }
        }
      }
    }
  }

  /**
   * Finds the errno global by visiting every global lvalue and region pair in a path's
   * environment.
   */
  public final static class ErrnoLValueRegionVisitor implements ISimpleLValueRegionVisitor {

    /**
     * Stays null until a global matches; if several globals match, the last one visited wins.
     */
    private GlobalVariable _errnoGlobalVar = null;
    private static Pattern _MATCHER = Pattern.compile( FAGlobalProperties.INSTANCE.getErrnoVariableRegex() );

    /**
     * Returns the cached global when one was found earlier; otherwise it scans the globals, and
     * that scan can still leave null.
     */
    public GlobalVariable getErrnoGlobalVar( FlowPath path ) {
      if( _errnoGlobalVar != null ) {
        return _errnoGlobalVar;
      }
      else {
        path.getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs( this );
        return _errnoGlobalVar;
      }
    }


    @Override
    public void visit( ISimpleLValue variable, Region region ) {
      if( variable instanceof GlobalVariable ) {
        GlobalVariable globalVar = (GlobalVariable)variable;
        // A global qualifies only if its type is an integer type and its full name matches the
        // configured regex.
        if( UModelGeneralType.isIntegerType( globalVar.getType() ) &&
            _MATCHER.matcher( globalVar.getName() ).matches() ) {
          _errnoGlobalVar = globalVar;
        }
      }
    }
  }

}
