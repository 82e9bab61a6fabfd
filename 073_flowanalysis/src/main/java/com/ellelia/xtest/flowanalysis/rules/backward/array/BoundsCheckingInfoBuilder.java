package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.UOverflowMessageDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.presentation.TrackedAndImportantValuesProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the presentation of the elements of a bounds checking violation: the tracked index
 * regions and the important values of each element, the interval of the index at the violation
 * point, and the error and cause messages of the violation.
 */
public class BoundsCheckingInfoBuilder extends TrackedAndImportantValuesProvider<BoundsCheckingRuleState> {

  private final BoundsCheckingRuleEnforcer _enforcer;
  private final ContextDumper _contextDumper;

  public BoundsCheckingInfoBuilder( IViolation violation ) {
    // The enforcer of the violation must be a BoundsCheckingRuleEnforcer, or the cast fails.
    this( violation, (BoundsCheckingRuleEnforcer)violation.getRuleEnforcer() );
  }

  private BoundsCheckingInfoBuilder( IViolation violation, BoundsCheckingRuleEnforcer enforcer ) {
    // The state of the violation path must be a BoundsCheckingRuleState, or the cast fails.
    this( violation, enforcer,
          new ContextDumper( enforcer.getViolationCauseDumper(),
                             (BoundsCheckingRuleState)violation.getPath().getFlowPath().getState() ) );
  }

  public BoundsCheckingInfoBuilder( IViolation violation, BoundsCheckingRuleEnforcer enforcer, ContextDumper contextDumper ) {
    super( violation, enforcer );
    _enforcer = enforcer;
    _contextDumper = contextDumper;
  }

  /**
   * @return the error message of the violation
   */
  public String getErrorMessage( IViolation violation ) {
    return _contextDumper.dumpErrorMessage( violation );
  }

  /**
   * @return the message of the cause of the violation
   */
  public String getCauseMessage() {
    String sMessage = _state.getCauseMessage();
    // The default cause of the enforcer is used when the state set none.
    return sMessage != null ? sMessage : _enforcer.getDefaultCauseMessage();
  }

  /**
   * @return <code>true</code> when all tracked regions are shown at the element, not only at the
   *         points where something happens
   */
  public boolean showAllTrackedRegions( IFlowPathElementPointer pathElement ) {
    // The answer depends only on whether the element lies in a loop.
    return _enforcer._extension.showAllTrackedRegions( pathElement.getPathElement().getCfgElement().getLoopDescriptor() != null );
  }

  @Override
  public TwoPassesPresentationProvider.ElementInformation createElementInformation( PresentationInformation presentationInformation,
                                                                                    IFlowPathElementPointer pathElement ) {
    // Elements marked "N" show no values unless all regions are shown. The violation end always
    // shows its values.
    if( !showAllTrackedRegions( pathElement ) && "N".equals( presentationInformation.getPointDescription() ) //$NON-NLS-1$
        && !pathElement.equals( _violation.getEnd() ) ) {
      // nothing happens to the index here: no values are shown
      _trackedRegions = new ArrayList<References.Reference>();
      // The tracked regions were emptied just before this call, because the current
      // _trackedRegions is passed into the element information.
      return createImportantValuesInfo( presentationInformation, pathElement, new ArrayList<References.Reference>() );
    }
    return super.createElementInformation( presentationInformation, pathElement );
  }

  @Override
  protected TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo( PresentationInformation presentationInformation,
                                                                                        IFlowPathElementPointer pathElement,
                                                                                        Collection<References.Reference> importantValues ) {
    return new ContextElementInfo( pathElement, presentationInformation, importantValues, _trackedRegions );
  }

  /**
   * Element information whose tracked values at the violation point are the interval of the index,
   * as the dumping context words it.
   */
  private final class ContextElementInfo extends BoundsCheckingElementInfo {

    ContextElementInfo( IFlowPathElementPointer pathElement, PresentationInformation presentation,
                        Collection<References.Reference> importantValues, Collection<References.Reference> tracked ) {
      super( pathElement, presentation, importantValues, tracked );
    }

    @Override
    protected String dumpTrackedValues() {
      String sTracked = super.dumpTrackedValues();
      // The context may reword the tracked values only at the violation end. Empty text is passed
      // as null, and a null result keeps the default text.
      if( _pathElement.equals( _violation.getEnd() ) ) {
        String sDumped = _contextDumper.dumpTrackedRegions( sTracked.length() > 0 ? sTracked : null );
        if( sDumped != null ) {
          return sDumped;
        }
      }
      return sTracked;
    }
  }

  /**
   * Dumps the messages of a violation with a dumping context.
   */
  public static class ContextDumper {

    private final MessageDumpingContext _context;
    private final BoundsCheckingRuleState _state;

    public ContextDumper( MessageDumpingContext context, BoundsCheckingRuleState state ) {
      // Without a context a default one is used, so _context is never null.
      _context = context != null ? context : new MessageDumpingContext();
      _state = state;
    }

    public MessageDumpingContext getContext() {
      return _context;
    }

    public String dumpErrorMessage( IViolation violation ) {
      return UOverflowMessageDumper.dumpErrorMessage( _state, violation, _context );
    }

    /**
     * @return the tracked regions as the context shows them, or <code>null</code>
     */
    public String dumpTrackedRegions( String sTrackedRegions ) {
      // The dumping context may return null.
      return _context.dumpTrackedRegions( _state, sTrackedRegions );
    }
  }
}
