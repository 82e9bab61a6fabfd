package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ControlFlowElement;


import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bit flags for control flow elements, stored in one long, plus helpers to set, test and print
 * them.
 */
public final class UCfeFlags {
    /**
     * Holds only static constants and helpers; no instances.
     */
    private UCfeFlags(){}

    /**
     * Lists the names of every public constant whose bits are all set in flags, comma separated,
     * in ascending numeric order of the constant. Composite constants such as INSIDE_LOOP_FLAGS
     * also appear when all their bits are present; zero flags give an empty string.
     */
    public static String getFlagsPresentation(long flags){
        // Zero flags leave this empty, so "" is returned.
        final StringBuilder sbFlags = new StringBuilder();
        // The TreeMap iterates keys in ascending order, and every constant is positive, so names
        // come out from lowest bit upward. Example: flags 0x21 give
        // "LOOP_ENTERING,LOOP_CONDITION".
        for( final Map.Entry<Long, String> entry : _FLAG_NAMES.entrySet() ){
            long flag = entry.getKey().longValue();
            // Requires all bits of the constant, so a multi-bit mask only matches when fully
            // present.
            if( (flag&flags) == flag ){
                // A comma goes before every name except the first, so the text has no trailing
                // separator.
                if( sbFlags.length() != 0 ){
                    sbFlags.append(',');
                }
                sbFlags.append(entry.getValue());
            }
        }
        return sbFlags.toString();
    }

    /**
     * Sets or clears the given bits and writes the result back; other bits are kept.
     */
    public static void setFlag(ControlFlowElement cfe, long flag, boolean bValue){
        // Reads the current bits first so that bits outside flag are kept.
        long flags = cfe.getFlags();
        if( bValue ){
            flags |= flag;
        }else{
            // Example: flags 0b0110 with flag 0b0010 cleared give 0b0100.
            flags &= ~flag;
        }
        // Written back, so this changes the element passed in.
        cfe.setFlags(flags);
    }

    /**
     * True only when every bit of flag is set; a flag of zero always yields true.
     */
    public static boolean testFlag(IControlFlowElement cfe, long flag) {
       // Passing a mask such as INSIDE_LOOP_FLAGS requires all four loop bits at once; use isAnyOf
       // to test for any of them.
       return (cfe.getFlags() & flag) == flag;
    }

    /**
     * True when at least one bit of flags is set; a mask of zero always yields false.
     */
    public static boolean isAnyOf(IControlFlowElement cfge, long flags) {
       // Example: a mask of LOOP_BODY | LOOP_UPDATE is true when either bit is set.
       return (cfge.getFlags() & flags) != 0;
    }

    //Entering into loop section
    public static final long LOOP_ENTERING                     = 0x1l;
    //Element related to loop condition
    public static final long LOOP_CONDITION                    = 1 << 5;
    //Element related to loop body
    public static final long LOOP_BODY                         = 1 << 9;
    //Element related to loop iteration (loop update)
    public static final long LOOP_UPDATE                       = 1 << 12;
    //Branch should be processed as loop branch
    public static final long LOOP_BRANCH                       = 1 << 14;
    /**
     * Mask covering the loop condition, body, update and branch bits, but not LOOP_ENTERING.
     */
    public static final long INSIDE_LOOP_FLAGS                 = LOOP_CONDITION | LOOP_BODY | LOOP_UPDATE | LOOP_BRANCH;
    /**
     * Bits from 1 << 1 up to 1 << 30 use int shifts, which stay positive; 1 << 31 as an int would
     * be negative and widen to a long with all high bits set, so bits from 31 on must use 1l.
     */
    public static final long HIDDEN                            = (1 << 1);
    /**
     * Each constant must occupy its own value, or getFlagsPresentation loses one of the names.
     */
    public static final long SWITCH_EXPLICIT_DEFAULT           = (1 << 2);
    public static final long DEALLOCATION_ARRAY                = (1 << 3);
    public static final long CALL_VIRTUAL                      = (1 << 4);
    //occur for declaration statements
    public static final long DECLARATION                       = (1 << 7);
    public static final long DEFAULT_DEFINITION                = (1 << 8);
    public static final long COMPILER_GENERATED                = (1 << 10);
    public static final long MACROS                            = (1 << 11);

