/*
 * Cancels a growing flow path when two consecutively added elements come from source files that a
 * configured matcher pair declares cannot run in one program run. The constructor reads the
 * impossible-paths preference once and turns each active row into a pair of file-path matchers.
 * Each growth event then tests the newest element's file against a pair's first matcher and the
 * file of the element added before it against the second.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.matchers.UModelMatching;
import com.ellelia.xtest.language.api.models.IElementInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Verifies if code cannot be executed in the same program run based on the
 * "impossiblePaths" preference.
 */
public class SeparateCodePartsValidator extends PathGrowthListener {

  /**
   * Order inside a pair matters: a pair (A, B) cancels a step from a file matched by B into one
   * matched by A, but not the step from A into B.
   */
  private List<Pair<AbstractSimpleMatcher<?>, AbstractSimpleMatcher<?>>> _impossiblePathsList;

  /**
   * Creates validator.
   */
  public SeparateCodePartsValidator() {
    initValidator();
  }

  /**
   * Initializes the helper object.
   */
  private void initValidator() {
    _impossiblePathsList = new ArrayList<>();
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( "com.ellelia.xtest.checker.flowanalysis.impossiblePaths", //$NON-NLS-1$
                                                                            null );
    List<IElementInfo> result = UTableViewer.decodePrefStoreDescriptorForMethods( "com.ellelia.xtest.checker.flowanalysis.impossiblePaths", //$NON-NLS-1$
                                                                                  sValue,
                                                                                  false );
    for( IElementInfo elementInfo : result ) {
      // Inactive rows add no pair, so an empty or fully inactive preference leaves the list empty
      // and every path continues.
      if( elementInfo.isActive() ) {
        AbstractSimpleMatcher<?> first = UModelMatching.createSimpleMatcher( elementInfo.getProperty( "first" ) //$NON-NLS-1$
          .getValue(), true );
        AbstractSimpleMatcher<?> second = UModelMatching.createSimpleMatcher( elementInfo.getProperty( "second" ) //$NON-NLS-1$
          .getValue(), true );
        _impossiblePathsList.add( new Pair<AbstractSimpleMatcher<?>, AbstractSimpleMatcher<?>>( first, second ) );
      }
    }
  }

  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    if( event.getPath().getSize() < 2 ) { // only the two last elements are compared
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    SourceLocation last = event.getLastAdded().getPathElement().getCfgElement().getSourceLocation();
    SourceLocation prev = event.getPreviousAddedElement( event.getLastAdded() )
      .getPathElement()
      .getCfgElement()
      .getSourceLocation();
    // An element without a source location cannot be tied to a file, so the path is never cut at
    // it.
    if( last == null || prev == null ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    for( Pair<AbstractSimpleMatcher<?>, AbstractSimpleMatcher<?>> pair : _impossiblePathsList ) {
      // Absolute file paths are matched, and the first matching pair ends the path without
      // checking later pairs.
      if( ((AbstractSimpleMatcher)pair.getFirst()).matches( last.getFile().getAbsolutePath() )
        && ((AbstractSimpleMatcher)pair.getSecond()).matches( prev.getFile().getAbsolutePath() ) ) {
        return PathBuildingInstruction.CANCEL_PATH_SEPARATE_CODE_PARTS;
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }
}
