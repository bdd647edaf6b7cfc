/*
 * Stores and reads text values as files in a CacheResult folder under the system temp directory,
 * named by class name plus key. Slashes in the key become subfolders, which putValue creates
 * before writing.
 */
package pelnora.christo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CacheResult {
	private static File file(Class c, String key) {return new File(System.getProperty("java.io.tmpdir"), "CacheResult/"+c.getName()+key);}
	public static BA getValue(Class c, String key, Object o) {
		// A missing or unreadable file yields null instead of an exception.
		try { return new BA(999).a(new String(Files.readAllBytes(file(c, key).toPath()))); } catch(IOException e) { return null; }
	}
	public static void putValue(int opt, Class c, String key, BA value) {
		final File f=file(c, key);
		f.getParentFile().mkdirs();
		try { Files.write(f.toPath(), value.toString().getBytes()); } catch(IOException e) { ChUtils.errorEx(e, "CacheResult", f); }
	}
}
