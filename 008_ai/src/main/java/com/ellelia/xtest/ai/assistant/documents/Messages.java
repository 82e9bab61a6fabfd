/*
 * Declares four public static String fields for messages; the static block passes this class to
 * initMessages when it first loads, and the private constructor prevents instances.
 */
package com.ellelia.xtest.ai.assistant.documents;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
   static {
      initMessages( Messages.class );
   }

   private Messages() {}

   public static String OPENAI_ERROR_CONSTRUCTING_INDEX_DOCS_NOT_FOUND;
   public static String OPENAI_ERROR_CONSTRUCTING_INDEX;
   public static String OPENAI_ERROR_CONSTRUCTING_INDEX_LIMITED_CAPABILITY;
   public static String OPENAI_ERROR_EXECUTING_QUERY;
   
}
