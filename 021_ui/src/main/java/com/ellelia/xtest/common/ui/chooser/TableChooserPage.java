package com.ellelia.xtest.common.ui.chooser;

import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.Selection;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Class implementing generic page that allows to choose elements from a table. 
 * The elements are supplied by an <code>IChooserItemProvider</code>; the initial 
 * selection can be customized by overriding {@link #getInitialSelection(IChooserItem[])}. 
 */
public class TableChooserPage extends XControlsPage {

  
  /** Preferences for table chooser.*/
  protected TableChooserPreferences _tableChooserPrefs;
  
  
  
  /**
   * Creates <code>TableChooserPage</code> object.
   * @param preferenceStore 
   * @param pageUI 
   * @param xEditorsFactory 
   * @param itemsProvider 
   * @param sKey the key for this chooser
   */
  public TableChooserPage(IParasoftPreferenceStore preferenceStore, 
                          IXControlsPageUI pageUI, 
                          IXEditorsFactory xEditorsFactory, 
                          IChooserItemProvider itemsProvider,
                          String sKey) {
    
    super(preferenceStore, pageUI, xEditorsFactory);
    
    // Runs after the superclass constructor, so overridable calls made from that constructor see
    // _tableChooserPrefs still null.
    setupTableChooserPreferences(itemsProvider, sKey);
  }

  
  /**
   * Method used to create and setup preferences for this table chooser.
   * @param itemsProvider
   * @param sKey
   */
  protected void setupTableChooserPreferences(IChooserItemProvider itemsProvider, String sKey) {
    _tableChooserPrefs = new TableChooserPreferences(itemsProvider, sKey);
    _tableChooserPrefs.setSelectionListener(new TableChooserPreferences.ITableSelectionListener() {
      
      @Override
      public void selectionChanged() {
        // do nothing
      }

      @Override
      public ISelection getInitialSelection(IChooserItem[] aAllItems) {
        // Routes the preferences' initial-selection request to this page's overridable method, so
        // subclasses control it.
        return TableChooserPage.this.getInitialSelection(aAllItems);
      }
    });
  }
  
  
  @Override
  public void addAllControls() {
    IXContainer mainContainer = getPageMainContainer();
    addControl(mainContainer);
  }

  
  /** 
   * Returns a <code>IXContainer</code> that will be placed in the layout-record of the page
   * (IXControlsPageUI.setLayout(IXControl[])).
   * @return Main container for this page.
   */
  
  public IXContainer getPageMainContainer() {
    
    // Each call builds a fresh set of controls and replaces the preferences' table viewer.
    return _tableChooserPrefs.createControls(_xEditorsFactory);
  }


  @Override
  public void initialize() {
    // Must follow getPageMainContainer, because initialize uses the table viewer made there.
    _tableChooserPrefs.initialize();
  }


  /**
   * Filters contents according to given filter pattern.
   * @param sPattern Pattern filter for items that are allowed.
   */
  public void filterContents(String sPattern) {
    _tableChooserPrefs.filterContents(sPattern);
  }
  
  /**
   * Sets the message that is shown above the table.
   */
  public void setMessage(String sMessage) {
    _tableChooserPrefs.setMessage(sMessage);
  }
  
  
  /** 
   * Returns the elements that are selected. 
   * @return Selected objects (<code>null</code> if the selection has not changed yet).
   */
  public Object[] getSelection() {
    return _tableChooserPrefs.getSelection();
  }
  
  /**
   * Used to return initial selection for displayed table. Method can be overriden to 
   * implement custom initial selection logic. Default is to return always first table element.
   */
  protected ISelection getInitialSelection(final IChooserItem[] aItems) {
    if (aItems!=null && aItems.length > 0){
      // Selects the first item; an empty or null array gives an empty selection.
      return new Selection(aItems[0]);
    }
    return new Selection();
  }
}
