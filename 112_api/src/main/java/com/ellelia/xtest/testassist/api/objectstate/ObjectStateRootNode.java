/*
 * Top node of an object-state tree, adding a call id, an object type that tells which recorded
 * object it describes, and an argument number. Every constructor passes a null parent, so isRoot
 * is true and getRoot returns the node itself. The copy constructor rebuilds a root under a new
 * object type and deep-copies its children so they point at the new root. equals and hashCode
 * extend the base comparison with the call id, object type and argument number, and toString adds
 * the call id and object type.
 */
package com.ellelia.xtest.testassist.api.objectstate;

import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;

public class ObjectStateRootNode extends AbstractObjectStateNode{

    private final long _callId;
    
    //The ObjectStates for the following ObjectTypes are available:
    private final ObjectType _objectType;
    /**
     * UObjectStateNode.getObjectStateRoot matches a root by object type and this number together,
     * so both must agree with the stored values for a lookup to find it.
     */
    private final int _argNumber;
    
    /**
     * Kind of object that the root node describes.
     * @see ObjectStateRootNode#getObjectType
     */
    public static enum ObjectType {
        This, ThisDelta, Argument, ArgumentDelta, Result
    }

    public ObjectStateRootNode(
            long instanceId,
            long classId,
            long callId,
            ObjectType objectType,
            ObjectKind kind,
            int argNumber,
            FlowTreeInputData inputData) {
        
        // Leaves type, value and paramTypes null, hash and length -1 and isNull false, so the type
        // is later resolved from the class id by getComputedType.
        this (
                instanceId, 
                classId, 
                callId, 
                objectType,
                kind, 
                argNumber, 
                null, 
                null, 
                -1, 
                -1, 
                false,
                null,
                inputData);
    }
    
    /**
     * Unlike the other constructors, this one keeps the old node's flags instead of passing -1.
     */
    public ObjectStateRootNode(
            ObjectStateRootNode oldNode,
            ObjectType newObjectType) {
        
        super (
                null, //no parent for this node.
                oldNode.getKind(), 
                oldNode.getInstanceId(), 
                oldNode.getClassId(),
                oldNode.getFlags(), 
                oldNode.getType(), 
                oldNode.getValue(), 
                oldNode.getHash(), 
                oldNode.getLength(), 
                oldNode.isNull(), 
                oldNode.getParamTypes(),
                oldNode.getInputData());
        
            _callId     = oldNode.getCallId();
            _objectType = newObjectType;
            _argNumber  = oldNode.getArgNumber();
            
            //Attach the children to this node:
            for (ObjectStateRegularNode child : oldNode.getChildren()) {
                // Each child is copied with this node as its parent, so the old tree is left
                // untouched and getRoot on a copied child returns the new root rather than the old
                // one.
                addChild(AbstractObjectStateNode.createChildNode(child, this));
            }
    }
    
    public ObjectStateRootNode(
            long instanceId,
            long classId,
            long callId,
            ObjectType objectType,
            ObjectKind kind,
            int argNumber,
            String type,
            String value,
            int hash, 
            int length, 
            boolean isNull, 
            String paramTypes,
            FlowTreeInputData inputData) {
        
        // Flags are always -1 here, so nodes built this way differ in equals and hashCode from
        // copies of nodes that carried flags.
        super (
                null, //no parent for this node.
                kind, 
                instanceId, 
                classId,
                -1,  //no flags available here
                type, 
                value, 
                hash, 
                length, 
                isNull, 
                paramTypes,
                inputData);
        
        _callId     = callId;
        _objectType = objectType;
        _argNumber  = argNumber;
    }
    
    public long getCallId() {
        return _callId;
    }
    
    /**
     * See the documentation within ObjectStateRootNode.ObjectType 
     * for information about possible return values.
     */
    public ObjectType getObjectType() {
        return _objectType;
    }
    
    public int getArgNumber() {
        return _argNumber;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder ();
        
        // The argument number is not printed, so two roots that differ only in it print alike.
        builder.append(getClass().getName()).append(": _callId=").append(_callId);
        builder.append(", _objectType=").append(_objectType).append(", ");
        builder.append(super.toString());
        
        return builder.toString();
    }
     

    /**
     * Extends the base hash, which for a root has no parent to walk, with the three root-only
     * fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + _argNumber;
        result = prime * result + (int) (_callId ^ (_callId >>> 32));
        result = prime * result + ((_objectType == null) ? 0 : _objectType.hashCode());
        return result;
    }

    /**
     * Two roots are equal only if the base fields, argument number, call id and object type all
     * match; children are not compared, so roots with different subtrees can still be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObjectStateRootNode other = (ObjectStateRootNode) obj;
        if (_argNumber != other._argNumber)
            return false;
        if (_callId != other._callId)
            return false;
        if (_objectType != other._objectType)
            return false;
        return true;
    }
    
}
