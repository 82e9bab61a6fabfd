/*
 * Abstract base for graph-creation errors bound to one model method. It keeps the method for
 * getMethod and offers createMessage so that subclasses append the method to their text.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelMethod;

public abstract class LocalGraphCreationException extends GraphCreationException {

   private static final long serialVersionUID = 3248599282716827976L;

   private IModelMethod      _method          = null;

   protected LocalGraphCreationException( IModelMethod method, String sMessage, Throwable cause ) {
      super( sMessage, cause );
      _method = method;
   }

   public final IModelMethod getMethod() {
      return _method;
   }

   /**
    * Joins the text, the shared line-separator constant, then "for method: " and the method's
    * string form.
    */
   protected static String createMessage( IModelMethod method, String sMessage ) {
      return sMessage + IStringConstants.LINE_SEPARATOR + "for method: " + method;
   }

}
