/*
 * Tracks failures for one repository and decides when source control should be switched off.
 * submitError records the failing path under its operation, keeps the first exceptions for
 * diagnostics and notes any UnrecoverableSourceControlException. isInvalid turns these into an
 * invalid flag that stays set until reset. All state changes are synchronized, so errors may be
 * submitted from several threads.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SourceControlState {
   private final RepositoryDescription _repositoryDescription;
   private boolean _bInvalid = false;
   /**
    * Failing paths per operation. Because these are sets, a path that fails repeatedly in one
    * operation counts only once toward the limit.
    */
   private final Map<String, Set<String>> _errors = DefaultMap.defaultSetMap();
   private final List<SourceControlException> _exceptions = new ArrayList<>();
   private String _sUnrecoverableError = null;
   
   /**
    * Number of distinct failing paths in a single operation that disables source control; it also
    * caps the number of stored exceptions.
    */
   static final int MIN_EXCEPTIONS_TO_DISABLE_SC = 20;
   private final static int MAX_EXCEPTIONS_FOR_DIAGNOSTICS = MIN_EXCEPTIONS_TO_DISABLE_SC;

   SourceControlState(RepositoryDescription repositoryDescription) {
      _repositoryDescription = repositoryDescription;
   }

   synchronized void submitError(String sOperation, String sAbsolutePath, SourceControlException e) {
      _errors.get(sOperation).add(sAbsolutePath);
      // Only the first 20 exceptions are kept; later errors still count through _errors.
      if (_exceptions.size() < MAX_EXCEPTIONS_FOR_DIAGNOSTICS) {
         _exceptions.add(e);
      }
      if (e instanceof UnrecoverableSourceControlException) {
         _sUnrecoverableError = e.getMessage();
      }
   }

   /**
    * Clears the flags and the per-operation paths but leaves the stored exceptions in place.
    */
   synchronized void reset() {
      _bInvalid = false;
      _sUnrecoverableError = null;
      _errors.clear();
   }

   synchronized void resetOperation(String sOperation) {
      _errors.get(sOperation).clear();
   }

   /**
    * Once disabled it answers true without rechecking. For example, 20 distinct paths failing
    * under one operation name disable source control even if other operations are clean, while 19
    * do not.
    */
   synchronized boolean isInvalid() {
      if (_bInvalid) {
         return true;
      }
      if (_sUnrecoverableError != null) {
         Logger.getLogger().warn("DISABLING BROKEN SOURCE CONTROL: " + _repositoryDescription.toString()); //$NON-NLS-1$
         Logger.getLogger().warn("Unrecoverable error: " + _sUnrecoverableError); //$NON-NLS-1$
         _bInvalid = true;
         return true;
      }
      List<Set<String>> copy = new ArrayList<>(_errors.values());
      for (Set<String> opErrors : copy) {
         if (opErrors.size() >= MIN_EXCEPTIONS_TO_DISABLE_SC) {
            Logger.getLogger().warn("DISABLING BROKEN SOURCE CONTROL: " + _repositoryDescription.toString()); //$NON-NLS-1$
            Logger.getLogger().warn("Exceptions limit per operation exceeded: " + opErrors.size()); //$NON-NLS-1$
            _bInvalid = true;
            break;
         }
      }
      return _bInvalid;
   }

   boolean isUnrecoverableError() {
      if (_sUnrecoverableError != null) {
         return true;
      }
      return false;
   }
   
   List<SourceControlException> getExceptions(){
      return _exceptions;
   }
}
