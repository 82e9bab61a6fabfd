package com.ellelia.jtest.parser.api.utils;

import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.parser.api.IParsedUnitWrapper;
import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Collections;

/**
 * Creates the setup problems of the inputs the parser could not parse.
 */
public final class CompilationSetupProblemFactory {

  private static final String _PROBLEM_TYPE = "Compilation"; //$NON-NLS-1$

  private CompilationSetupProblemFactory() {}

  /**
   * @param wrapper the parse result of an input which was not parsed
   * @return the setup problem of the input
   */
  public static Collection<IResult> createSetupProblem( IParsedUnitWrapper<?> wrapper ) {
    IResource resource = wrapper.getResource();
    // A wrapper without a resource still gives a problem, named "?".
    String sName = resource != null ? resource.getName() : "?"; //$NON-NLS-1$
    // Always exactly one problem per unparsed input.
    return Collections.<IResult>singletonList( new ParseProblem( "Cannot parse " + sName ) ); //$NON-NLS-1$
  }

  private static final class ParseProblem extends AbstractSetupProblem {

    ParseProblem( String sMessage ) {
      super( _PROBLEM_TYPE, sMessage, 1 );
    }

    @Override
    public String[] getErrors() {
      // No separate error lines; the message holds the input name.
      return new String[0];
    }
  }
}
