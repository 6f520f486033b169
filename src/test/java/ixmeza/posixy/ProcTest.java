package ixmeza.posixy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.security.auth.module.UnixSystem;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Process ids, user and group ids, resource limits (P3) through Proc, Uid, Gid and RLim. */
public class ProcTest {
	@Test public void idsAndLimits() throws Exception {
		assertEquals(ProcessHandle.current().pid(), Proc.getpid());
		assertEquals(ProcessHandle.current().parent().get().pid(), Proc.getppid());
		UnixSystem us = new UnixSystem();
		assertEquals(us.getUid(), Uid.getuid());
		assertEquals(us.getGid(), Gid.getgid());

		// RLim numbers resources as Mac OS X does; Linux's own table must agree on open files.
		String line = Files.readAllLines(Paths.get("/proc/self/limits")).stream()
			.filter(l -> l.startsWith("Max open files")).findFirst().get();
		String[] cols = line.substring(26).trim().split("\\s+");
		assertArrayEquals(new long[] { Long.parseLong(cols[0]), Long.parseLong(cols[1]) }, RLim.getLimits(RLim.NOFILE));

		long[] core = RLim.getLimits(RLim.CORE);
		assertEquals(0, RLim.setrlimit(RLim.CORE, new long[] { 0, core[1] }));
		assertEquals(0, RLim.getLimits(RLim.CORE)[0]);
		assertEquals(0, RLim.setrlimit(RLim.CORE, core));
	}

	@Test public void rlimitErrors() {
		assertNull(RLim.getLimits(9)); // TestA's loop over all limits stops here
		assertNull(RLim.getLimits(-1));
		assertTrue(RLim.getrlimit(RLim.NOFILE, new long[1]) != 0);
		assertTrue(RLim.getrlimit(RLim.NOFILE, null) != 0);
		assertTrue(RLim.setrlimit(RLim.NOFILE, new long[1]) != 0);
	}
}
