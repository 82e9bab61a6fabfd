package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Interface used to deliver proper implementation of pre-analyse logic.
 */
public interface IPreAnalyseLogic2 {

  /**
   * Intializes whole preanalisys procedure.
   * 
   * @param aServiceContext context.
   */
  void preInitialize( IParasoftServiceContext aServiceContext,
                      IProgressMonitor monitor ) throws InitializationFailedException;


  /**
   * Analyses method graph.
   */
  void analyzeGraph( IMethodCfg methodGraph,
                     IProgressMonitor monitor ) throws InitializationFailedException;


  /**
   * Gives a possibility to postprocess data after main graphs analyse.
   */
  void postInitialize( IProgressMonitor monitor ) throws InitializationFailedException;


  /**
   * Dump pre-analysis data
   */
  void dumpPreanalysisData( PreanalysisDumper dumper );
}
