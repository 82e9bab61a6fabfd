package com.ellelia.xtest.testassist.api.objectstate;

import com.ellelia.xtest.testassist.api.flow.MethodCall;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UObjectStateNode {
    
    private UObjectStateNode (){
    }

    /**
     * Extract class name from the string of declared parameter types.
     * 
     * <p>Sample string:
     * <code>(java.lang.Integer,java.lang.String)</code>. Returned substring in such
     * case would be <code>(Integer,String)</code>.</p>
     * 
     * @param paramTypes string with declared parameter types
     * @param fullName if <code>true</code> full names of the types (with package
     * components), otherwise only last name components
     * @return string with parameter types names separated by commas
     */
    public static String parseParamTypeNames (String paramTypes , boolean fullName) {

        // Full names are wanted, so the input is returned unchanged, even when it is null.
        if(fullName) {
            return paramTypes;
        }
        
        // paramTypes must not be null here. Every run of word characters and dots is reduced to
        // its last segment, and the text between runs is copied as it is.
        final StringBuilder buff = new StringBuilder(paramTypes.length());
        final Matcher m = Pattern.compile("[\\w_\\.]+").matcher(paramTypes);
        int start = 0;
        
        while(m.find()) {
            if(start != m.start()) {
                // The separators between names, such as brackets and commas, are kept.
                buff.append(paramTypes.substring(start, m.start()));
            }
            
            final String name = m.group();
            final int idx = name.lastIndexOf('.');
            
            if (idx != -1) {                
                buff.append(name.substring(idx+1));
            } else {
                buff.append(name);
            }
            
            start = m.end();
        }
        
        if(start != paramTypes.length()) {
            buff.append(paramTypes.substring(start, paramTypes.length()));
        }

        return buff.toString();
    }
    
    /**
     * This returns the first root of the call that matches both objectType and argNumber, or null
     * if none matches.
     */
    public static ObjectStateRootNode getObjectStateRoot(
            MethodCall cCall, 
            ObjectStateRootNode.ObjectType objectType, 
            int argNumber ) {
        
        final List<ObjectStateRootNode> rootNodes = 
            cCall.getInputData().getObjectStateTrees(cCall);
        
        for (final ObjectStateRootNode rootNode : rootNodes) {

            if (rootNode.getObjectType() == objectType) {
                
                if (rootNode.getArgNumber() == argNumber) {
                    return rootNode;
                }
            }
        }
        
        return null;
    }
    
}
