/*
 * Builds single-bit flags and sets, clears and tests them in two places: the int flags of a token
 * and the low 32 bits of its light token. Each Flag subclass numbers its own instances from 0 with
 * a static counter, so the first NodeFlag and the first LightTokenFlag both get bit value 1 yet
 * apply to separate fields. The static int helpers at the bottom do the bit work for both nested
 * classes, and the light-token variants route through LightTokenUtil to reach the flag half.
 */
package com.ellelia.xtest.dupcode.api.util;

import com.ellelia.xtest.dupcode.api.IDupCodeToken;

/**
 * Flags helper.
 */
public final class FlagsUtil {

  private FlagsUtil() {
      //private contructor for util classes.
  }

  public static class Flag {
      
    private final int _flagValue;

    public Flag( int ordinal ) {
      // An ordinal of 3 gives 1 << 3 = 8; ordinals of 32 or more wrap around, because Java masks
      // int shift counts to five bits.
      _flagValue = 1 << ordinal;    
    }  

    public int getFlagValue() {
      return _flagValue;
    }

    /**
     * Converts flag value to string.
     * @return Flag value as string.
     */
    @Override
    public String toString() {
        return String.valueOf( getFlagValue() );
    }
  }

  public static class DupCodeTokenFlags {
    
    public static final Flag   OBJECT_LOCKED      = new NodeFlag();
  
    /**
     * Node flag setter helper.
     * @param node The node.
     * @param flag Flag to be set.
     */
    public static void setFlag( IDupCodeToken node, Flag flag ) {
      int flags = node.getFlags();
      node.setFlags( FlagsUtil.setFlag( flags, flag ) );    
    }

    /**
     * Node flag unsetter helper.
     * @param node The node.
     * @param flag Flag to be unset.
     */
    public static void unsetFlag( IDupCodeToken node, Flag flag ) {
      int flags = node.getFlags();    
      node.setFlags( FlagsUtil.unsetFlag( flags, flag ) );    
    }

    /**
     * Simple helper to get Flag status from node.
     * @param node The node.
     * @param flag Flag to get.
     * @return Flag status.
     */
    public static boolean isFlagSet( IDupCodeToken node, Flag flag ) {
      return FlagsUtil.isFlagSet( node.getFlags(), flag );
    }
    
    public static final class NodeFlag extends Flag {
      /**
       * OBJECT_LOCKED is created first, so it takes ordinal 0 and value 1.
       */
      private static int ordinal = 0;
      
      public NodeFlag() {
        super( ordinal++ );
      }
    }
  }

  public static class LightTokenFlags {

    public static final Flag END_OF_FILE = new LightTokenFlag();
    
    public static void setFlag( IDupCodeToken node, Flag flag ) {
      long oldToken = node.getLightToken();
      long newToken = setFlag( oldToken, flag );
      node.setLightToken( newToken );
    }

    public static long setFlag( long lightToken, Flag flag ) {
      // Only the low 32 bits change; newFlags keeps the lookup ID in the high half.
      int oldFlags = LightTokenUtil.getFlags( lightToken );
      int newFlags = FlagsUtil.setFlag( oldFlags, flag );
      long newToken = LightTokenUtil.newFlags( lightToken, newFlags );
      return newToken;
    }

    public static void unsetFlag( IDupCodeToken node, Flag flag ) {
      long oldToken = node.getLightToken();
      long newToken = unsetFlag( oldToken, flag );
      node.setLightToken( newToken );
    }

    public static long unsetFlag( long lightToken, Flag flag ) {
      int oldFlags = LightTokenUtil.getFlags( lightToken );
      int newFlags = FlagsUtil.unsetFlag( oldFlags, flag );
      long newToken = LightTokenUtil.newFlags( lightToken, newFlags );
      return newToken;
    }

    public static boolean isFlagSet( IDupCodeToken node, Flag flag ) {
      // A null token counts as having no flag set, while the other helpers here dereference node.
      if( node == null ) {
        return false;
      }
      return isFlagSet( node.getLightToken(), flag );
    }

    public static boolean isFlagSet( long lightToken, Flag flag ) {
      int flags = LightTokenUtil.getFlags( lightToken );
      return FlagsUtil.isFlagSet( flags, flag );
    }

    public static final class LightTokenFlag extends Flag {
      private static int ordinal = 0;
      
      public LightTokenFlag() {
        super( ordinal++ );
      }
    }

  }

  public static int setFlag( int flags, Flag flag ) {
      return flags | flag._flagValue;
  }

  public static int unsetFlag( int flags, Flag flag ) {
      // Clearing a flag that is not set leaves the value alone, e.g. 5 with value 2 stays 5.
      return flags & ~(flag._flagValue);
  }

  public static boolean isFlagSet( int flags, Flag flag ) {
      int result = flags & flag._flagValue;
      // Any overlap counts, e.g. 6 & 2 = 2 gives true.
      return result != 0 ? true : false;
  }
}
