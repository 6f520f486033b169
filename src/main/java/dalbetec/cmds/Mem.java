/*
 * Prints free, total and max JVM memory in megabytes plus the processor count, optionally running
 * a GC first.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.text.DecimalFormat;

/** Display memory statistics.
 */
public class Mem extends Cmd {
	private DecimalFormat DF = new DecimalFormat("0.0 MB");

	/** Returns "[gc] - display memory usage; 'gc' arg triggers GC first". */
	public String synopsis() { return "[gc] - display memory usage; 'gc' arg triggers GC first"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		Runtime have = Runtime.getRuntime();

		// Any argument at all triggers the GC, not only "gc".
		if (line.hasMoreTokens())
			have.gc();

		// Dividing by a float avoids integer truncation: 1572864 bytes shows as 1.5 MB.
		float MB = 1024*1024;
		float freeMB  = have.freeMemory()	/ MB;
		float totalMB = have.totalMemory()	/ MB;
		float maxMB   = have.maxMemory()	/ MB;
		int cores = have.availableProcessors();

		String str = " free: "+DF.format(freeMB) + " of " + DF.format(totalMB) + ", max: " + DF.format(maxMB) + " - " + cores + " cores";

		context.out.println(str);
	}
}
