package milara.localdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tornetia.dal.local.LocalDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Gather, Show and Remove on a LocalDAO folder. */
public class LocalDalTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void gatherShowRemove() throws Exception {
		File db = tmp.newFolder("db"), file = new File(tmp.getRoot(), "g.dat");
		Files.write(file.toPath(), new byte[10000]);
		LocalDAO dao = new LocalDAO(db.getPath());
		Gather.HASH_LIMIT = 1000;
		PrintStream was = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Gather.gather(dao, true, file);
			Thread.sleep(100); // LocalDAO's summary IDs are tenths of a second
			Gather.gather(dao, true, file);
			String[] items = new File(db, "H:g.dat").list((dir, name) -> name.endsWith(".sumry"));
			Arrays.sort(items);
			assertEquals(2, items.length);
			Remove.remove(dao, Long.valueOf(items[1].substring(5, items[1].length() - 6), 16), file);
			buf.reset();
			Show.show(dao, false, file);
			assertArrayEquals(new String[] { items[1] }, new File(db, "H:g.dat").list((dir, name) -> name.endsWith(".sumry")));
		} finally {
			System.setOut(was);
		}
		String said = buf.toString();
		assertTrue(said, said.contains("summaries: 1") && said.contains("diffs-0: 3 of 3, in: BulkDiffsLazy"));
	}
}
