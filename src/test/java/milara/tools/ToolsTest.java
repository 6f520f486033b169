package milara.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Delude writes difference files, Differ compares two, Dump prints them. */
public class ToolsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void deludeDifferDump() throws Exception {
		DiffsStorage storage = new DiffsStorage();
		Differences a = storage.create(8, 4), b = storage.create(8, 4);
		Delude.fill(a, 0, 1);
		Delude.fill(b, 1, 3);
		File fa = new File(tmp.getRoot(), "a.diffs"), fb = new File(tmp.getRoot(), "b.diffs");
		storage.store(a, fa);
		storage.store(b, fb);
		Differences diff = storage.create(8, 0);
		Differ.compare(storage.reload(fa), storage.reload(fb), diff);
		assertArrayEquals(new int[] { 0, 2, 3, 5, 6 }, diff.occupied());

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Dump dump = new Dump(new PrintStream(buf, true));
		dump.all = true;
		dump.dump(new String[] { fb.getPath() });
		String said = buf.toString();
		assertTrue(said, said.contains("diffs: 3 of 8") && said.contains("\n4: 04040404\n"));
	}
}
