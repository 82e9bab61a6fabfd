package com.ellelia.xtest.common.ui.wizards;

import com.ellelia.xtest.common.ui.application.IPreferenceUIFactory;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.images.IXTestImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for all Parasoft's wizards.
 */
public abstract class XWizard {

  private final String _sName;
  private final IXTestImage _image;
  private final List<XWizardPage> _pages = new ArrayList<>();

  protected final IWizardUI _wizardUI;

  /**
   * Normally, wizard does not store its data in {@link #performFinish()} method. However in
   * some cases UI should set this flag to <b>true</b>, so all wizard pages will be called with
   * their {@link XWizardPage#applyIsPressed()}.
   **/
  protected boolean _bStoreStateOnFinish = false;

  /**
   * The wizard UI comes from the application factory and may be null, in which case initialization
   * is skipped.
   */
  protected XWizard(String sName, IXTestImage image) {
    _sName = sName;
    _image = image;
    IPreferenceUIFactory preferenceUIFactory = UUIApplication.get().getPreferenceUIFactory();
    _wizardUI = preferenceUIFactory.createWizardUI();
    if( _wizardUI!=null ) {
      _wizardUI.initialize(this);
    }
  }

  public String getName() {
    return _sName;
  }

  public IXTestImage getImage() {
    return _image;
  }

  public boolean open() {
    // Pages are added only when the wizard opens, so the page UI is created before the dialog is
    // shown.
    addPages();
    return _wizardUI.open();
  }

  /**
   * Perform finish action when the Finish button has been pressed.
   * @return always true
   */
  public boolean performFinish() {
    // Pages apply their stored state only when this flag is set; otherwise finishing does not
    // store page data.
    if( _bStoreStateOnFinish ) {
      for( XWizardPage page : _pages ) {
        page.applyIsPressed();
      }
    }
    return true;
  }

  /**
   * Performs cancel operation when the wizard dialog has been cancelled. The default
   * implementation of this framework method does nothing and returns {@code true}. Subclasses may
   * override this method to perform additional clean-up operations.
   * @return {@code true} to indicate the cancel request was accepted, and
   * {@code false} to indicate that the cancel request was refused
   */
  public boolean performCancel() {
    return true;
  }

  /**
   * Adds pages to wizard. Should call {@link #addPage(XWizardPage)} method.
   */
  protected abstract void addPages();

  /**
   * Page order in the list follows the order of calls, which also decides the order of
   * applyIsPressed on finish.
   */
  protected final void addPage( XWizardPage page ) {
    _pages.add( page );
    // Each page receives its UI and editors factory at the moment it is added, before the dialog
    // opens.
    IWizardPageUI ui = _wizardUI.createPageUI(page);
    page.setPreferencePageUI(ui);
    page.setEditorsFactory(UUIApplication.get().getXEditorsFactory());
  }
  
  /**
   * Pages are matched by exact id; the first match is returned, and an unknown id throws
   * IllegalArgumentException.
   */
  public XWizardPage getPage( String sPageId ) {
    for( XWizardPage page : _pages ) {
      if(page.getPageId().equals(sPageId)) {
        return page;
      }
    }
    // page should be always found
    throw new IllegalArgumentException("Page " + sPageId + " not found in " + getName());
  }
}
