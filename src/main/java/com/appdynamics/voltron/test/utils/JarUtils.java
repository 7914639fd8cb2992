package com.appdynamics.voltron.test.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

public final class JarUtils {
	
	public static void createJarArchive(File archiveFile, List<Class<?>> classes,
                                      Map<String, List<File>> additionalFiles) {
		
		// Rows are directories inside the jar and columns are file names. A repeated pair
		// overwrites the earlier URL, so class files added below replace additional files with the
		// same path.
		HashBasedTable<String, String, URL> contents = HashBasedTable.create();
		
		// Add additional files.
		for(Map.Entry<String, List<File>> entry : additionalFiles.entrySet()) {
			for(File f : entry.getValue()) {
				try {
					contents.put(entry.getKey(), f.getName(), f.toURI().toURL());
				} catch(MalformedURLException e) {
					throw Throwables.propagate(e);
				}
			}
		}
		
		// Add class files.
		for(Class<?> klass : classes) {
			// Example: com.foo.Bar becomes directory com/foo and file Bar.class, the entry
			// com/foo/Bar.class. A nested class keeps its binary name, such as Bar$Inner.class.
			String klassName = klass.getName().substring(klass.getName().lastIndexOf('.') + 1);
			String filename = klassName + ".class";
			URL classUrl = klass.getResource(filename);
			String path = klass.getPackage().getName().replace('.', '/');
			contents.put(path, filename, classUrl);
		}
		
		createJarArchive(archiveFile, contents);
	}

	public static void createJarArchive(File archiveFile, Table<String, String, URL> contents) {
		// JarOutputStream writes the empty Manifest as the first entry, before any content.
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(archiveFile), new Manifest())) {
			// Add details about files to the archive.
			for(Table.Cell<String, String, URL> entry : contents.cellSet()) {
				// The first key is the path inside the jar.
				String dirPath = entry.getRowKey().trim();

				// The second key is the file name inside the jar.
				String filename = entry.getColumnKey().trim();
				
				// The value in the map gives the URL from where to load
				// the contents of the file which will then be copied into
				// the jar at the location dirPath + "/" + name.
				URL url = entry.getValue();
				
				// Jar entry names must not have the leading or trailing slash.
				if(dirPath.startsWith("/")) {
					// Example: "/a/b/" becomes "a/b", so the entry becomes a/b/name.
					dirPath = dirPath.substring(1);
				}
				
				if(dirPath.endsWith("/")) {
					dirPath = dirPath.substring(0, dirPath.length() - 1);
				}
				
				try (InputStream in = url.openStream()) {
					JarEntry jarAdd = new JarEntry(dirPath.isEmpty() ? filename : dirPath + "/" + filename);
		            out.putNextEntry(jarAdd);
		            IOUtils.copy(in, out);
				}
			}
		} catch(RuntimeException e) {
			// Listed so RuntimeExceptions pass through unchanged; only IOExceptions are wrapped.
			throw e;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private JarUtils() {}
}
