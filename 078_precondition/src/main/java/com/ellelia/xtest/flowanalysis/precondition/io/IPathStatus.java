/*
 * Holds the status strings a path can end with: still running, finished normally, cancelled, or
 * stopped by an exception, an invalid cast, a division by zero or a null dereference.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

public interface IPathStatus {

   public static final String NOT_FINISHED = "NOT_FINISHED";
   public static final String FINISHED = "FINISHED";
   public static final String CANCELLED = "CANCELLED";
   public static final String EXCEPTION_THROWN = "EXCEPTION_THROWN";
   public static final String INVALID_CAST = "INVALID_CAST";
   public static final String DIVISION_BY_ZERO = "DIVISION_BY_ZERO";
   public static final String NULL_POINTER_DEREFERENCE = "NULL_POINTER_DEREFERENCE";
}
