/*
 * Sets up a double-lock rule on top of ForbiddenCallInSectionRuleEnforcer, whose models come from
 * the base multithreading interpreter combined with DoubleLockInterpreter. The reportOnTryLocks
 * parameter is read once in the constructor and decides whether "no_dlock" semantics get their own
 * aspect. DoubleLockInterpreter keeps a flag across calls: once any attribute of kind "multiple"
 * is seen, later matches fail and end returns no descriptors, until clearState resets it.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.leaks.ForbiddenCallInSectionRuleEnforcer;
import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.interpreters.CompositeModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;

public class DoubleLockRule extends AbstractMultithreadingRule {

  protected static final String _sReportOnTryLocks = "reportOnTryLocks"; //$NON-NLS-1$
  private final boolean _bReportOnTryLocks;

  public DoubleLockRule( String sAnalyzerId,
                         IRuleDescription description ) {
    super( sAnalyzerId, description );
    final Boolean bReportOnTryLocks = getRuleParametersMap().getBooleanValue( _sReportOnTryLocks );
    // A missing parameter comes back as null and counts as false; this also avoids unboxing null.
    _bReportOnTryLocks = bReportOnTryLocks != null && bReportOnTryLocks;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap parametersMap ) {
    // Each enforcer request registers a new interpreter under DOUBLE_LOCK and puts a separate
    // instance into the composite below; both get the same flag but keep their own state.
    UModelInterpreter.registerInterpreter( ModelAspectId.DOUBLE_LOCK, new DoubleLockInterpreter( _bReportOnTryLocks ) );
    return new ForbiddenCallInSectionRuleEnforcer( new MultithreadingRuleParameters() {
      @Override
      protected IModelInterpreter getInterpreter( ResourceModelInterpreter.IResourceMethodFilter listener ) {
        // The composite joins the base multithreading interpreter for this listener with the
        // double-lock interpreter.
        return CompositeModelInterpreter.create( new IModelInterpreter[]{ super.getInterpreter( listener ),
                                                 new DoubleLockInterpreter( _bReportOnTryLocks ) } );
      }
    }, parametersMap ) {
      @Override
      public IRuleDescriptor getDescriptor() {
        // Violations from this enforcer are described by this rule, not by the parameters object.
        return DoubleLockRule.this;
      }

      @Override
      protected boolean forbiddenCallOnAnyVariable() {
        return false;
      }
    };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.DOUBLE_LOCK_RULE_SOURCE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.DOUBLE_LOCK_RULE_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.DOUBLE_LOCK_RULE_MESSAGE };
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.DOUBLE_LOCK_RULE_VALUE;
  }

  private static class DoubleLockInterpreter
    extends ResourceModelInterpreter {

    private final boolean _bReportOnTryLocks;

    private DoubleLockInterpreter( boolean bReportOnTryLocks ) {
      super();
      _bReportOnTryLocks = bReportOnTryLocks;
    }

    /**
     * Set by match when kind is "multiple" and cleared only by clearState; while it is set, match
     * always returns false and end returns IModelDescriptor.EMPTY.
     */
    private boolean _multipleLocking = false;
    private static final String MULTIPLE_VAL = "multiple"; //$NON-NLS-1$

    /**
     * @see ResourceModelInterpreter#clearState()
     */
    @Override
    public void clearState() {
      super.clearState();
      _multipleLocking = false;
    }

    @Override
    public boolean match( IMethodElement.Method method, ModelAttribute attr ) {
      // The "multiple" attribute itself never matches; it only switches the interpreter into the
      // state checked next.
      if( MULTIPLE_VAL.equals( attr.getProperty( "kind" ) ) ) { //$NON-NLS-1$
        _multipleLocking = true;
        return false;
      }
      if( _multipleLocking ) {
        return false;
      }
      return super.match( method, attr );
    }

    @Override
    public IModelDescriptor[] end() throws ModelException {
      if( _multipleLocking ) {
        return IModelDescriptor.EMPTY;
      }
      return super.end();
    }

    /**
     * Returns the aspect for the given attribute.
     * 'no_dlock' is mapped only when reporting on try locks is disabled.
     *
     * @see com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter#getAspect(com.ellelia.xtest.language.api.models.ModelAttribute)
     */
    protected ModelAspectId getAspect( ModelAttribute attr ) {
      final String isRecursive = attr.getProperty( "recursive" ); //$NON-NLS-1$
      // Boolean(String) is true only for "true", ignoring case, so a missing or other value leaves
      // the method to the semantics checks below.
      if( new Boolean( isRecursive ).booleanValue() ) {
        // recursive locking methods are ignored in rule checking
        return null;
      }

      final String semantics = attr.getProperty( "semantics" ); //$NON-NLS-1$
      if( "open".equals( semantics ) ) { //$NON-NLS-1$
        return ModelAspectId.DOUBLE_LOCK;
      }
      // When reporting on try locks is on, "no_dlock" matches none of the later checks and ends
      // with null.
      if( "no_dlock".equals( semantics ) && !_bReportOnTryLocks ) { //$NON-NLS-1$
        return ModelAspectId.NO_DLOCK_METHOD_MODEL;
      }

      if( "initMutex".equals( semantics ) ) { //$NON-NLS-1$
        return ModelAspectId.ATTRIBUTE_INIT_MUTEX;
      }

      if( "initMutexType".equals( semantics ) ) { //$NON-NLS-1$
        return ModelAspectId.ATTRIBUTE_INIT_MUTEX_TYPE;
      }

      return null;
    }
  }
}
