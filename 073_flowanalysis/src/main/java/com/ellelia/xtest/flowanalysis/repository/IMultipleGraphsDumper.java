/*
 * Receives method infos that ended up with several graphs, reports them on dump and forgets them
 * on clear; EMPTY ignores every call, so callers need no null checks.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;

interface IMultipleGraphsDumper {
  
  public static final IMultipleGraphsDumper EMPTY = new IMultipleGraphsDumper() {

    public void add( String sMethodId, IMethodInfo info ) {
      // NO-OP
    }

    public void dump() {
      // NO-OP
    }

    public void clear() {
      // NO-OP
    }

  };

  public void add( String sMethodId, IMethodInfo info );
  
  public void dump();
  
  public void clear();

}
