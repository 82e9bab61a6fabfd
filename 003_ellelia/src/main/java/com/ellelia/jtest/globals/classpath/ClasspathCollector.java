/*
 * Reads a .jar or .jmod archive named by a path and turns each .class entry into a GClasspath
 * record holding the class's qualified name, the archive's absolute path and the entry path. All
 * records from one archive are handed to the globals database in a single collectClasspath call.
 * Directories and other extensions are skipped silently; IO and DAO errors are logged, and the zip
 * file is closed in the finally block.
 */
package com.ellelia.jtest.globals.classpath;

import com.ellelia.jtest.context.api.IPath;
import com.ellelia.jtest.database.entities.GClasspath;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class ClasspathCollector {

    private ClasspathCollector() {
    }

    public static void collect( IPath testableInput ) {
        final String pathToJar = testableInput.toOsString();

        final File jarFile = new File( pathToJar );

        if (jarFile.isDirectory()) {
            return;
        }

        final String extension = FileUtil.getExtension( jarFile );
        // The comparison is exact, so an extension in other letter case is skipped.
        if (!extension.equals( "jar" ) && !extension.equals( "jmod" )) {
            return;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile( jarFile );
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // The 100 is only an initial capacity; the list grows as needed.
            final List<GClasspath> gClasspaths = new ArrayList<>( 100 );

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                final String entryName = entry.getName();
                if (!entryName.endsWith( ".class" )) {
                    continue;
                }
                final String sClassName = FilenameUtils.getBaseName( entryName );
                // Slashes or backslashes become dots: "com/a/B.class" gives package "com.a", base
                // name "B" and qualified name "com.a.B"; a class at the archive root gives an
                // empty package and thus a name beginning with ".".
                String sPackageName = FilenameUtils.getFullPathNoEndSeparator( entryName ).replaceAll( "[\\/]", "." );
                if (extension.equals( "jmod" )) {
                    // jmod archives keep classes under a "classes" folder, so
                    // "classes/java/lang/Object.class" yields "classes.java.lang" and then
                    // "java.lang".
                    sPackageName = sPackageName.startsWith( "classes" ) ? sPackageName.replaceFirst( "classes.", "" )
                        : sPackageName;
                }
                final String sFullyQualifiedName = sPackageName + "." + sClassName;

                final String sPathToJarFile = jarFile.getAbsolutePath();

                final GClasspath gClasspath = new GClasspath();
                gClasspath.setQualifiedName( sFullyQualifiedName );
                gClasspath.setPath( sPathToJarFile );
                gClasspath.setLocalPath( entryName );

                gClasspaths.add( gClasspath );
            }

            // An archive with no class entries writes nothing to the database.
            if (gClasspaths.size() > 0) {
                GlobalsServiceUtil.getDatabase().collectClasspath( gClasspaths.toArray( new GClasspath[gClasspaths.size()] ) );
            }

        } catch (IOException e) {
            Logger.getLogger().error( e );
        } catch (DAOException e) {
            Logger.getLogger().error( e );
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Logger.getLogger().error( e );
                }
            }
        }
    }
}
