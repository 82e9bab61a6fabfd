/*
 * Toolbar action that leaves ResultFocused or InstanceFocused state by requesting Idle with an
 * input object matching the state being left. Enablement is tracked two ways: isEnabled reads the
 * current state, and a listener registered in the constructor calls setEnabled on every state
 * event.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.actions.ParasoftAction;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantInputData;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.IAssistantListener;
import com.ellelia.xtest.common.ui.testassist.UTRunType;

public class UnfocusAction extends ParasoftAction {

  public UnfocusAction() {
    setLabel( "Remove Focus" ); //$NON-NLS-1$
    setImage( UCommonImageProvider.getInstance().getImage( "actions/remove.gif" ) ); //$NON-NLS-1$
    
    // The listener is registered on the shared AssistantCore, so enablement follows state changes
    // even when isEnabled is not asked.
    AssistantCore.getInstance().addListener( new AssistantStateListener() );
  }

  @Override
  public boolean isEnabled() {
    if( AssistantCore.getInstance().getAssistantState() != AssistantState.ResultFocused && 
        AssistantCore.getInstance().getAssistantState() != AssistantState.InstanceFocused ) {
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    AssistantState assistantState = AssistantCore.getInstance().getAssistantState();
    AssistantInputData inputData = null;
    // The input type matches the state being left: FocusInputData for result focus and
    // InstanceFocusInputData for instance focus, each with the values shown.
    if( assistantState == AssistantState.ResultFocused ) {
      inputData = new FocusInputData( null, false ); 
    }
    if( assistantState == AssistantState.InstanceFocused ) {
      inputData = new InstanceFocusInputData( -1L, false ); 
    }
    // In any other state no request is made, so run does nothing.
    if( inputData != null ) {
      AssistantCore.getInstance().requestState( AssistantState.Idle, inputData );
    }
  }
  
  /**
   * Assistant state change listener.
   */
  private class AssistantStateListener implements IAssistantListener {
    public void stateEvent( AssistantState oldState, AssistantState state, AssistantInputData data ) {
      boolean bEnabled = state == AssistantState.ResultFocused ||
                         state == AssistantState.InstanceFocused;
      UnfocusAction.this.setEnabled( bEnabled );
    }
    /**
     * Run callbacks are ignored; only state changes affect this action.
     */
    public void runStarted( UTRunType runType ) {} 
    public void runEvent( UTRunType runType, AssistantInputData result ) {}
    public void runFinished( UTRunType runType, AssistantInputData result ) {}
  }

}
