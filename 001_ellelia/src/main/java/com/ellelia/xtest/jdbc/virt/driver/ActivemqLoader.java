/*
 * Loads classes and resources child-first from an activemq-all.jar bundled beside this class, and
 * otherwise acts as an ordinary loader over the thread's context class loader. The constructor
 * reads each jar entry into memory once through JarClassLoader. After that, loadClass asks that
 * inner loader first; it defines classes from the stored bytes and hands names it lacks to a
 * FindClassClassLoader wrapping the same parent. If the jar is absent, or opening it fails before
 * the inner loader is built, childClassLoader stays null and every call uses standard parent
 * delegation.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

public final class ActivemqLoader extends ClassLoader {

   /**
    * Changes nothing but the visibility of findClass, so JarClassLoader can call it on its stored
    * parent; loadClass on it keeps normal delegation to the loader passed in.
    */
   private static class FindClassClassLoader extends ClassLoader {

      public FindClassClassLoader( ClassLoader parent ) {
         super(parent);
      }

      @Override
      public Class<?> findClass( String name ) throws ClassNotFoundException {
         return super.findClass(name);
      }

   }

   /**
    * Keeps the jar's contents as a map from entry path to bytes and defines classes from that map
    * itself, so jar classes link against one another before anything the parent offers.
    */
   private static class JarClassLoader extends ClassLoader {

      private FindClassClassLoader    realParent;

      /**
       * Keys are entry names as stored in the jar, with slashes, such as a/b/C.class; resource
       * entries are stored as well and served by getResourceAsStream.
       */
      protected Map<String, byte[]>   entries = new HashMap<String, byte[]>();
      private IConfigurationProvider  logger;

      @Override
      public InputStream getResourceAsStream( String uri ) {
         byte[] bs = entries.get(uri);
         if (bs == null) {
            return null;
         }
         return new ByteArrayInputStream(bs);
      }

      public JarClassLoader( JarInputStream jar, FindClassClassLoader realParent, IConfigurationProvider logger ) {
         this.logger = logger;
         this.realParent = realParent;
         // Counts every stored entry, class files and other resources alike.
         int loaded = 0;
         try {
            ZipEntry ze;
            // getNextEntry moves the stream to the next entry and loadClassData reads only to that
            // entry's end, so the two calls must alternate in this order.
            while ((ze = jar.getNextEntry()) != null) {
               String name = ze.getName();
               byte[] loadClassData = loadClassData(jar, ze);
               if (loadClassData != null) {
                  entries.put(name, loadClassData);
                  loaded += 1;
               }
            }
            if (logger != null)
               logger.debug("[JarClassLoader] Loaded " + loaded + " classes.");
         } catch (IOException e) {
            if (logger != null)
               logger.error(e.getMessage(), e);
         } catch (ClassNotFoundException e) {
            if (logger != null)
               logger.error(e.getMessage(), e);
         } finally {
            // All bytes are already copied into entries by this point, so the jar stream is closed
            // whatever the outcome.
            try {
               jar.close();
            } catch (IOException e) {
            }
         }
      }

      protected byte[] loadClassData( String className ) throws ClassNotFoundException {
         // Maps a binary name to its entry path: a.b.C becomes a/b/C.class, and a nested a.b.C$D
         // becomes a/b/C$D.class.
         String entryName = className.replace('.', '/') + ".class";
         if (logger != null)
            logger.debug("[JarClassLoader] loadClassData: " + entryName);
         byte[] classData = entries.get(entryName);
         if (classData == null) {
            if (logger != null)
               logger.debug("[JarClassLoader] Class Not found.");
            // Thrown rather than returning null; loadClass relies on this exception to switch to
            // the parent.
            throw new ClassNotFoundException(className);
         }
         return classData;
      }

      @Override
      public synchronized Class<?> loadClass( String className, boolean resolve ) throws ClassNotFoundException {
         if (logger != null)
            logger.debug("[ChildClassLoader] loadClass: " + className);
         // Reuse a class this loader has already defined.
         Class<?> loadedClass = findLoadedClass(className);

         if (loadedClass == null) {
            try {
               byte[] classData = loadClassData(className);
               if (classData != null) {
                  // This loader becomes the class's defining loader, so the JVM resolves that
                  // class's own references through this loadClass.
                  loadedClass = defineClass(className, classData, 0, classData.length);
                  if (logger != null)
                     logger.debug("[JarClassLoader] defined: " + className);
               }
            } catch (ClassNotFoundException e) {
               if (logger != null)
                  logger.debug("[JarClassLoader] loadClass from parent: " + className);
               // Names not in the jar, java.* classes among them, go to the wrapped parent; a miss
               // there propagates to ActivemqLoader.
               return realParent.loadClass(className);
            }
         }

         if (loadedClass != null && resolve) {
            resolveClass(loadedClass);
         }

         return loadedClass;
      }

      private byte[] loadClassData( JarInputStream jar, ZipEntry ze ) throws ClassNotFoundException {
         try {
            // Copies the current entry in chunks until read returns -1 at its end; a 2500-byte
            // entry could take reads of 1024, 1024 and 452 bytes.
            byte[] data = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len = 0;
            while ((len = jar.read(data)) > 0) {
               bos.write(data, 0, len);
            }
            return bos.toByteArray();
         } catch (IOException exception) {
            throw new ClassNotFoundException(ze.getName(), exception);
         }

      }

      /*
       * Finds and loads the class with the given name from this class loader
       * and returns the Class object for it.
       */
      @Override
      public Class<?> findClass( String name ) throws ClassNotFoundException {

         try {
            return super.findClass(name);
         } catch (ClassNotFoundException e) {
            if (logger != null)
               logger.debug("[JarClassLoader] Class not found falling back to parent: " + name);

            return realParent.findClass(name);
         }
      }
   }

   private JarClassLoader          childClassLoader = null;
   private IConfigurationProvider  logger           = null;

   public ActivemqLoader( IConfigurationProvider logger ) {
      // The constructing thread's context loader becomes the parent here and, through getParent,
      // the inner loader's fallback.
      super(Thread.currentThread().getContextClassLoader());
      this.logger = logger;
      InputStream is = null;
      try {
         is = ActivemqLoader.class.getResourceAsStream("activemq-all.jar");
         if (is == null) {
            if (logger != null)
               logger.debug("[ActivemqLoader] activemq-all jar not found in resources, falling back to parent loader.");
            return;
         }
         JarInputStream jar = new JarInputStream(is);
         childClassLoader = new JarClassLoader(jar, new FindClassClassLoader(getParent()), logger);
      } catch (IOException e) {
         if (logger != null)
            logger.error(e.getMessage(), e);
      } finally {
         try {
            if (is != null)
               is.close();
         } catch (IOException e) {
         }
      }

   }

   @Override
   public synchronized Class<?> loadClass( String name ) throws ClassNotFoundException {
      return loadClass(name, false);
   }

   @Override
   protected synchronized Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
      if (childClassLoader == null) {
         return super.loadClass(name, resolve);
      }
      // First look in the embedded jar
      Class<?> loadClass;
      // Child-first: the embedded jar wins for any name it holds, and on a miss the name goes
      // through standard parent delegation.
      try {
         if (logger != null)
            logger.debug("[ActivemqLoader] Looking for class in child: " + name);
         loadClass = childClassLoader.loadClass(name);
      } catch (ClassNotFoundException e) {
         if (logger != null)
            logger.debug("[ActivemqLoader] Looking for class in parent: " + name);
         return super.loadClass(name, resolve);
      }

      return loadClass;
   }

   @Override
   public InputStream getResourceAsStream( String uri ) {
      if (childClassLoader == null) {
         return super.getResourceAsStream(uri);
      }
      // With the jar loaded, resources come only from its entries; other names return null.
      return childClassLoader.getResourceAsStream(uri);
   }
}
