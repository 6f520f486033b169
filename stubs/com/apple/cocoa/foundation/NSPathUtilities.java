// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;

public class NSPathUtilities {
	/** NSFileSize, NSFileType, NSFileModificationDate, NSFilePosixPermissions; null if the file can't be read. */
	public static NSDictionary fileAttributes(String path, boolean traverseLink) {
		Path p = Paths.get(path);
		LinkOption[] opts = traverseLink ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
		try {
			PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class, opts);
			NSMutableDictionary d = new NSMutableDictionary();
			long size = a.size();
			d.setObjectForKey(size == (int) size ? (Object) Integer.valueOf((int) size) : (Object) Long.valueOf(size), "NSFileSize");
			d.setObjectForKey(a.isDirectory() ? "NSFileTypeDirectory" : a.isSymbolicLink() ? "NSFileTypeSymbolicLink"
					: a.isRegularFile() ? "NSFileTypeRegular" : "NSFileTypeUnknown", "NSFileType");
			d.setObjectForKey(new NSGregorianDate(a.lastModifiedTime().toMillis() / 1000.0 - NSDate.REFERENCE_SECONDS_SINCE_1970, (NSDate) null), "NSFileModificationDate");
			int mode = 0;
			for (PosixFilePermission perm : a.permissions()) {
				mode |= 0400 >> perm.ordinal();
			}
			d.setObjectForKey(Integer.valueOf(mode), "NSFilePosixPermissions");
			d.setObjectForKey(a.owner().getName(), "NSFileOwnerAccountName");
			return d;
		} catch (IOException | UnsupportedOperationException e) {
			return null;
		}
	}

	/** "/a/b/" gives "b", "/" gives "/". */
	public static String lastPathComponent(String path) {
		String s = path;
		while (s.length() > 1 && s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s.equals("/") ? s : s.substring(s.lastIndexOf('/') + 1);
	}

	/** "~" and "~/..." are the user's home; other paths (and null) come back as they are. */
	public static String stringByExpandingTildeInPath(String path) {
		if (path != null && (path.equals("~") || path.startsWith("~/"))) {
			return System.getProperty("user.home") + path.substring(1);
		}
		return path;
	}
}
