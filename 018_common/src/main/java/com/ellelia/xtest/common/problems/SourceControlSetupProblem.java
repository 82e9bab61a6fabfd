/*
 * Collects source-control and authorship failures, plus plain messages, as one setup problem.
 * Problems with equal setup-problem keys merge through add, which appends the other problem's
 * lists and keeps the higher severity. getErrors then builds the list shown to the user: messages
 * from explained exceptions first, then the others, then the stored messages, capped at MAX_ERRORS
 * entries.
 */
package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents Source Control problems during setup (e.g. source control
 * authorship cannot be assigned because of wrong password)
 */
public class SourceControlSetupProblem extends AbstractSetupProblem implements IMergableSetupResult {

  private final List<AuthorshipComputerException> _authorshipErrorsList = new ArrayList<AuthorshipComputerException>();
  private final List<SourceControlException> _scmErrorsList = new ArrayList<SourceControlException>();
  private final List<String> _errorMessages = new ArrayList<String>();

  /**
   * Passing a null input makes getTitle fall back to the generic source-control title.
   */
  public SourceControlSetupProblem( AuthorshipComputerException exc ) {
    this( null, exc );
  }

  public SourceControlSetupProblem( SourceControlException exc ) {
    this( Messages.SOURCE_CONTROL_PROBLEMS, 1 );
    _scmErrorsList.add( exc );
  }

  public SourceControlSetupProblem( String sMessage ) {
    this( Messages.SOURCE_CONTROL_PROBLEMS, sMessage, 1 );
  }

  /**
   * Lets subclasses supply their own problem type, which the private constructors fix to
   * "SourceControl".
   */
  protected SourceControlSetupProblem( String sType, String sTitle, String sMessage, int severity ) {
    super( sType, sTitle, severity );
    _errorMessages.add( sMessage );
  }

  private SourceControlSetupProblem( String sTitle, String sMessage, int severity ) {
    this( sTitle, severity );
    _errorMessages.add( sMessage );
  }

  /**
   * The title depends on both the input and the exception cause (see getTitle), so it is computed
   * before delegation.
   */
  public SourceControlSetupProblem( ITestableInput input, AuthorshipComputerException exc ) {
    this( getTitle( input, exc ), 1 );
    _authorshipErrorsList.add( exc );
  }

  private SourceControlSetupProblem( String sTitle, int severity ) {
    super( "SourceControl", sTitle, severity );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "boxing" )
  @Override
  public boolean add( ISetupResult result ) {
    if( !( result instanceof SourceControlSetupProblem ) ) {
      return false;
    }
    // Merging is allowed only when both keys are equal, so problems with different titles or types
    // stay separate.
    if( !UObject.equals( AbstractSetupProblem.getSetupProblemKey( this ), AbstractSetupProblem.getSetupProblemKey( result ) ) ) {
      return false;
    }
    // Exception lists are appended in full, duplicates included; getErrors removes repeated
    // messages later.
    _authorshipErrorsList.addAll( ( (SourceControlSetupProblem)result )._authorshipErrorsList );
    _scmErrorsList.addAll( ( (SourceControlSetupProblem)result )._scmErrorsList );
    UCollection.addAllNew( _errorMessages, ( (SourceControlSetupProblem)result )._errorMessages );
    // Severity only ever rises during a merge, never falls.
    if( isHigherSeverity( result.getSeverity(), getSeverity() ) ) {
      setSeverity( result.getSeverity() );
    }
    return true;
  }

