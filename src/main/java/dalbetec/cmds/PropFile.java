/*
 * Edits a Java properties file. It loads the file if it exists, applies each name=value token,
 * then rewrites the whole file with store, so earlier comments and layout are lost.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Change a prop-file.
 * Note:
 * The file is totally rewritten.
 */
public class PropFile extends Cmd {
	/** Returns "pathname [prop=value ...] - change 1 or more props in prop-file ". */
	public String synopsis() { return "pathname [prop=value ...] - change 1 or more props in prop-file "; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		if (line.empty())
			context.out.println(" usage: "+line.text()+" "+synopsis());
		else {
			// read in the file
			Properties props = new Properties();
			// The path is used as given; unlike Load, it is neither expanded nor anchored by the
			// @/ property.
			File propFile = new File(line.nextToken());
			if (propFile.isFile()) {
				InputStream in = new FileInputStream(propFile);
				try { props.load(in); }
				finally { in.close(); }
			}

			while (line.hasMoreTokens()) {
				String token = line.nextToken();
				String[] parts = split(token, '=');
				// split keeps empty parts, so "a=" yields two parts and removes a. A token like
				// "a" or "a=b=c" throws before anything is written.
				if (parts.length != 2)
					throw new IOException("Not in name=value form: "+token);

				String key = parts[0];
				String value = parts[1];
				if (value == null || value.length() == 0)
					props.remove(key); // null/delete semantics
				else
					props.setProperty(key, value);
			}

			OutputStream out = new FileOutputStream(propFile);
			try { props.store(out, "Rewritten by PropFile"); }
			finally { out.close(); }
		}
	}
}
