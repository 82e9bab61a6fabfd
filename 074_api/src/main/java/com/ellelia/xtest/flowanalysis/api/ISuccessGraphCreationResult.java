package com.ellelia.xtest.flowanalysis.api;

/**
 * Successful graph creation result.
 */
public interface ISuccessGraphCreationResult extends IGraphCreationResult
{
   /** 
    * Empty results array.
    */
   public static final ISuccessGraphCreationResult[] EMPTY = new ISuccessGraphCreationResult[ 0 ];
}
