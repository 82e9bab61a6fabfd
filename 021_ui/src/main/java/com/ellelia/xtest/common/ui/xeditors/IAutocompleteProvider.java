package com.ellelia.xtest.common.ui.xeditors;

/**
 * Represents class for getting and managing autocompletions
 * and autocompletions tooltip.
 */
public interface IAutocompleteProvider {

  /**
   * Get autocompletions for text field.
   *
   * @return autocompletions for text field.
   */
  public String[] getAutocompletes();

  /**
   * Get descriptions for autocompletions. These descriptions are shown
   * in dropdown list next to proposed completion.
   *
   * @return descriptions for autocompletions or <code>null</code> if
   * no descriptions are available.
   */
  public String[] getAutocompletesDescriptions();

  /**
   * Get tooltip for popup with autocompletions.
   *
   * @return tooltip for autocompletions.
   */
  public String getTooltip();

  /**
   * Gets the trigger character of this autocomplete. A starting character will trigger an
   * autocomplete popup.
   * 
   * @return the trigger character for autocompletes.
   * @deprecated use {@link #getStartingChars()} instead.
   */
  @Deprecated
  public char getStartingChar();

  /**
   * Gets the trigger characters of this autocomplete. A starting character will trigger an autocomplete popup.
   * Implementations can't use the character '\0', since it's used for termination of literal strings in
   * multiple languages.<br>
   * This method mimics {@link #getStartingChar()} while providing multiple starting characters.
   * 
   * @return the trigger characters for autocompletes.
   */
  char[] getStartingChars();

  /**
   * Get the filter which should be used for this autocomplete.
   *
   * @return the filter which should be used for this autocomplete.
   */
  public IAutocompleteFilter getFilter();

  /**
   * Add a new listener to listen to changes in the autocomplete proposals.
   * @param listener the listener to be added
   */
  public void setAutocompletesChangeListener( IAutocompletesChangeListener listener );
  
  /**
   * Default filter which simply looks if the proposal string begins with same string as contents of
   * editor.
   */
  abstract class DefaultFilter implements IAutocompleteFilter {
    @Override
    public boolean acceptsProposal( String contents, int position, String proposal ) {
      // A proposal shorter than the typed contents can never match, and checking length first
      // keeps substring from going out of range.
      if( proposal.length() >= contents.length() ) {
        // Case-insensitive prefix test: contents "ab" accepts proposal "ABC" but rejects "xab";
        // empty contents accepts every proposal. The position argument is not used here.
        if( proposal.substring( 0, contents.length() ).equalsIgnoreCase( contents ) ) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Interface of autocomplete filter. Filter is used to find out if current proposal should be
   * shown.
   */
  public interface IAutocompleteFilter {

    /**
     * Should determine whether the proposal can be accepted.
     * 
     * @param contents the text within the editor, with the parts of the proposal that the user has
     *        already typed
     * @param position the current cursor position within the document
     * @param proposal the content of the proposal
     * @return <code>true</code> if this proposal is valid
     */
    public boolean acceptsProposal( String contents, int position, String proposal );

    /**
     * Notify the filter that the proposal was accepted.
     * 
     * @param contents the text within the editor, with the parts of the proposal that the user has
     *        already typed
     * @param acceptedProposal the content of the proposal that was added to the text
     * @param selectionOffset the offset within the document used for setting the cursor location and/or
     *        selection, relative to the document prior to the change
     */
    public void proposalAccepted( String contents, String acceptedProposal, int selectionOffset );

  }

  /**
   * A listener called when changes are performed in the autocomplete strings. If you implement/use this listener,
   * please assure that you will not add autocomplete proposals in it to prevent eventually generated
   * loops. 
   */
  public interface IAutocompletesChangeListener {
    /**
     * Method to be implemented that is called when autocomplete proposals list was changed. Meant to inform
     * about changes, and update the dependent elements like tooltips describing for what the editor can be used. 
     */
    void autocompletesChanged();
  }

}
