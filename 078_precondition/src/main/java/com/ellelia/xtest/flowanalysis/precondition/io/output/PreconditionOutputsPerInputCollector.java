package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups precondition outputs by the testable input whose graph produced them: the graphs of an
 * input are registered before it is analysed, and its outputs are taken out when it is finished.
 */
public final class PreconditionOutputsPerInputCollector extends PreconditionOutputsCollector {

  /**
   * A single shared instance. Outputs stay here until getAndRemoveOutputs takes them, so every
   * input that is analysed must be taken out.
   */
  public static final PreconditionOutputsPerInputCollector INSTANCE = new PreconditionOutputsPerInputCollector();

  private final Map<ICfgIdentifier, ITestableInput> _cfgToInput = new HashMap<ICfgIdentifier, ITestableInput>();
  private final Map<ITestableInput, List<PreconditionOutput>> _outputs =
    new LinkedHashMap<ITestableInput, List<PreconditionOutput>>();

  private PreconditionOutputsPerInputCollector() {
  }

  public synchronized void appendCfgIdToInput( ITestableInput input, ICfgIdentifier[] aIdentifiers ) {
    for( ICfgIdentifier identifier : aIdentifiers ) {
      // A graph registered again is moved to the newer input.
      _cfgToInput.put( identifier, input );
    }
  }

  /**
   * Files the output under the input of the graph; outputs of unknown graphs under no input.
   */
  @Override
  public synchronized void appendOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput ) {
    // A LinkedHashMap accepts a null key, so outputs of unregistered graphs collect under null and
    // can be taken with getAndRemoveOutputs(null).
    ITestableInput input = _cfgToInput.get( identifier );
    List<PreconditionOutput> outputs = _outputs.get( input );
    if( outputs == null ) {
      outputs = new ArrayList<PreconditionOutput>();
      _outputs.put( input, outputs );
    }
    outputs.add( preconditionOutput );
  }

  /**
   * Returns the outputs of the input (an empty list when there are none) and forgets them and the
   * graphs of the input.
   */
  public synchronized List<PreconditionOutput> getAndRemoveOutputs( ITestableInput input ) {
    List<PreconditionOutput> result = _outputs.remove( input );
    // Matches by identity or by equals, so a call with null also drops graphs that were registered
    // with a null input.
    _cfgToInput.values().removeIf( value -> value == input || ( value != null && value.equals( input ) ) );
    return result == null ? new ArrayList<PreconditionOutput>() : result;
  }
}
