/*
 * Labels the elements of a value-not-used violation path and builds the violation's cause and
 * point messages from its named paths and its merge flag. getPresentation picks a label by
 * comparing the requested pointer with the first and last element pointers of the violation's flow
 * path. calculatePresentations0 does no work, so each result is computed on demand from the stored
 * violation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.common.containers.SerializablePair;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

/**
 * Presentation provider for value not used rule.
 *
 */
public class ValueNotUsedPresentationProvider extends AbstractPresentationProvider{

  /**
   * The violation to present.
   */
  private final IViolation _violation;
  
  /**
   * Creates instance.
   * @param path the path to present
   * @param violation the violation location
   */
  protected ValueNotUsedPresentationProvider(FinishedFlowPath path, IViolation violation){
    super(path);
    _violation = violation;
  }
  

  @Override
  protected void calculatePresentations0() throws PresentationException{
  }
  
  @Override
  public ElementPresentation getPresentation(IFlowPathElementPointer pathElement){
    // Without merging, only the first element is expected to be asked for. With several named
    // paths the first element gets "P" and any other element gets "C". With a single named path
    // the first element gets "CP".
    if (!_violation.isMergeNamedPaths()){
      if (_violation.getNamedPaths().size() > 1){
        if (_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
          return new ElementPresentation("P", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new ElementPresentation("C", ""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      
      if (_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
        return new ElementPresentation("CP", ""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Reached only with one unmerged named path and an element other than the first; it still
      // returns an "N" label so the caller always receives a presentation.
      Logger.INSTANCE.warn("Unexpected violation element in VOVR rule");
      return new ElementPresentation("N", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // With merged paths the first element gets "P", the last gets "C" and everything between gets
    // "N". If the first and last pointers are equal, "P" wins because it is tested first.
    if (_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
      return new ElementPresentation("P", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (_violation.getPath().getFlowPath().getLastElementPointer().equals(pathElement)){
      return new ElementPresentation("C", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return new ElementPresentation("N", ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String getCauseMessage(IViolation violation){
    if (violation.isMergeNamedPaths()) {
	  return Messages.PATH_END_POINT;
	}
	if (violation.getNamedPaths().size() > 1) {
	  return Messages.VALUE_UNUSED_CAUSE;
	}
	// One unmerged named path: the String held as the first member of its pair is the message.
	// This needs at least one named path whose entry is a SerializablePair.
	return (String)((SerializablePair)violation.getNamedPaths().get(0)).getFirst();
  }

  @Override
  public String getPointMessage(IViolation violation){
	// This is the same condition as the single-path case of getCauseMessage, so in that case the
	// cause and point messages are the same text.
	if (!violation.isMergeNamedPaths() && (violation.getNamedPaths().size() == 1)) {
	  return (String)((SerializablePair)violation.getNamedPaths().get(0)).getFirst();
    }
    return Messages.VALUE_UNUSED_POINT;
  }
}
