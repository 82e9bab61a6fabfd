package com.ellelia.xtest.testassist.api.objectstate;

import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;

/**
 * See the constructor for this class for more information about creation and fields of this class.
 * See the docs of the top class for more information about the fields.
 */
public class ObjectStateRegularNode extends AbstractObjectStateNode{

    //Attributes related to the state of the node
    private final String _name; //local variable or parameter name
    
    /**
     * This constructor has no value; the node gets kind Normal, class id -1 and default
     * attributes.
     */
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            long instanceId,  
            String type,
            String name,
            FlowTreeInputData inputData) {
        
        this (parent, instanceId, type, name, null, inputData);
    }
    
    /**
     * This constructor allows to create a deep clone of a node.
     * This must be carried out to modifying an existing node object and putting it into different tree.
     * 
     * @param newParent - the new parent of this node. This cannot be filled within the node itself, because
     * of immutability (it's a new object, that also uses another object, which is different from every other).
     * @param oldNode - the node to be cloned.
     */
    public ObjectStateRegularNode(
            AbstractObjectStateNode newParent, 
            ObjectStateRegularNode oldNode) {
        
        // Name and every attribute are copied; only the parent is replaced.
        this (newParent,
                oldNode.getKind(),
                oldNode.getInstanceId(),
                oldNode.getClassId(),
                oldNode.getFlags(),
                oldNode.getType(),
                oldNode.getName(),
                oldNode.getValue(),

                oldNode.isNull(),
                oldNode.getLength(),
                oldNode.getHash(),
                oldNode.getParamTypes(),
                oldNode.getInputData());
        
        // Each child is copied with this new node as its parent, recursively, so no node is shared
        // between the old tree and the new one. A child that createChildNode cannot copy is
        // dropped.
        for (ObjectStateRegularNode child :oldNode.getChildren()) {
            addChild(AbstractObjectStateNode.createChildNode(child, this));
        }
    }
    
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            long instanceId,
            long classId,
            String name,
            String value,
            FlowTreeInputData inputData) {
        
        // The type is left null, so getComputedType resolves it from classId.
        this (
                parent, 
                ObjectKind.Normal, 
                instanceId,
                classId,
                -1, //flags not available
                null, 
                name, 
                value, 
                false,
                -1, 
                -1, 
                null,
                inputData);
    }
    
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            long instanceId,  
            String type,
            String name,
            String value,
            FlowTreeInputData inputData) {
        
        // The class id is -1, so getComputedType relies on the given type or the parent.
        this (
                parent, 
                ObjectKind.Normal, 
                instanceId,
                -1L, //class Id not available
                -1, //flags not available
                type, 
                name, 
                value, 
                false,
                -1, 
                -1, 
                null,
                inputData);
    }
    
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            ObjectKind kind,
            long instanceId,  
            String type,
            String name,
            String value,
            boolean isNull,
            int length,
            int hash,
            FlowTreeInputData inputData) {
        
        this (
                parent, 
                kind, 
                instanceId,
                -1L, //class Id not available
                -1, //flags not available
                type, 
                name, 
                value, 
                isNull,
                length, 
                hash, 
                null,
                inputData);
    }
    
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            ObjectKind kind,
            long instanceId,  
            long classId,
            String name,
            String value,
            boolean isNull,
            int length,
            int hash,
            FlowTreeInputData inputData) {
        
        this (
                parent, 
                kind, 
                instanceId,
                classId,
                -1, //flags not available
                null, 
                name, 
                value, 
                isNull,
                length, 
                hash, 
                null,
                inputData);
    }

    
    /**
     * This is the full constructor; note that its order of isNull, length and hash differs from
     * the superclass, which takes hash, length, isNull.
     */
    public ObjectStateRegularNode(
            AbstractObjectStateNode parent,
            ObjectKind kind,
            long instanceId,
            long classId,
            int flags,
            String type,
            String name,
            String value,
            boolean isNull,
            int length,
            int hash,
            String paramTypes,
            FlowTreeInputData inputData) {
        
        super (
                parent, 
                kind, 
                instanceId, 
                classId,
                flags, 
                type, 
                value, 
                hash, 
                length, 
                isNull, 
                paramTypes,
                inputData);
        
        _name         = name;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return _name;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder ();
        
        builder.append(getClass().getName()).append(": name=").append(_name).append(", ");
        builder.append(super.toString());
        
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The name takes part in identity on top of the base attributes.
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObjectStateRegularNode other = (ObjectStateRegularNode) obj;
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;
        return true;
    }
    
}
