/*
 * Describes one node in a tree of recorded object state: its own fields are immutable, and its
 * list of children can still grow. Nodes link upward through a parent reference and downward
 * through children, and getRoot follows parents until it reaches a node without one. When a field
 * is missing, several getters fall back on the shared FlowTreeInputData. The computed value and
 * the shortened flag come from instance info found by instance id. The computed type comes from
 * the class id or from the parent's kind and parameter types. createChildNode copies a node under
 * a new parent, and the subclass copy constructors call it back for each child, so whole subtrees
 * are copied.
 */
package com.ellelia.xtest.testassist.api.objectstate;

import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;
import com.ellelia.xtest.testassist.api.flow.info.ClassInfo;
import com.ellelia.xtest.testassist.api.flow.info.InstanceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Object state information for an instance.
 * These node classes can either represent complex objects or regular value objects.
 * Each node object can point to related nodes in order to construct a complex graph.
 */
public abstract class AbstractObjectStateNode {
    
    //node attributes:
    private final long _instanceId;
    /**
     * Together with the instance id above, -1 marks an id as unknown, as the shorter subclass
     * constructors pass; the getters that consult the input data skip the lookup for -1.
     */
    private final long _classId;   
    private final int _flags;
    private final String _type;
    private final String _value;
    /**
     * -1 when not recorded; toString then leaves it out.
     */
    private final int _hash; 
    /**
     * Item count for arrays and collections, or -1 when not recorded, in which case toString
     * leaves it out.
     */
    private final int _length; 
    private final boolean _isNull; 
    /**
     * Declared parameter type string; a child with neither its own type nor a usable class id
     * takes its computed type from this field of its parent.
     */
    private final String _paramTypes;
    
    /**
     * List of children nodes of this node.
     */
    private final List<ObjectStateRegularNode> _children = new ArrayList <ObjectStateRegularNode> ();
    
    //links & optional information
    /**
     * Parent of this node:
     */
    private final AbstractObjectStateNode _parent;

    /**
     * Never null, as the constructor enforces; the Array kind makes children without a type of
     * their own inherit this node's computed type.
     */
    private final ObjectKind _kind;

    //Attributes related to the whole data set
    /**
     * This is the reference to the whole set of data. When we create results in report
     * we need to put this reference to the result as well.
     */
    private final FlowTreeInputData _inputData;

    /**
     * The createChildNode(...) method shall only be used when
     * the node tree has to be copied to another parent object.
     * 
     * @param node the node to be copied
     * 
     * @param newParent
     *            the node to which attach the copied node
     *            
     * @return the copied node, or <code>null</code> if the node is of an unsupported type
     */
    public static ObjectStateRegularNode createChildNode( 
            AbstractObjectStateNode node,
            AbstractObjectStateNode newParent) {
        
        
        // The map element test must come first because ObjectStateMapElement extends
        // ObjectStateRegularNode; testing in the other order would copy a map element as a plain
        // node and lose its value node.
        if (node instanceof ObjectStateMapElement) {
            final ObjectStateMapElement correctNode = (ObjectStateMapElement)node;
            
            return new ObjectStateMapElement (
                newParent,
                correctNode);
        } else if (node instanceof ObjectStateRegularNode) {
            final ObjectStateRegularNode correctNode = (ObjectStateRegularNode)node;
            return new ObjectStateRegularNode (
                newParent,
                correctNode);
        } 
        
        // Reached for other node types such as a root node, and for a null node since instanceof
        // is false for null; addChild ignores the null result.
        return null;
    }
    
    public AbstractObjectStateNode(
            AbstractObjectStateNode parent,
            ObjectKind kind,
            long instanceId,
            long classId,
            int flags,
            String type,
            String value,
            int hash,
            int length,
            boolean isNull,
            String paramTypes,
            FlowTreeInputData inputData) {
        
        // Kind is required because equals, the type fallback and toString all rely on it.
        if (kind == null) {
            throw new IllegalArgumentException ("Null kind");
        }

        _parent       = parent;
        _kind         = kind;        
        _instanceId   = instanceId;
        _classId      = classId;
        _flags        = flags;
        _type         = type;
        _value        = value;
        _hash         = hash;
        _length       = length;
        _isNull       = isNull;
        _paramTypes   = paramTypes;
        _inputData    = inputData;
    }
    
    public int getFlags() {
        return _flags;
    }
    
    public long getClassId() {
        return _classId;
    }
    
    public FlowTreeInputData getInputData() {
        return _inputData;
    }

    public ObjectKind getKind() {
        return _kind;
    }
    
    /**
     * The list is final and created with the object, so only its size matters.
     */
    public boolean hasChildren() {
        if (_children != null && _children.size() > 0) {
            return true;
        }
        
        return false;
    }
    
    public AbstractObjectStateNode getParent() {
        return _parent;
    }
    
    /**
     * Walks up one parent per step, so a grandchild of the root takes two steps; for a root node
     * it returns the node itself.
     */
    public AbstractObjectStateNode getRoot() {
        
        AbstractObjectStateNode root = this;
        
        while (!root.isRoot()) {
            root =  root.getParent();
        }
        
        return root;
    }
    
    public boolean isRoot() {
        if (_parent == null) {
            return true;
        }

        return false;
    }

    public List<ObjectStateRegularNode> getChildren() {
        return _children;
    }

    public void addChild(ObjectStateRegularNode child) {
        if (child != null) {
            _children.add(child);
        }
    }
    
    public void addChildren(List<ObjectStateRegularNode> children) {
        
        for(ObjectStateRegularNode child: children) {
            addChild(child);
        }
    }

    public long getInstanceId() {
        return _instanceId;
    }