  /**
   * Returns a list of errors for {@code IAnalysisSetupFailureMsg} presentation in problems view.
   */
  @Override
  public synchronized String[] getErrors() {
    List<String> explainedErrors = new ArrayList<String>();
    List<String> unexplainedErrors = new ArrayList<String>();

    for( AuthorshipComputerException error : _authorshipErrorsList ) {
      Throwable cause = error.getCause();
      String sMessage = getErrorMessage( error );
      // An authorship error counts as explained only when its direct cause is an
      // ExplainedSourceControlException with a non-empty message. In that case getErrorMessage
      // returns the cause's message.
      boolean bExplainedMessage = ( cause instanceof ExplainedSourceControlException ) && UString.isNonEmpty( sMessage );

      if( bExplainedMessage ) {
        if( !explainedErrors.contains( sMessage ) ) {
          explainedErrors.add( sMessage );
        }
      } else {
        // Unexplained authorship errors use the exception's own getMessage, not the localized text
        // from getErrorMessage.
        sMessage = error.getMessage();
        if( !unexplainedErrors.contains( sMessage ) ) {
          unexplainedErrors.add( sMessage );
        }
      }
    }
    for( SourceControlException scmException : _scmErrorsList ) {
      String sMessage = getErrorMessage( scmException );
      // Unlike authorship errors, a source-control exception must itself be the explained type;
      // its cause is not consulted here.
      boolean bExplainedMessage = ( scmException instanceof ExplainedSourceControlException ) && UString.isNonEmpty( sMessage );

      if( bExplainedMessage ) {
        if( !explainedErrors.contains( sMessage ) ) {
          explainedErrors.add( sMessage );
        }
      } else {
        if( !unexplainedErrors.contains( sMessage ) ) {
          unexplainedErrors.add( sMessage );
        }
      }
    }

    // Each list is taken in order until MAX_ERRORS is reached. With 20 explained and 10
    // unexplained messages, the result holds all 20 explained plus the first 5 unexplained, and no
    // stored messages. Stored messages are not checked against exception messages, so the same
    // text can appear twice.
    List<String> result = new ArrayList<String>();
    for( String sError : explainedErrors ) {
      if( result.size() < MAX_ERRORS ) {
        result.add( sError );
      }
    }
    for( String sError : unexplainedErrors ) {
      if( result.size() < MAX_ERRORS ) {
        result.add( sError );
      }
    }
    for( String sMessage : _errorMessages ) {
      if( result.size() < MAX_ERRORS ) {
        result.add( sMessage );
      }
    }

    return result.toArray( new String[ result.size() ] ) ;
  }


  /**
   * Returns a message if the given <code>Exception</code> or its cause is of type <code>ExplainedSourceControlException</code>.<br>
   * Otherwise returns the localized message of an <code>AuthorshipComputerException</code> or <code>null</code>.
   *
   * @param exception The <code>Exception</code> to generate error message for.
   * @return The error message.
   */
  public static String getErrorMessage( Exception exception ) {
    ExplainedSourceControlException scException = null;
    if( exception instanceof ExplainedSourceControlException ) {
      scException = (ExplainedSourceControlException)exception;
    }
    // Only one cause level is inspected; an explained exception nested deeper is not found.
    if( scException == null && exception.getCause() instanceof ExplainedSourceControlException ) {
      scException = (ExplainedSourceControlException)exception.getCause();
    }
    if( scException != null ) {
      return scException.getMessage();
    }
    if( exception instanceof AuthorshipComputerException ) {
      AuthorshipComputerException ace = (AuthorshipComputerException)exception;
      return ace.getLocalizedMessage();
    }
    // Reached, for example, by a SourceControlException that is not explained and has no explained
    // cause.
    return null;
  }

  private static String getTitle( ITestableInput input, AuthorshipComputerException error ) {
    Throwable cause = error.getCause();
    if( cause instanceof ExplainedSourceControlException ) {
      return Messages.SOURCE_CONTROL_PROBLEMS;
    }
    // A project-specific title is used only when there is an input and the cause is not explained.
    if( input == null ) {
      return Messages.SOURCE_CONTROL_PROBLEMS;
    }
    return NLS.bind( Messages.SOURCE_CONTROL_PROBLEMS_IN_PROJECT, input.getName() );
  }

  /**
   * Caps the number of entries getErrors returns.
   */
  private static final int MAX_ERRORS = 25;
}
