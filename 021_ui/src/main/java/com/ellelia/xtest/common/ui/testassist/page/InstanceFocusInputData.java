package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.testassist.AssistantInputData;

/**
 * Command to focus calls including given object.
 */
public class InstanceFocusInputData extends AssistantInputData {
   /**
    * Id of the object whose calls will be focused.
    */
   private final long _instanceId;
   private final boolean _bFocusOn;

   /**
    * Creates new instance.
    *
    * @param instanceId id of object cought by new focus
    * @param bFocusOn <code>true</code> if object focus is on, <code>false</code> otherwise
    */
   InstanceFocusInputData(long instanceId, boolean bFocusOn) {
      // Both values are stored as given; the constructor is package-private.
      _instanceId = instanceId;
      _bFocusOn = bFocusOn;
   }

   long getInstanceId() {
      return _instanceId;
   }

   /**
    * Is focus's kind of icon is to be set on the focus button
    */
   boolean isFocusOn() {
      return _bFocusOn;
   }
}