    public String getValue() {
        return _value;
    }

    /**
     * An explicit value wins; otherwise the string value of the recorded instance is used, and
     * null results when there is neither a value nor an instance id with input data.
     */
    public String getComputedValue() {
        
        if (_value != null) {
            return _value;
        }
        
        if (_instanceId != -1 && _inputData != null) {
            final InstanceInfo instanceInfo = _inputData.getInstanceInfo(_instanceId);
            return instanceInfo.getStringValue();
        }
        
        return null;
    }

    /**
     * @return whether the string value of the instance has been shortened
     */
    public boolean hasShortenedString() {
        // False when the instance cannot be looked up, because there is then no stored string to
        // have been shortened.
        if (_instanceId != -1 && _inputData != null) {
            final InstanceInfo instanceInfo = _inputData.getInstanceInfo(_instanceId);
            return instanceInfo.isShortened();
        }
        
        return false;
    }

    //TODO: difference between computed type and runtime type is not clear_
    public String getType() {
        return _type;
    }

    /**
     * Resolution order is the explicit type, then the class name from the class id, then the
     * parent. The parent branch runs only when the class id is -1 or there is no input data, so an
     * unknown class id yields null without trying the parent. A child of an Array node gets the
     * array's computed type. Otherwise a parent with paramTypes
     * "(java.lang.Integer,java.lang.String)" gives "(Integer,String)".
     */
    public String getComputedType() {
        
        if (_type != null) {
            return _type;
        }
        
        //First resolve using classId
        if (_classId != -1 && _inputData != null) {
            final ClassInfo classInfo = _inputData.getClassInfo(_classId);
            if(classInfo != null) {
                return classInfo.getName();
            }            

        } else if (_parent != null) {
            if (_parent.getKind() == ObjectKind.Array) {
                return _parent.getComputedType();
            }  else {
                //Then resolve using paramTypes
                final String paramTypes = _parent.getParamTypes();
                if (paramTypes != null) {
                    return UObjectStateNode.parseParamTypeNames(paramTypes, false);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Prefers the type of the recorded instance as formatted by the input data's display helper,
     * returning null if that instance is not found; without an instance id or input data it falls
     * back to the computed type.
     */
    public String getRuntimeType() {
        if (_instanceId != -1 && _inputData != null) {
            final InstanceInfo instanceInfo = _inputData.getInstanceInfo(_instanceId);
            if(instanceInfo == null) {
                return null;
            }
            
            final String runtimeType = _inputData.getInfoDisplay().formatType(instanceInfo, true);
            return runtimeType;
        }
        
        return getComputedType();
    }

    /**
     * @return the isNull
     */
    public boolean isNull() {
        return _isNull;
    }

    /**
     * @return the length ( for arrays and collections: number of items)
     */
    public int getLength() {
        return _length;
    }

    /**
     * @return the hash
     */
    public int getHash() {
        return _hash;
    }

    /**
     * @return the paramTypes
     */
    public String getParamTypes() {
        return _paramTypes;
    }
    
    public static enum ObjectKind {
        Normal, Complex, Array, Collection, Map, Mock;
    }
    
    /**
     * Includes the parent's hash, so computing it walks the whole parent chain; children and input
     * data are excluded, so adding children does not change the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (_classId ^ (_classId >>> 32));
        result = prime * result + _hash;
        result = prime * result + (int) (_instanceId ^ (_instanceId >>> 32));
        result = prime * result + _flags;
        result = prime * result + (_isNull ? 1231 : 1237);
        result = prime * result + ((_kind == null) ? 0 : _kind.hashCode());
        result = prime * result + _length;
        result = prime * result + ((_paramTypes == null) ? 0 : _paramTypes.hashCode());
        result = prime * result + ((_parent == null) ? 0 : _parent.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        result = prime * result + ((_value == null) ? 0 : _value.hashCode());
        return result;
    }

    /**
     * Exact class match means a map element never equals a plain node with the same fields;
     * parents are compared recursively up to the root, while children and input data are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractObjectStateNode other = (AbstractObjectStateNode) obj;
        if (_classId != other._classId)
            return false;
        if (_flags != other._flags)
            return false;
        if (_hash != other._hash)
            return false;
        if (_instanceId != other._instanceId)
            return false;
        if (_isNull != other._isNull)
            return false;
        if (_kind != other._kind)
            return false;
        if (_length != other._length)
            return false;
        if (_paramTypes == null) {
            if (other._paramTypes != null)
                return false;
        } else if (!_paramTypes.equals(other._paramTypes))
            return false;
        if (_parent == null) {
            if (other._parent != null)
                return false;
        } else if (!_parent.equals(other._parent))
            return false;
        if (_type == null) {
            if (other._type != null)
                return false;
        } else if (!_type.equals(other._type))
            return false;
        if (_value == null) {
            if (other._value != null)
                return false;
        } else if (!_value.equals(other._value))
            return false;
        return true;
    }

    /**
     * Prints kind, instance id and type always, and the other fields only when they differ from
     * their defaults: null value, -1 hash or length, false isNull, null paramTypes.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("_kind=").append(_kind)
            .append(", _instanceId=").append(_instanceId)
            .append(", _type=").append(_type);

        if (_value != null) {
            builder.append(", _value=").append(_value);
        }
        if (_hash != -1) {
            builder.append(", _hash=").append(_hash);
        }
        if (_length != -1) {
            builder.append(", _length=").append(_length);
        }
        if (_isNull) {
            builder.append(", _isNull=").append(_isNull);
        }
        if (_paramTypes != null) {
            builder.append(", _paramTypes=").append(_paramTypes);
        }

        return builder.toString();
    }
}
