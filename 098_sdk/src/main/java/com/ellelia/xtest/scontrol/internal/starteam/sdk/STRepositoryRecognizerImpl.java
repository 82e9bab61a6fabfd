/*
 * Checks whether the SDK can run in this JVM by trying to build a ClientContext. checkAvailability
 * returns null when that works. Otherwise it returns a message that separates the case of a 32-bit
 * library on a 64-bit platform from general unavailability. The base class receives a new
 * ElementsFactoryImpl.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.starteam.Messages;
import com.ellelia.xtest.scontrol.internal.starteam.STRepositoryRecognizer;
import com.starbase.starteam.ClientContext;

public class STRepositoryRecognizerImpl extends STRepositoryRecognizer {

  public STRepositoryRecognizerImpl(IScmPreferences preferences_) {
    super(preferences_, new ElementsFactoryImpl());
  }

  @Override
  public String checkAvailability() {
    try {
      // Failures such as UnsatisfiedLinkError surface here. Any Throwable thrown by this
      // constructor marks the SDK as unavailable.
      new ClientContext(); // the first "harmful" operation
      return null; // Recognized
    }
    catch (Throwable thr_) { // UnsatisfiedLinkError is Error - needed catch
      Logger.getLogger().warn(thr_);
      return is32bitSDKon64bitPlatform(thr_)
          ? STARTEAM_UNSUPPORTED_JVM
          : Messages.STARTEAM_NOT_AVAILABLE_MSG;
    }
  }

  private static final String STARTEAM_UNSUPPORTED_JVM = "StarTeam SDK requires 32-bit JVM";

  /**
   * Returns true only when the OS arch is x86_64 and some throwable in the cause chain has a
   * message containing the quoted text. For example, that error on x86_64 yields true and the
   * specific message, while the same error on another arch yields false and the generic message.
   */
  private static boolean is32bitSDKon64bitPlatform(Throwable thr_) {
    if (!USystem.isOSArch_x86_64()) {
      return false;
    }
    for (; thr_ != null; thr_ = thr_.getCause()) {
      String msg = thr_.getMessage();
      // message reported when a 32-bit native library is loaded by a 64-bit JVM
      if (msg != null && msg.contains("Can't load IA 32-bit .dll on a AMD 64-bit platform")) {
        return true;
      }
    }
    return false;
  }

}
