package ixmeza.posixy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** File systems (P2) through Mnt: the root mount, and the mount list. */
public class MntTest {
	@Test public void rootAndMounts() throws Exception {
		long[] st = new long[Mnt.MNT_LEN];
		byte[] names = new byte[Mnt.MNT_NAMES_LEN];
		assertEquals(0, Mnt.nstatfs("/", st, names));
		FileStore fs = Files.getFileStore(Paths.get("/"));
		assertEquals(fs.getTotalSpace(), st[Mnt.MNT_BSIZE] * st[Mnt.MNT_BLOCKS]);
		assertEquals("/", Mnt.statNames(names)[1]);
		assertEquals(fs.type(), Mnt.statNames(names)[0]);
		assertTrue(Arrays.asList(Mnt.flagNames(st[Mnt.MNT_FLAGS])).contains("root"));

		String[] all = Mnt.names(Mnt.MNT_NOWAIT);
		assertEquals(Mnt.count(Mnt.MNT_NOWAIT), all.length);
		assertTrue(Arrays.asList(all).contains("/"));
	}

	@Test public void errors() {
		assertEquals(2, Mnt.nstatfs("/missing/path", new long[Mnt.MNT_LEN], new byte[Mnt.MNT_NAMES_LEN])); // ENOENT
		assertTrue(Mnt.nstatfs("/", new long[3], new byte[Mnt.MNT_NAMES_LEN]) != 0);
	}
}
