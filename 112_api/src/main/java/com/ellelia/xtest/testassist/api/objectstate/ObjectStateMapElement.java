package com.ellelia.xtest.testassist.api.objectstate;

public class ObjectStateMapElement extends ObjectStateRegularNode{

    /**
     * This is the value half of a map entry; the node itself holds the key.
     */
    private final ObjectStateRegularNode _correspondingValue;
    
    /**
     * The ObjectStateMapElement createChild method has been implemented to create a deep clone of the
     * node in order to be able to fill the parent of this node properly.
     * 
     * 
     * @param newParent - the new parent of this node. This cannot be filled within the node itself, because
     * of immutability (it's a new object, that also uses another object, which is different from every other).
     * @param mapElement - the map element to be cloned.
     */
    public ObjectStateMapElement(
            AbstractObjectStateNode newParent, 
            ObjectStateMapElement mapElement) {
        
        // The key is copied as this entry and the value is copied beside it, each under newParent
        // and along with their children.
        super(
                        newParent, 
                        mapElement);
                
        _correspondingValue = new ObjectStateRegularNode(
                        newParent, 
                        mapElement.getCorrespondingValueNode());
        
    }
    
    /**
     * The entry takes its parent and all attributes from keyNode; its flags are always -1,
     * whatever the key held.
     */
    public ObjectStateMapElement(ObjectStateRegularNode keyNode, ObjectStateRegularNode valueNode) {
        
        super (keyNode.getParent(),
                keyNode.getKind(),
                keyNode.getInstanceId(),
                keyNode.getClassId(),
                -1,  //flags are not used here
                keyNode.getType(),
                keyNode.getName(),
                keyNode.getValue(),
                keyNode.isNull(),
                keyNode.getLength(),
                keyNode.getHash(),
                keyNode.getParamTypes(),
                keyNode.getInputData());
        
        _correspondingValue = valueNode;
    }
    
    /**
     * @return the correspondingValue
     */
    public ObjectStateRegularNode getCorrespondingValueNode() {
        return _correspondingValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The value node is part of identity, so entries with equal keys but different values are
        // not equal.
        result = prime * result + ((_correspondingValue == null) ? 0 : _correspondingValue.hashCode());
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
        ObjectStateMapElement other = (ObjectStateMapElement) obj;
        if (_correspondingValue == null) {
            if (other._correspondingValue != null)
                return false;
        } else if (!_correspondingValue.equals(other._correspondingValue))
            return false;
        return true;
    }
}
