package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.testassist.AssistantInputData;

/**
 * Components of STC focusing {@link ResultUI}.
 */
class FocusInputData extends AssistantInputData {
   private final ResultUI _resultUI;
   /**
    * Per the constructor doc, true means focus is currently off and will be turned on.
    */
   private final boolean _bNextFocusOn;

   /**
    * Creates new instance.
    *
    * @param resultUI UI data already selected in STC button
    * @param bNextFocusOn <code>true</code> if current focus is off, false otherwise
    */
   FocusInputData(ResultUI resultUI, boolean bNextFocusOn) {
      // Both values are stored as given, without checks.
      _resultUI = resultUI;
      _bNextFocusOn = bNextFocusOn;
   }

   /**
    * UI data to be focused.
    */
   public ResultUI getResultUI() {
      return _resultUI;
   }

   /**
    * Is focus's kind of icon is to be set on the focus button.
    */
   public boolean isNewFocusOn() {
      return _bNextFocusOn;
   }
}
