package ixmeza.posixy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File status and links (P1) through Fs, on a temporary folder. */
public class FsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void statusAndLinks() throws Exception {
		File f = tmp.newFile("f.txt");
		String hard = tmp.getRoot() + "/hard", sym = tmp.getRoot() + "/sym";
		assertEquals(0, Fs.link(f.getPath(), hard));
		assertEquals(0, Fs.symlink("f.txt", sym));
		assertEquals("f.txt", Fs.readlink(sym));

		int[] st = new int[Fs.NST_LEN];
		assertEquals(0, Fs.nstat(st, sym, true));
		assertEquals(Fs.S_IFLNK, st[Fs.NST_MODE_IFMT]);
		st = Fs.nstat(sym);
		assertEquals(Fs.S_IFREG, st[Fs.NST_MODE_IFMT]);
		assertEquals(2, st[Fs.NST_NLINK]);
		assertEquals(((Number) Files.getAttribute(f.toPath(), "unix:ino")).intValue(), st[Fs.NST_INO]);
		assertEquals("-." + Integer.toOctalString((Integer) Files.getAttribute(f.toPath(), "unix:mode") & 07777), Fs.modeStr(st));
		assertEquals("d.", Fs.modeStr(Fs.nstat(tmp.getRoot().getPath())).substring(0, 2));
	}

	@Test public void errors() {
		String missing = tmp.getRoot() + "/missing";
		assertEquals(2, Fs.nstat(new int[Fs.NST_LEN], missing, false)); // ENOENT
		assertNull(Fs.nstat(missing));
		assertTrue(Fs.readlink_bytes(missing, new byte[Fs.PATH_MAX]) < 0);
		assertNull(Fs.readlink(missing));
		assertTrue(Fs.nstat(new int[3], tmp.getRoot().getPath(), false) != 0);
		assertEquals(2, Fs.link(missing, tmp.getRoot() + "/x"));
	}
}
