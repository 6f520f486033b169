package milara.shrink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tornetia.diffengine.shrink.GZIPExpandOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Shrink/Expand and Deflate/Inflate round trips. */
public class ShrinkTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File file(byte[] bytes) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes);
		return f;
	}

	private byte[] data() {
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251 * (i / 1000));
		return data;
	}

	private byte[] expand(File f) throws IOException {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		OutputStream out = new GZIPExpandOutputStream(got, 16 * 1024);
		Expand.expand(f.getPath(), out);
		return got.toByteArray();
	}

	@Test public void roundTrips() throws IOException {
		byte[] data = data();
		String in = file(data).getPath();
		ByteArrayOutputStream shrunk = new ByteArrayOutputStream(), got = new ByteArrayOutputStream();
		Shrink.shrink(in, true, null, shrunk);
		assertArrayEquals(data, expand(file(shrunk.toByteArray())));
		shrunk.reset();
		Shrink.shrink(in, false, new Deflater(), shrunk); // without gzip: a zlib stream, as Inflate reads
		Inflate.inflate(file(shrunk.toByteArray()).getPath(), false, false, got);
		assertArrayEquals(data, got.toByteArray());
		for (boolean gzip : new boolean[] { true, false }) {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			got.reset();
			Deflate.deflate(in, gzip, false, deflated);
			Inflate.inflate(file(deflated.toByteArray()).getPath(), gzip, false, got);
			assertArrayEquals(data, got.toByteArray());
		}
	}

	@Test public void expandRefusesBadCrc() throws IOException {
		ByteArrayOutputStream shrunk = new ByteArrayOutputStream();
		Shrink.shrink(file(data()).getPath(), true, null, shrunk);
		byte[] bad = shrunk.toByteArray();
		bad[bad.length - 8] ^= 1; // the trailer's CRC32
		try {
			expand(file(bad));
			fail("bad CRC taken");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Bad CRC32"));
		}
	}
}
