/*
 * Renders arbitrary objects as display strings bounded by a maximum length. The static entry
 * points build a fresh instance and call instanceToString. That method first tries cheap cases in
 * toString0Safe, then a class-name cache of known problematic classes shared by all instances,
 * then toString0Left. toString0Left handles built-ins, arrays, collections, maps and field
 * reflection, and recurses back into instanceToString for each element or field value. The
 * instance flags _problematic, _usedObjectToString and _trimmed record how far the result can be
 * relied on, and isExact reads them. Self-reference detection uses an identity set of containers
 * that one instance has already visited.
 */
package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.collections.IdentityHashSet;
import com.ellelia.xtest.common.reflect.ClassUtil;
import com.ellelia.xtest.common.reflect.GenericObjectValue;
import com.ellelia.xtest.common.reflect.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ToString
{
  /**
   * Suffix written after the count of skipped elements, giving text such as ",...6 more...".
   */
  private static final String MORE = " more...";

  private static final int DEFAULT_TRIM_SIZE = 256;
  
  // //////////////////////////////////////////////////////////////////////////
  // Static method API:
  // //////////////////////////////////////////////////////////////////////////

  /**
   * {@link #toString(Object, int) toString()} using the default trim size.
   */

  public static String toString(Object obj)
  {
    // Full (non-shallow) rendering, where every element and field value recurses through
    // instanceToString.
    return new ToString().instanceToString(obj);
  }

  /**
   * {@link #toString(Object) toString()} with a given trim size.
   *
   * @param trim_size
   *          Maximum length of the result before it gets trimmed.
   */

  public static String toString(Object obj, int trim_size)
  {
    return new ToString(trim_size, false).instanceToString(obj);
  }

  
  /**
   * Only displays the fields of an object, not the object itself, when doing a toString operation.
   * @param object
   * 
   * @return the field string
   */
  public static String toFieldsString(Object object)
  {
	  // Shallow mode only changes array, collection and map elements to simpleToString; field
	  // values of the object itself still go through instanceToString.
	  return new ToString(DEFAULT_TRIM_SIZE, true).instanceToFieldsString(object);
  }

  
  /**
   * Keyed by class name and shared by every instance and thread, with access guarded by
   * synchronizing on the map itself. The value is the placeholder returned in place of calling
   * that class's toString again. The shown code never removes entries.
   */
  private static final Map<String, String> PROBLEMATIC_TO_STRING = new HashMap<String, String>();

  /**
   * Uses <tt>.toString()</tt> of <tt>Object</tt>; identifies object uniquely.
   */

  public static String objectToString(Object obj)
  {
    if (obj == null) {
      return "null";
    }
    // Uses identityHashCode, so an overridden hashCode on the object has no effect on the output.
    return new StringBuilder(obj.getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(obj))).toString();
  }

  /**
   * Package name dropped from classname in <tt>ToString.objectToString()</tt>.
   */

  public static String shortObjectToString(Object obj)
  {
    String s = objectToString(obj);
    int index;
    // Cuts at the last dot, so "a.b.C@1f" becomes "C@1f"; nested classes keep their '$' part.
    if ((index = s.lastIndexOf('.')) != -1) {
      s = s.substring(index + 1);
    }
    return s;
  }

  /**
   * Simplistic <tt>toString()</tt> for primitives and wrappers and the like.
   * <P>
   * Fails on badly-behaved classes.
   */

  public static String simpleToString(Object obj)
  {
    if (obj == null) {
      return "null";
    }
    Class<?> cl = obj.getClass();
    if (ReflectionUtil.isPrimitive(cl)) {
      return obj.toString();
    }

    if (obj instanceof Number || obj instanceof CharSequence) {
      return obj.toString();
    }

    // Any other type falls back to the identity form, so no user-defined toString is ever invoked
    // here; shallow rendering depends on this.
    return objectToString(obj);
  }

  // //////////////////////////////////////////////////////////////////////////
  // Attributes:
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Calculated string representation.
   */

  public String _result = null;

  /**
   * Reason text when the object's <tt>toString()</tt> was found problematic.
   */

  public String _problematic = null;

  /**
   * Flag that is set to indicate that {@link Object#toString()} was used; also
   * taken over from objects handled by
   * {@link com.ellelia.xtest.common.reflect.GenericObjectValue}.
   */

  public boolean _usedObjectToString = false;

  /**
   * Set when the result got trimmed.
   */

  public boolean _trimmed = false;

  /**
   * Length threshold for every trim check; it stays 0 when the presaved-result constructor is
   * used.
   */
  private int _maxSize = 0;

  /**
   * Chooses simpleToString instead of instanceToString for container elements.
   */
  private final boolean _doShallow;

  // //////////////////////////////////////////////////////////////////////////
  // Constructors:
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Constructs an object that uses the default trim size.
   */

  public ToString()
  {
		this(DEFAULT_TRIM_SIZE, false);
  }

  public ToString(int max_size, boolean do_shallow)
  {
    _maxSize = max_size;
    _doShallow = do_shallow;
  }

  /**
   * Presaved result.
   * 
   * @param result
   *          Presaved result.
   */

  public ToString(String result)
  {
    // _maxSize stays 0 here, so if calculate is later called on this instance, any non-empty
    // rendering exceeds the limit.
    _result = result;
    _doShallow = false;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Interface methods:
  // //////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    // Null until calculate, toStringArgs or the presaved constructor sets it.
    return _result;
  }

  private void transferInfo(ToString from)
  {
    // Keeps the first problematic reason; the two boolean flags are only OR-ed in and never
    // cleared here.
    if (_problematic == null && from._problematic != null) {
      _problematic = from._problematic;
    }
    if (from._usedObjectToString) {
      _usedObjectToString = true;
    }
    if (from._trimmed) {
      _trimmed = true;
    }
  }

  /**
   * Whether the string representation is exact, i.e. neither problematic nor
   * trimmed.
   */

  public boolean isExact()
  {
    if (_problematic == null && !_trimmed) {
      return true;
    }
    return false;
  }

  /**
   * Calculates the {@link #_result} member variable.
   *
   * @return
   *   {@code this} for chaining.
   */

  public ToString calculate(Object obj)
  {
    _result = instanceToString(obj);
    return this;
  }

  private String instanceToString(Object obj)
  {
    // Safe code ahead.
    String tos = toString0Safe(obj);
    // A non-null result means a cheap case matched; since null input is one of those cases, obj is
    // non-null from here on.
    if (tos != null) {
      return tos;
    }

    String cn = obj.getClass().getName();

    String problematic;
    // On a cache hit the cached placeholder is returned and its toString is never called; setting
    // _problematic makes isExact false.
    synchronized (PROBLEMATIC_TO_STRING) {
      Object prob = PROBLEMATIC_TO_STRING.get(cn);
      if (prob != null) {
        _problematic = (String) prob;
        return (String) prob;
      }
      problematic = null;
    }

    try {
      // The timing covers all of toString0Left, including nested element rendering. A slow result
      // is still returned, but its class gets cached, so later renderings of that class return the
      // placeholder.
      long start_time = System.currentTimeMillis();
      tos = toString0Left(obj);
      long elapsed = System.currentTimeMillis() - start_time;
      // Trims only after the full string is built.
      if (tos.length() > _maxSize) {
        _trimmed = true;
        tos = UString.trimTo(tos, _maxSize);
      }
      if (elapsed > 200) {
        problematic = new StringBuilder("{N/A: ").append(cn).append(".toString() is too slow}").toString();
      }
    }
    catch (ThreadDeath td) {
      // ThreadDeath is rethrown so that stopping the thread still works; every other Throwable,
      // Errors included, becomes placeholder text.
      throw td;
    }
    catch (Throwable thr) {
      problematic = new StringBuilder("{N/A: ").append(cn).append(".toString() throws ").append(thr).append('}').toString();
      tos = problematic;
    }

    if (problematic != null) {
      _problematic = problematic;
      // The instance flag is always set, but the class is cached only if it passes
      // isProblematicCandidateClass.
      addProblematic(obj, problematic);
    }

    return tos;
  }

  private static void addProblematic(Object obj, String reason)
  {
    if (isProblematicCandidateClass(obj)) {
      synchronized (PROBLEMATIC_TO_STRING) {
        PROBLEMATIC_TO_STRING.put(obj.getClass().getName(), reason);
      }
    }
  }

  private static boolean isProblematicCandidateClass(Object obj)
  {
    Class<?> cl = obj.getClass();
    // The cache is keyed by class name, so excluding containers, JDK classes and buffer-like
    // writers keeps one slow or failing instance from blocking every other instance of that class.
    if (ReflectionUtil.isArray(cl) || obj instanceof Collection || obj instanceof Map) {
      return false;
    }
    String cn = cl.getName();
    if (cn.startsWith("java.lang.") || cn.startsWith("java.util.")) {
      return false;
    }
    else if (obj instanceof ByteArrayOutputStream || obj instanceof StringWriter) {
      return false;
    }
    else {
      return true;
    }
  }

  private String toString0Safe(Object obj)
  {
    if (obj == null) {
      return "null";
    }

    if (obj instanceof CharSequence) {
      // Quotes are added before trimming, so the limit counts them. Escaping happens after
      // trimming, so the escaped text can be longer than _maxSize.
      String s = new StringBuilder().append('"').append(obj.toString()).append('"').toString();
      if (s.length() > _maxSize) {
        _trimmed = true;
        s = UString.trimTo(s, _maxSize);
      }
      return MessageUtil.escapeForDisplay(s);
    }

    Class<?> cl = obj.getClass();

    if (ReflectionUtil.isPrimitive(cl)) {
      if (cl == char.class) {
        // Want character in single quotes, not double quotes like other
        // special-casers above.
        return new StringBuilder().append('\'').append(MessageUtil.escapeForDisplay(obj.toString())).append('\'').toString();
      }
      return obj.toString();
    }

    if (obj instanceof Number) {
      return obj.toString();
    }

    // Built-in object
    // Wrapper classes
    if (ClassUtil.isWrapperClass(cl)) {
      if (cl == Character.class) {
        return new StringBuilder().append('\'').append(MessageUtil.escapeForDisplay(obj.toString())).append('\'').toString();
      }
      else {
        return obj.toString();
      }
    }
    String cn = cl.getName();

    // Class
    if ("java.lang.Class".equals(cn)) {
      // Yields, for example, "java.lang.String.class, loaded by " followed by the loader's text
      // from BuiltinToStringProvider.
      Class cl_obj = (Class) obj;
      return new StringBuilder().append(cl_obj.getName()).append(".class, loaded by ").append(toStringClassLoader(cl_obj.getClassLoader())).toString();
    }

    // Well-known static reference
    if (obj == System.out) {
      return "System.out";
    }
    if (obj == System.err) {
      return "System.err";
    }
    if (obj == System.in) {
      return "System.in";
    }

    // Nested toString object

    if (obj instanceof GenericObjectValue) {
      GenericObjectValue gov = (GenericObjectValue) obj;
      // Reuses the precomputed result without recursing and merges its flags into this instance.
      transferInfo(gov._toString);
      return gov._toString._result;
    }

    // Null tells instanceToString to go on to the cache check and the full rendering.
    return null;

  }

  private String toString0Left(Object obj)
  {
    // Built-in (SDK) object
    /*
     * String and Class handled in Safe code.
     */
    String tos = BuiltinToStringProvider.toString(obj);
    if (tos != null) {
      return tos;
    }
    // Infinite recursion (self-reference)
    String self_ref = checkForSelfRef(obj);
    if (self_ref != null) {
      return self_ref;
    }
    // Reflection

    Class<?> cl = obj.getClass();

    // Arrays

    if (ReflectionUtil.isArray(cl)) {
      Class comp_cl = cl.getComponentType();

      // int and char arrays are appended directly; other primitive arrays box each element through
      // Array.get in toStringForArrayGeneric.
      if (comp_cl == int.class) {
        return toStringForArrayOfInt((int[]) obj);
      }
      if (comp_cl == char.class) {
        return toStringForArrayOfChar((char[]) obj);
      }
      if (ReflectionUtil.isPrimitive(comp_cl)) {
        return toStringForArrayGeneric(obj);
      }
      // The array is registered before its elements are rendered, so an array that contains itself
      // is caught.
      addPossibleSelfRef(obj);
      return toStringForArrayOfObjects((Object[]) obj);
    }

    // Collections
    if (obj instanceof Collection) {
      addPossibleSelfRef(obj);
      return toStringForCollection((Collection) obj);
    }
    // Maps
    if (obj instanceof Map) {
      addPossibleSelfRef(obj);
      return toStringForMap((Map) obj);
    }
    // Object.toString
    String cn = cl.getName();
    // Matches only objects whose exact class is Object, not subclasses.
    if ("java.lang.Object".equals(cn)) {
      _usedObjectToString = true;
      return obj.toString();
    }
    // Other classes
    if (ReflectionUtil.hasTrivialToString(obj)) {
      addPossibleSelfRef(obj);
      boolean was_trimmed = _trimmed;
      _trimmed = false;
      tos = instanceToFieldsString(obj);
      // _trimmed is an instance flag, so it is cleared for this rendering and the earlier value
      // is restored afterwards. Only trimming within this object's fields records the class.
      if (_trimmed) {
        // Records a separate reason from the too-slow one; it is cached only for candidate
        // classes.
        addProblematic(obj, new StringBuilder("{N/A reflection ").append(cn).append(".toString() is too long}").toString());
      }
      _trimmed |= was_trimmed;
      return tos;
    }

    // The class's own toString is called directly; timing and exceptions are handled by the
    // enclosing instanceToString.
    return obj.toString();

  }

  /**
   * Calculates {@link #_result} as a parenthesized, comma-separated list of
   * the arguments.
   */

  public ToString toStringArgs(Object[] arguments)
  {
    // Each argument is rendered and trimmed on its own, but the joined result is not trimmed;
    // flags from all arguments accumulate on this instance.
    StringBuilder sb = new StringBuilder();
    sb.append('(');
    for (int i = 0; i < arguments.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(instanceToString(arguments[i]));
    }
    sb.append(')');
    _result = sb.toString();
    return this;
  }

  private String toStringForArrayGeneric(Object array)
  {
    // Repeats the dispatch in toString0Left, so this method accepts an array of any component
    // type.
    Class<?> comp_cl = array.getClass().getComponentType();

    if (comp_cl == int.class) {
      return toStringForArrayOfInt((int[]) array);
    }
    if (comp_cl == char.class) {
      return toStringForArrayOfChar((char[]) array);
    }

    if (!ReflectionUtil.isPrimitive(comp_cl)) {
      return toStringForArrayOfObjects((Object[]) array);
    }

    StringBuilder sb = new StringBuilder();
    sb.append('[');

    int len = Array.getLength(array);

    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(',');
      }
      Object element = Array.get(array, i);
      if (_doShallow) {
        sb.append(simpleToString(element));
      }
      else {
        sb.append(instanceToString(element));
      }
      // The check runs after an element is appended, so output can exceed _maxSize by one element
      // plus the suffix. With len 10 and a break at i=3, it appends ",...6 more...".
      if (sb.length() > _maxSize) {
        _trimmed = true;
        sb.append(',');
        sb.append("...");
        sb.append(len - (i + 1));
        sb.append(MORE);
        break;
      }
    }

    sb.append(']');

    return sb.toString();
  }

  /**
   * Special-cased for int arrays.
   */

  public String toStringForArrayOfInt(int[] array)
  {
    // No recursion is involved, so _doShallow has no effect on int arrays.
    StringBuilder sb = new StringBuilder();
    sb.append('[');

    int len = array.length;

    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(array[i]);
      if (sb.length() > _maxSize) {
        _trimmed = true;
        sb.append(',');
        sb.append("...");
        sb.append(len - (i + 1));
        sb.append(MORE);
        break;
      }
    }

    sb.append(']');

    return sb.toString();
  }

  /**
   * Special-cased.
   */

  public String toStringForArrayOfChar(char[] array)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('[');

    int len = array.length;

    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(',');
      }
      // Characters are appended raw, unlike a single char value, which is quoted and escaped.
      sb.append(array[i]);
      if (sb.length() > _maxSize) {
        _trimmed = true;
        sb.append(',');
        sb.append("...");
        sb.append(len - (i + 1));
        sb.append(MORE);
        break;
      }
    }

    sb.append(']');

    return sb.toString();
  }

  public String toStringForArrayOfObjects(Object[] array)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('[');

    int len = array.length;

    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(',');
      }
      Object element = array[i];
      if (_doShallow) {
        sb.append(simpleToString(element));
      }
      else {
        sb.append(instanceToString(element));
      }
      if (sb.length() > _maxSize) {
        _trimmed = true;
        sb.append(',');
        sb.append("...");
        sb.append(len - (i + 1));
        sb.append(MORE);
        break;
      }
    }

    sb.append(']');

    return sb.toString();
  }

  private String toStringForCollection(Collection col)
  {
    // The size is read before iteration and used for the remaining-count text. Every element is
    // rendered before any truncation.
    int size = col.size();
    Iterator iter = col.iterator();
    List<String> list = new ArrayList<String>();
    while (iter.hasNext()) {
      Object element = iter.next();
      if (_doShallow) {
        list.add(simpleToString(element));
      }
      else {
        list.add(instanceToString(element));
      }
    }

    String[] array = list.toArray(new String[list.size()]);

    // Sets are sorted by string form, so their output does not depend on iteration order; other
    // collections keep their order.
    if (col instanceof Set) {
      Arrays.sort(array);
    }

    return internalToStringForArrayOfStrings(array, size);
  }

  /**
   * Entries of any {@link Map}, sorted by their string form.
   */

  private String toStringForMap(Map map)
  {
    int size = map.size();
    Iterator iter = map.entrySet().iterator();
    List<String> list = new ArrayList<String>();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object key = entry.getKey();
      StringBuilder sb = new StringBuilder();
      Object value = entry.getValue();
      if (_doShallow) {
        sb.append(simpleToString(key));
      }
      else {
        sb.append(instanceToString(key));
      }
      sb.append('=');
      if (_doShallow) {
        sb.append(simpleToString(value));
      }
      else {
        sb.append(instanceToString(value));
      }
      list.add(sb.toString());
    }

    String[] array = list.toArray(new String[list.size()]);
    // All "key=value" strings are sorted, so map output is ordered by key text first.
    Arrays.sort(array);

    return internalToStringForArrayOfStrings(array, size);
  }

  private String internalToStringForArrayOfStrings(String[] asInput, int size)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('{');

    int num_written = 0;

    for (String selem : asInput) {
      // num_written is incremented inside the test, so after the k-th element it equals k. With
      // size 50 and a break after the 7th element, the suffix is ",...43 more...".
      if (num_written++ > 0) {
        sb.append(',');
      }
      sb.append(selem);
      if (sb.length() > _maxSize) {
        _trimmed = true;
        sb.append(',');
        sb.append("...");
        sb.append(size - num_written);
        sb.append(MORE);
        break;
      }
    }

    sb.append('}');

    return sb.toString();

  }

  /**
   * Identity-based, so objects that are equal but distinct are not confused with each other. It is
   * created lazily and never cleared, so visited containers persist for the instance's whole
   * lifetime.
   */
  private transient Set<Object> _visited = null;

  private synchronized void addPossibleSelfRef(Object obj)
  {
    if (_visited == null) {
      _visited = new IdentityHashSet<Object>();
    }
    _visited.add(obj);
  }

  private String checkForSelfRef(Object obj)
  {
    if (_visited != null && _visited.contains(obj)) {
      return "<self-ref>";
    }
    return null;
  }

  /**
   * (Internal method.)
   * <p>
   * Uses reflection to perform <tt>toString()</tt> of any object based on its
   * non-static, non-synthetic fields with non-null values. This method is not
   * synchronized.
   * <p>
   * This could be useful for {@code non-recursive} classes that do not have special
   * {@link Object#toString toString()} methods.
   * </P>
   */

  public String instanceToFieldsString(Object object)
  {
    if (object == null) {
      return "null";
    }
    Class<?> cl = object.getClass();
    String cn = cl.getName();
    StringBuilder sb = new StringBuilder();
    sb.append(ReflectionUtil.simpleClassname(cn));
    sb.append('[');
    boolean first = true;
    // Walks from the runtime class up through Object, so subclass fields come first; cn stays the
    // runtime class name throughout.
    for (; cl != null; cl = cl.getSuperclass()) {
      Field[] fields = cl.getDeclaredFields();
      for (int i = 0, num_fields = fields.length; i < num_fields; i += 1) {

        // break only leaves the inner loop. For each further superclass that has fields, this
        // check fires again and appends another "...".
        if (sb.length() > _maxSize) {
          _trimmed = true;
          sb.append("...");
          break;
        }

        Field field = fields[i];
        int m = field.getModifiers();
        if (ReflectionUtil.isSyntheticModifier(m)) {
          continue;
        }
        if (Modifier.isStatic(m)) {
          continue;
        }
        String name = field.getName();
        // ThreadLocal's hash code field is skipped
        if ("java.lang.ThreadLocal".equals(cn) && "threadLocalHashCode".equals(name)) {
          continue;
        }
        Object value = null;
        try {
          value = ReflectionUtil.getFieldValue(object, field);
        }
        catch (Throwable thr) {
          // The failure is logged, and the Throwable itself is then rendered as the field's value.
          Logger.getLogger().error(thr);
          value = thr;
        }
        // Fields with null values are left out entirely, with no "name=null".
        if (value != null) {
          if (first) {
            first = false;
          }
          else {
            sb.append(',');
          }
          sb.append(name);
          sb.append('=');
          // Field values always recurse through instanceToString, whatever _doShallow is set to.
          sb.append(instanceToString(value));
        }
      }

    }
    sb.append(']');
    return sb.toString();
  }

  // //////////////////////////////////////////////////////////////////////////
  // Other public:
  // //////////////////////////////////////////////////////////////////////////

  /**
   * String representation of a class loader, delegated to
   * {@link BuiltinToStringProvider}.
   */

  public static String toStringClassLoader(ClassLoader loader)
  {
    return BuiltinToStringProvider.toStringClassLoader(loader);
  }

}
