package com.ellelia.xtest.common.ui.actions;

/**
 * Radio action. This action can be checked or unchecked. If it is checked, other radio actions in this group 
 * should be unchecked. If it is unchecked but is the only action in a group, it should be checked.
 */
public interface IRadioAction extends IToggleAction {

}
