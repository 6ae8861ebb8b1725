package com.api.filephile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * A new version is installed over the jar the program runs from, which it looks for on its class
 * path.
 */
public class NewVersionInstallTest {
	@Test
	public void theProgramFindsItsJarAmongSeveralClassPathEntries() throws Exception {
		File dir = Files.createTempDirectory("filephile-jar").toFile();
		File jar = new File(dir, "filephile-1.2.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("com/api/filephile/FilePhile.class"));
		InputStream in = FilePhile.class.getResourceAsStream("FilePhile.class");
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;)
			out.write(buffer, 0, read);
		in.close();
		out.close();

		String classPath = System.getProperty("java.class.path");
		// as in the README's example: java -cp target/filephile-1.2.jar:target/examples UserSearch
		System.setProperty("java.class.path", jar.getPath() + File.pathSeparator + dir.getPath());
		try {
			assertEquals(jar, FilePhile.getMyJarFile());
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
