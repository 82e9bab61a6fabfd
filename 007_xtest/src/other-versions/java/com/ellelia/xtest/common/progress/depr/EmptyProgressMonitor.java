/*
 * Shared monitor that ignores every call, never reports cancellation and refuses every listener,
 * so it holds no state at all.
 */
package com.ellelia.xtest.common.progress.depr;

/**
 * Default monitor implementation which do nothing.
 *
 */
@Deprecated
public final class EmptyProgressMonitor implements IParasoftProgressMonitor {

   /**
    * The only instance, since the constructor is private.
    */
   public static final EmptyProgressMonitor INSTANCE = new EmptyProgressMonitor();

   private EmptyProgressMonitor() {}

   @Override
   public void beginTask( String sName, int totalWork ) {}

   @Override
   public void done() {}

   @Override
   public boolean isCanceled() {
      return false;
   }

   @Override
   public void setCanceled( boolean bValue ) {}

   @Override
   public boolean addCancelListener( ICancelable listener ) {
      return false;
   }

   @Override
   public boolean removeCancelListener( ICancelable listener ) {
      return false;
   }

   @Override
   public void setTaskName( String sName ) {}

   @Override
   public void subTask( String sName ) {}

   @Override
   public void worked( int work ) {}

   @Override
   public void internalWorked( double work ) {}

   @Override
   public void detailSubTask( String name ) {}
}