    public static final long IF_CONTROL                        = (1 << 13);
    public static final long TEMPORARIES_USED_LATER            = (1 << 16);
    public static final long VIRTUAL_INIT_CONSTRUCTOR_CALL     = (1 << 17);
    public static final long INSIDE_SWITCH_FLAGS               = (1 << 18);
    public static final long NO_RETURN                         = (1 << 19);
    public static final long RETURN_VALUE_UNUSED               = (1 << 21);
    public static final long NEW_ALLOCATION_INITIALIZER        = (1 << 22);
    public static final long DEREFERENCE_CAST                  = (1 << 23);
    public static final long L_FLAG_AS_OPERATOR                = (1 << 24);
    public static final long L_FLAG_DYNAMIC_CAST               = (1 << 25);
    public static final long L_FLAG_NO_DEREF                   = (1 << 26);
    public static final long L_FLAG_INJECTED                   = (1 << 27);
    public static final long GENERATED_FOR_DELETE_OPERATION    = (1 << 28);
    public static final long CATCH_ASSERTION_HINT              = (1 << 29);
    public static final long MACROS_PLAIN                      = (1 << 30);
    /**
     * Uses a long shift: as an int, 1 << 31 is negative and would widen to a long with bits 31 to
     * 63 set.
     */
    public static final long GENERATED_CODE                    = (1l << 31);
    public static final long SWITCH_CASE_CODE                  = (1l << 32);
    public static final long ASSERT_NOT_NULL_METHOD            = (1l << 33);
    public static final long L_FLAG_DYNAMIC_CAST_INITIAL_ASSIGNMENT = (1l << 34);
    public static final long L_FLAG_USE_OF_TYPEID              = (1l << 35);
    public static final long LOOP_POST_CONDITION               = (1l << 36);
    public static final long METHOD_REFERENCE_GENERATED_CODE   = (1l << 37);
    public static final long CONSTEXPR_IF_CONDITION            = (1l << 38);
    public static final long VACUOUS_DESTRUCTOR                = (1l << 39);
    public static final long SWITCH_DEREFERENCE_CALL           = (1l << 40);
    public static final long FUNCTION_FAILED                   = (1l << 41);
    public static final long FUNCTION_SUCCESS                  = (1l << 42);

    //Find field names
    private final static Map<Long, String> _FLAG_NAMES = new TreeMap<>();

    static {
        // getFields returns only public fields, and every public field here is a static long, so
        // each gets an entry keyed by its value. Two constants sharing one value would keep only
        // the last name put.
        for( final Field field : UCfeFlags.class.getFields() ){
            // getFields does not list the private _FLAG_NAMES map, so only the flag constants are
            // read.
            try{
                // Static fields need no instance, hence the null argument. This block must stay
                // after the map's declaration, because static initializers run in textual order
                // and the map would still be null otherwise.
                _FLAG_NAMES.put(Long.valueOf(field.getLong(null)), field.getName());
            }catch( final IllegalArgumentException | IllegalAccessException e ){
                // Any failure to read a constant aborts class initialization.
                throw new ParasoftRuntimeException(e);
            }
        }
    }

    /**
     * Tests one bit from a raw flags value, so it needs no element.
     */
    public static boolean isAsOperator(long flags) {
        return (flags & L_FLAG_AS_OPERATOR) != 0;
    }

    /**
     * Tests one bit from a raw flags value, so it needs no element.
     */
    public static boolean isDynamicCast(long flags) {
        return (flags & L_FLAG_DYNAMIC_CAST) != 0;
    }
}
