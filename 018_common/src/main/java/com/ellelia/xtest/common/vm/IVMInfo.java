package com.ellelia.xtest.common.vm;

/**
 * Interface for VM metadata that is required for establishing Unique Machine Identifier.
 */
public interface IVMInfo {
    
    /**
     * Returns VM type.
     */
    EVMType getType();

    /**
     * Returns virtual machine ID.  The ID is populated based on its environment.
     */
    String getUUID();
    
    /**
     * Returns MachineId based on VM UUID.
     * @return machine ID of the current VM
     */
    int getMachineId();

    /**
     * Indicates if the VM ID cannot be used to identify a unique GA accounting instance.
     * @return true if the VM ID should not be used to uniquely identify an GA accounting instance.
     * @throws Exception
     */
    boolean isSessionInvalid() throws Exception;
}
