/*
 * Chooses a hardware key implementation by operating system and returns it only when its
 * getMachineId call gives a nonzero ID; otherwise it returns null, including on other systems. Any
 * failure is wrapped in an ExternalLockException, and a missing class or native library is logged
 * first.
 */
package com.ellelia.xtest.common.externallock;

import com.ellelia.xtest.common.UArch;

public final class ExternalLockFactory {


  private static final String KEY_OBJ = "Key.KeyObj";

  private static final String MODEV_OBJ = "modev.ModevObj";

  static public IExternalLock provideLock() throws ExternalLockException {
    try {
      IExternalLock uniKey = null;
      if(UArch.archIsWindows()){
        Class.forName(KEY_OBJ);
        uniKey = new UniKeyWin();
      }
      if(UArch.archIsLinux()){
        try{
          Class.forName(KEY_OBJ);
          uniKey = new UniKey2Linux();
        }
        catch(UnsatisfiedLinkError exc){
          Class.forName(MODEV_OBJ);
          uniKey = new UniKeyLinux();
        }
      }
      if(uniKey != null) {
        if (uniKey.getMachineId() != 0) {
          return uniKey;
        }
      }
      return null;
    }
    catch( ClassNotFoundException cne ) {
      Logger.getLogger().error("Cannot assign license with HASP key. Check if unikey library is on class path");
      throw new ExternalLockException(cne);
    } catch (UnsatisfiedLinkError ule) {
      Logger.getLogger().error("Cannot assign license with HASP key. Check if KeyJava native library is on java.library.path");
      throw new ExternalLockException(ule);
    } catch (Throwable thr) {
      throw new ExternalLockException(thr);
    }
  }

  /**
   * It is not meant to be instantiated.
   */
  private ExternalLockFactory() {
  }

}
