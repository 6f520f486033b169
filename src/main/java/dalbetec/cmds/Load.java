package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.File;

/** "Interpret" the input stream to execute or read in cmds.
 * Note:
 * A token starting with '-' sets the character that stands for a blank in later pathnames.
 */
public class Load extends Cmd {
	/** Returns "[-_] pathnames... - interpret contents of files, substituting blank for _ first". */
	public String synopsis() { return "[-_] pathnames... - interpret contents of files, substituting blank for _ first"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		// dir is read once per command. Loading a file changes AT only while it runs, so later
		// names here still use this dir.
		Object at = context.get(Dalbetec.AT);
		String dir = (at == null
				? System.getProperty("user.dir")
				: at.toString());

		char BL = ' ';
		char blankEscape = BL;

		while (line.hasMoreTokens()) {
			String name = line.nextToken();
			if (name.startsWith("-")) {
				// "-_" makes '_' stand for a blank in later names, and a lone "-" resets it.
				blankEscape = name.length() > 1 ? name.charAt(1) : BL;
				continue;
			}

			name = context.expand(name).replace(blankEscape, BL);

			File file;
			if (name.startsWith(Dalbetec.AT))
				file = new File(dir, name.substring(Dalbetec.AT.length()));
			else
				file = new File(name);

			// Missing files and directories are reported and skipped; the remaining names are
			// still loaded.
			if (file.isFile())
				context.interpret(file);
			else
				context.out.println("## Can't load: "+file);
		}
	}
}
