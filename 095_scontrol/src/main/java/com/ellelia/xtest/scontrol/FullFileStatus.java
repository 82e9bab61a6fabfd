package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IFullFileStatus;

/**
 * @see com.ellelia.xtest.scontrol.api.IFullFileStatus
 */
public class FullFileStatus extends FileStatus implements IFullFileStatus {
   /** serialVersionUID */
   private static final long serialVersionUID = 1L;

   /** this revision */
   private final String _sWorkingRevision;

   /**
    * Ctor.
    */
   public FullFileStatus(boolean bControlled, boolean bModified, String sWorkingRevision) {
      super(bControlled, bModified);
      // Stored as given, null included; only toString of a controlled file reads it.
      _sWorkingRevision = sWorkingRevision;
   }

   /**
    * @see com.ellelia.xtest.scontrol.api.IFullFileStatus#getWorkingRevision()
    */
   public String getWorkingRevision() {
      return _sWorkingRevision;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString() {
      // return modifed status if file is controlled and including working revision
      // otherwise (i.e. only for not controlled file) return its default representation
      if(!isControlled()) {
         // Uncontrolled files ignore the working revision entirely and use the FileStatus
         // representation.
         return super.toString();
      }

      // Starts with char plus String, so '+' is string concatenation and yields e.g. ">1.2"; a
      // null revision gives ">null" here but null when unmodified.
      return isModified()
         ? '>' + getWorkingRevision() // ">1.2"
         : getWorkingRevision(); // "1.2"
   }
}
