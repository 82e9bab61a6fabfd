package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IMachineIdInfo;
import com.ellelia.xtest.common.vm.EVMType;

/********************************************************************
 * Immutable description of the machine, used for computing machine ID.
 * One of the basic parameters are: <br>
 *   - architecture name <br>
 *   - ID number unique for the machine <br>
 *   - additional machine dependant info, comprising type of machine (Default, ExternalLock, VM)
 ********************************************************************/
public final class MachineIdInfo implements IMachineIdInfo {
  /**
   * This constructor takes only the non-VM types; VM must use the EVMType constructor so that
   * vmType is set.
   */
  MachineIdInfo(String arch, int id, MachineIdInfo.Type type, MachineIdInfo.Status status) {
    if (MachineIdInfo.Type.Default.equals(type) || MachineIdInfo.Type.ExternalLock.equals(type)) {
      this.arch = arch;
      this.id = id;
      this.type = type;
      this.vmType = null;
      this.status = status;
    } else {
      throw new IllegalArgumentException("Illegal machine id type.");
    }
  }

  /**
   * type is always VM here; vmType is stored as given.
   */
  MachineIdInfo(String arch, int id, EVMType vmType, MachineIdInfo.Status status) {
    this.arch = arch;
    this.id = id;
    this.type = Type.VM;
    this.vmType = vmType;
    this.status = status;
  }

  /**
   * Returns machine id
   * @return machine id
   */
  @Override
  public String getMachineId() {
    // The ID is the same text as toString, so changing that format changes every machine ID.
    return this.toString();
  }

  /**
   * Returns VM name
   * @return vmType.displayName if type is VM, fixed names for other types
   */
  @Override
  public String getEnv() {
    switch (type) {
      case ExternalLock:
        return "External Lock";
      case VM:
        // Relies on vmType being set, which the VM constructor does.
        return vmType.displayName;
      default:
      return "Default";
    }
  }

  /********************************************************************
   * Returned string contains the architecture name and the hexadecimal
   * machine number, separated by a dash.
   ********************************************************************/
  @Override
  public String toString() {
    StringBuffer sbResult = new StringBuffer();

    sbResult.append(arch);
    sbResult.append('-');
    // For example, arch "x86" and id 255 give "x86-ff". Negative ids show as eight hex digits.
    sbResult.append(Integer.toHexString(id));

    return sbResult.toString();
  }

  public enum Status {
    OK, UnknownError, NoAdminPrivileges
  }

  public enum Type {
    Default, ExternalLock, VM
  }

  public final String arch;
  public final int id; /* machine id */
  public final MachineIdInfo.Type type;

  // Set only for the VM type, null otherwise:
  public final EVMType vmType;
  public final MachineIdInfo.Status status;
}
