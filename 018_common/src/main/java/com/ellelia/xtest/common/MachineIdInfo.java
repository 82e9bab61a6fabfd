package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IMachineIdInfo;
import com.ellelia.xtest.common.vm.EVMType;

/**
 * Immutable description of a machine identifier; the two constructors decide whether vmType is
 * set.
 */
public final class MachineIdInfo implements IMachineIdInfo {
  
  public enum Type {Default, ExternalLock, VM};
  
  public enum Status {OK, UnknownError, NoAdminPrivileges};

  /**
   * Architecture.
   */
  public final String arch;
  /**
   * Identifier, not an absolute &quot;true&quot; platform identifier.
   */
  public final int id;
  /**
   * Type of the relevant information.
   */
  public final Type type;
  /**
   * VM type in case id concerns a VM (for other cases - null)
   */
  public final EVMType vmType;
  /**
   * Status of attempt to gather the relevant information.
   */
  public final Status status;
  
  /*
   * @param arch architecture
   * @param id machine id, not an absolute &quot;true&quot; platform identifier
   * @param type type of the relevant information (neither VM constructor must be used)
   * @param status status of attempt to gather the relevant information
   */
  MachineIdInfo(String arch, int id, Type type, Status status) {
    // Only Default and ExternalLock are accepted here; VM entries must go through the EVMType
    // constructor so vmType is never null for them.
    if (!Type.Default.equals(type) && !Type.ExternalLock.equals(type)) {
      throw new IllegalArgumentException("Illegal machine id type.");
    }

    this.arch = arch;
    this.id = id;
    this.type = type;
    this.vmType = null;
    this.status = status;
  }

  /*
   * Creates instance concerning machine in VM.
   * @param arch architecture
   * @param id machine id, not an absolute &quot;true&quot; platform identifier
   * @param vmType type of the VM in which the id was generated
   * @param status status of attempt to gather the relevant information
   */
  MachineIdInfo(String arch, int id, EVMType vmType, Status status) {
    this.arch = arch;
    this.id = id;
    // Type is forced to VM so getEnv can read vmType.displayName.
    this.type = Type.VM;
    this.vmType = vmType;
    this.status = status;
  }

  /*
   * @see com.ellelia.xtest.common.api.IMachineIdInfo#getMachineId()
   */
  public String getMachineId() {
    // The machine id string is the same as toString, so changing that format changes the
    // identifier.
    return toString();
  }
  
  /*
   * @see com.ellelia.xtest.common.api.IMachineIdInfo#getEnv()
   */
  public String getEnv() {
    switch (type) {
    case Default:
      return "Default";
    case VM:
      return vmType.displayName;
    case ExternalLock:
      return "External Lock";
    default:
      return "Default";
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString () {
    StringBuffer sbResult = new StringBuffer();
    sbResult.append(arch);
    sbResult.append('-');
    // For example arch "x86" and id 255 give "x86-ff"; negative ids print as eight hex digits of
    // the two's complement.
    sbResult.append(Integer.toHexString(id));
    return sbResult.toString();
  }
}
