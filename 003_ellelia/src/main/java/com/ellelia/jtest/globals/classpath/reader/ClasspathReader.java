/*
 * Builds an IBClass for one classpath entry. It opens the zip archive named by the entry's path
 * and streams the class file stored under its local path into an ASM ClassReader. A
 * ClasspathVisitor then fills the BClass as the bytecode is visited. The static read method is the
 * only entry point, and the private constructor blocks instances.
 */
package com.ellelia.jtest.globals.classpath.reader;

import com.ellelia.jtest.database.api.entities.IGClasspath;
import com.ellelia.jtest.globals.classpath.Logger;
import com.ellelia.jtest.globals.classpath.api.IBClass;
import com.ellelia.jtest.globals.classpath.reader.beans.BClass;
import com.ellelia.jtest.globals.exceptions.ClasspathReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;

public class ClasspathReader{

	private ClasspathReader() {
		super();
	}
	
	public static IBClass read( IGClasspath gClasspath ) throws ClasspathReaderException{
		String localPath = gClasspath.getLocalPath();
		String path = gClasspath.getPath();
		
		// The bean already holds both paths and the name before parsing starts, and the visitor
		// adds whatever it reads to this same object.
		BClass bClass = new BClass(path, localPath, gClasspath.getQualifiedName());
		ZipFile jar = null;
		InputStream zipInputStream = null;
		
		try {
			jar = new ZipFile(gClasspath.getPath());
			zipInputStream = jar.getInputStream(new ZipEntry(gClasspath
					.getLocalPath()));
			ClassReader reader = new ClassReader(zipInputStream);
			ClasspathVisitor visitor = new ClasspathVisitor(bClass);
			// SKIP_FRAMES makes ASM skip stack map frame data while it drives the visitor.
			reader.accept(visitor, ClassReader.SKIP_FRAMES);
		
		} catch (IOException e) {
			// An IO failure while opening or parsing is wrapped in a message that names both the
			// entry and the archive, with the original exception kept as the cause.
			throw new ClasspathReaderException( 
					"Cannot read class " + gClasspath.getLocalPath() + " from " 
					+ gClasspath.getPath(), e );
		} finally {
			// Close failures are only logged, so they never replace the returned bean or an
			// exception already being thrown.
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
					Logger.getLogger().error(e);
				}
			}

			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					Logger.getLogger().error(e);
				}
			}
		}
		return bClass;
	}
}
