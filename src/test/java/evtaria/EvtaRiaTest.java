/*
 * Drives the interpreter the way EvtaRia.main sets it up. run creates it once per test, with the
 * added commands and a database name inside the temporary folder. It then feeds typed lines as an
 * input stream and returns only the text those lines wrote. Within a test, later run calls reuse
 * the same interpreter, so a database started in one call stays open for the next.
 */
package evtaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalbetec.Dalbetec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The interpreter as EvtaRia.main sets it up, fed scripts and typed lines. */
public class EvtaRiaTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Made lazily by run; JUnit makes a new test instance per test, so each test starts with no
	 * interpreter.
	 */
	private Dalbetec interpreter;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	private String run(String lines) throws Exception {
		if (interpreter == null) {
			interpreter = new Dalbetec("#", "", out);
			EvtaRia.addCmds(interpreter);
			// Keeps each test's database inside its own temporary folder.
			interpreter.set("db.name", new File(tmp.getRoot(), "db/test").getPath());
		}
		// Cleared before each call so the returned text holds only that call's output.
		out.reset();
		interpreter.interpret(new ByteArrayInputStream(lines.getBytes()));
		return out.toString();
	}

	@Test public void scriptsAndBasics() throws Exception {
		File script = tmp.newFile("s.ev");
		try (FileWriter w = new FileWriter(script)) {
			w.write("# a comment\nset x=5\nif: x echo yes\nifnot: x echo no\ndo: 3 echo again\n");
		}
		// Set directly so preset can run the script first; later run calls reuse this interpreter
		// because it is no longer null.
		interpreter = new Dalbetec("#", "", out);
		EvtaRia.addCmds(interpreter);
		EvtaRia.preset(interpreter, new String[] { script.getPath() });
		// x is set, so if: prints "yes" and ifnot: prints nothing; do: 3 repeats its echo three
		// times. Every echoed line ends with a space.
		assertEquals("yes \nagain \nagain \nagain \n", out.toString());
		assertTrue(run("help echo\ntime: echo t\n").contains("# Elapsed:"));
		// bye stops the database and ends interpreting, so "echo after" never prints.
		assertEquals(" ..performing stop\n", run("bye\necho after\n"));
	}

	@Test public void databaseLifeAndSql() throws Exception {
		assertTrue(run("start\n").contains(" started: "));
		String o = run("sql: CREATE CACHED TABLE t (id INT, name VARCHAR(20))\n"
			+ "sql: INSERT INTO t VALUES (7, 'seven')\nsql@ SELECT * FROM t\n"
			+ "sql= n SELECT COUNT(*) FROM t\necho n= $n\nlist t\ncols t\ntables\nchkpt\nflush\n");
		// sql@ prints rows, and sql= stores the count in n, which echo reads back as $n.
		assertTrue(o, o.contains(" 7 seven\n") && o.contains("n= 1 ") && o.contains("NAME VARCHAR") && o.contains("PUBLIC T TABLE"));
		// another user than SA logs in after the DB's restart
		run("sql: CREATE USER bob PASSWORD 'pw' ADMIN\nstop\n");
		// The restart logs in as bob and still reads the row, so the table outlived the stop.
		o = run("start user=bob password=pw\nsql@ SELECT * FROM t\nclose\n");
		assertTrue(o, o.contains(" 7 seven\n") && !o.contains("Exception"));
	}

	@Test public void catalogDaoAndDiffCommands() throws Exception {
		File file = tmp.newFile("f.txt");
		// define binds short command names to the catalog, diff and DAO command classes used
		// below.
		run("start\ndefine: crenew=evtaria.cmds.cat.CRenew cats=evtaria.cmds.cat.Cats cadd=evtaria.cmds.cat.CAdd "
			+ "cfile=evtaria.cmds.cat.CFile hsrenew=evtaria.cmds.diff.HSRenew hsadd=evtaria.cmds.diff.HSAdd "
			+ "hsload=evtaria.cmds.diff.HSLoad drenew=evtaria.cmds.dao.DAORenew dogadd=evtaria.cmds.dao.DogAdd "
			+ "dadd=evtaria.cmds.dao.DAOAdd dlist=evtaria.cmds.dao.DAOList\n");
		String o = run("crenew\ncadd 0/foo\ncats 0/foo\nhsrenew\ncfile " + file + "\nhsadd 2 16\nhsload 6\n");
		assertTrue(o, o.contains("0/foo = catID 1") && o.contains(" -- 0/foo --") && !o.contains("Exception"));
		o = run("drenew\ndogadd " + tmp.newFile("g.txt") + "\ndadd " + file + "\ndlist " + file + "\n");
		assertTrue(o, o.contains("new ID: 2") && o.contains("---id: 2") && !o.contains("Exception"));
	}

	@Test public void triggerFiresOnInsert() throws Exception {
		PrintStream was = System.out;
		ByteArrayOutputStream fired = new ByteArrayOutputStream();
		// The trigger prints to System.out rather than the interpreter's stream, so System.out is
		// captured instead.
		System.setOut(new PrintStream(fired, true));
		try {
			run("start\nsql: CREATE TABLE t (id INT)\n"
				+ "sql: CREATE TRIGGER trg AFTER INSERT ON t FOR EACH ROW QUEUE 0 CALL \"com.tornetia.dal.triggering.TriggerVerbose\"\n"
				+ "sql: INSERT INTO t VALUES (42)\n");
		} finally {
			System.setOut(was);
		}
		assertTrue(fired.toString(), fired.toString().contains("@@ Trigger TRG: type 6 on table T\n  newRow[1] = 42"));
	}

	@Test public void errorsAreReportedAndInterpretingGoesOn() throws Exception {
		// sql@ before start gives a NullPointerException, and an unknown command is reported; both
		// are printed and the following echo still runs.
		String o = run("sql@ SELECT 1\nfoo bar\necho still\n");
		assertTrue(o, o.contains("NullPointerException") && o.contains("Unknown: foo bar") && o.contains("still"));
		o = run("start\nsql: CREATE TABLE\necho still\n");
		assertTrue(o, o.contains("SQLException: Unexpected token") && o.contains("still"));
	}

	/**
	 * The timeout turns a run that blocks on a full error pipe into a failure rather than a hang.
	 */
	@Test(timeout = 20000) public void runCopiesALongErrorStream() throws Exception {
		// over 64 KB on stderr while stdout is still open
		String o = run("run \\_ sh -c yes_e_|_head_-c_200000_>&2;_echo_done\n");
		// The output must start with the stdout line and then hold the more than 200000 characters
		// copied from stderr.
		assertTrue(o.substring(0, Math.min(o.length(), 80)), o.startsWith("done\n") && o.length() > 200000);
	}
}
