package milara.hist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.base.BasicHistorian;
import com.tornetia.diffengine.snark.undiff.Undiffer;

import ixmeza.snarkive.SnarkiveFormatException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The hist programs on a LocalDAO folder, over streams that Pretend writes. */
public class HistToolsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File db, out, file;
	private byte[] data;

	@Before public void setUp() throws Exception {
		db = tmp.newFolder("db");
		out = tmp.newFolder("out");
		System.setProperty("dal.local.dir", db.getPath());
		System.setProperty("hist.out", out.getPath());
		System.setProperty("rule.size.kb", "1");
		data = new byte[100000];
		new Random(3).nextBytes(data);
		file = new File(tmp.newFolder("in"), "f.dat");
	}

	private static String output(Runnable run) {
		PrintStream was = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try { run.run(); } finally { System.setOut(was); }
		return buf.toString();
	}

	/** Writes data to the file and backs it up with Pretend; returns what Pretend printed. */
	private String pretend() throws Exception {
		Thread.sleep(100); // LocalDAO's summary IDs are tenths of a second
		Files.write(file.toPath(), data);
		return output(() -> Pretend.main(new String[] { file.getPath() }));
	}

	/** Pretend's streams, oldest first. */
	private File[] streams() {
		File[] all = out.listFiles();
		Arrays.sort(all);
		return all;
	}

	private boolean kept(File stream) {
		String id = stream.getName().replaceAll(".*-|\\.gz", "");
		return new File(db, "H:f.dat/item-" + id + ".sumry").exists();
	}

	@Test public void pretendWritesWholeThenDifferential() throws Exception {
		pretend();
		data[50000] ^= 1;
		String said = pretend();
		assertTrue(said, said.contains("flags: completed differential"));
		assertTrue(said, said.contains("fork-0: 100000 bytes"));
		File[] got = streams();
		assertEquals(2, got.length);
		assertTrue(got[1].length() * 10 < got[0].length());
	}

	@Test public void listShowsHistory() throws Exception {
		pretend();
		String said = output(() -> List.main(new String[] { file.getPath() }));
		assertTrue(said, said.contains("summaries: 1") && said.contains("basis: none"));
	}

	@Test public void tryForksSetsAndClears() throws Exception {
		output(() -> TryForks.main(new String[] { "0", "1", "-0" }));
		Historian hist = new BasicHistorian();
		hist.configureDAO(Common.newDAO());
		FileSummary sum = hist.getFileHistory(Common.testingSelector(new File("trial-tryforks.fake")), false).getSummary(true);
		assertEquals(2, sum.forks());
		assertEquals(0, sum.getForkInfo(0).length());
		assertEquals(101, sum.getForkInfo(1).length());
	}

	@Test public void cutOldestSparesABasisAndCutNewestTrims() throws Exception {
		pretend();
		data[0] ^= 1;
		pretend();
		File[] got = streams();
		output(() -> CutOldest.main(new String[] { file.getPath() }));
		assertTrue(kept(got[0]) && kept(got[1]));
		output(() -> CutNewest.main(new String[] { file.getPath() }));
		assertTrue(kept(got[0]));
		assertFalse(kept(got[1]));
		output(() -> CutOldest.main(new String[] { file.getPath() }));
		assertFalse(kept(got[0]));
	}

	@Test public void cutBackKeepsTheBasisOfTheNewest() throws Exception {
		pretend();
		data[0] ^= 1;
		pretend();
		data[1] ^= 1;
		pretend();
		File[] got = streams();
		output(() -> CutBack.main(new String[] { "-1", file.getPath() }));
		assertTrue(kept(got[0]));
		assertFalse(kept(got[1]));
		assertTrue(kept(got[2]));
	}

	private void recover(File whole, File diff, File to) throws Exception {
		RecoveryMaster app = new RecoveryMaster();
		app.setup(32768);
		app.startRecovery(to);
		for (File one : new File[] { whole, diff }) {
			InputStream in = new FileInputStream(one);
			try { app.recoverStream(in); } finally { in.close(); }
		}
		app.finishRecovery();
	}

	@Test public void recoverWasRecoverAndUndiffRebuild() throws Exception {
		pretend();
		data[70000] ^= 1;
		pretend();
		File[] got = streams();
		File rebuilt = new File(tmp.getRoot(), "recovered");
		recover(got[0], got[1], rebuilt);
		assertArrayEquals(data, Files.readAllBytes(rebuilt.toPath()));

		rebuilt = new File(tmp.getRoot(), "was");
		WasRecoveryProto proto = new WasRecoveryProto();
		assertTrue(proto.prepareForRecovery());
		proto.recover(new InputStream[] { new FileInputStream(got[0]), new FileInputStream(got[1]) }, rebuilt);
		assertArrayEquals(data, Files.readAllBytes(rebuilt.toPath()));

		Undiffer undiffer = new Undiffer();
		undiffer.configureNameRecovery(false, false);
		File dir = tmp.newFolder("undiff");
		Undiff.decodeAll(undiffer, new String[] { got[0].getPath(), got[1].getPath() }, dir, new byte[32768]);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.dat").toPath()));
	}

	@Test public void differentialFailsOnTheWrongBase() throws Exception {
		pretend();
		data[90000] ^= 1;
		pretend();
		data = new byte[10];
		pretend();
		File[] got = streams();
		try {
			recover(got[2], got[1], new File(tmp.getRoot(), "wrong"));
			fail("differential taken onto a 10-byte base");
		} catch (SnarkiveFormatException expected) {
			assertTrue(expected.getMessage().startsWith("Bad seek"));
		}
	}
}
