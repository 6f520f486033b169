/*
 * Line-oriented command shell over any pair of input and output streams. processCommands wraps
 * both streams in buffered fields, prints a banner, and then loops: it writes the prompt, reads a
 * line, splits it on whitespace, checks the argument count for the named command and prints the
 * elapsed time. Every helper reads or writes through those two fields, so they are only usable
 * once processCommands has set them, and getLine writes the prompt given to setPrompt before each
 * read.
 */
package com.obvenex.core.ui.console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class OPShell {

    private BufferedReader ivReader;
    private BufferedWriter ivWriter;
    private String ivPrompt;

    /**
     * Returns at end of input or on exit or quit; the streams are wrapped but never closed here,
     * so the caller keeps them.
     */
    public void processCommands(InputStream commandStream, OutputStream outputStream) throws IOException {

        ivReader = new BufferedReader( new InputStreamReader(commandStream) );
        ivWriter = new BufferedWriter( new OutputStreamWriter (outputStream) );

        writeLine("");
        writeLine("Welcome to OPShell (Examplesoft command shell for OPbackup) (c) 2006 Examplesoft, Inc.");
        writeLine("Type 'help' for command list.");
        writeLine("");

        String line;

        while( (line = getLine()) != null) {

            StringTokenizer st = new StringTokenizer(line);
            // Blank or whitespace-only lines are skipped before timing starts, so they print no
            // runtime line.
            if(st.countTokens() == 0) {
                continue;
            }
            String cmd = st.nextToken();

            long starttime = System.currentTimeMillis();

            try {

                    // Argument counts exclude the command token; a bad count writes the usage and
                    // continues, which also skips the runtime line. For example 'addItem /a set
                    // extra' has three arguments and is rejected.
                    if( cmd.equals("addItem") ) {
                            if( st.countTokens() < 1 || st.countTokens() > 2 ) {
                                    writeLine("Error: addItem <PathOfFileOrFolder> [NameOfBackupSet]");
                                    continue;
                            }
                    }
                    else if( cmd.equals("restoreItem") ) {
                            if( st.countTokens() != 2 ) {
                                    writeLine("Error: restoreItem <PathOfFileOrFolder> <PathOfDest>");
                                    continue;
                            }
                    }
                    else if( cmd.equals("list") ) {
                            // list accepts one to five arguments, and run accepts none or one.
                            if( st.countTokens() < 1 || st.countTokens() > 5 ) {
                                    writeLine("Error: list <PathToList>");
                                    continue;
                            }
                    }
                    else if( cmd.equals("run") ) {
                            if( st.countTokens() > 1 ) {
                                    writeLine("Error: run [NameOfBackupSet]");
                                    continue;
                            }
                    }
                    else if( cmd.equals("help") ) {
                            printHelp();
                    }
                    else if( cmd.equals("exit") || cmd.equals("quit") ) {
                            writeLine("Goodbye");
                            // Returns before the runtime line is printed.
                            return;
                    }
                    else {
                        writeLine("Error: unknown command");
                    }

            }
            catch(Exception e) {
                // An exception from a command is reported by its message and the loop goes on.
                writeLine(e.getMessage());
            }

            long runtime = System.currentTimeMillis() - starttime;

            writeLine( "[runtime: " + formatRuntime(runtime) + "]" );

        }
    }

    private void printHelp() throws IOException {

        writeLine("addItem <PathOfFileOrFolder> [NameOfBackupSet]");
        writeLine("restoreItem <PathOfFileOrFolder> <PathOfDest>");
        writeLine("list <PathToList>");
        writeLine("run [NameOfBackupSet]");
        writeLine("exit | quit");

    }

    /**
     * Flushing makes the prompt appear before the blocking read; readLine returns null at end of
     * stream, which ends the loop in processCommands.
     */
    private String getLine() throws IOException {

        ivWriter.write(ivPrompt);
        ivWriter.flush();

        return ivReader.readLine();
    }

    /**
     * Flushes after every line so output shows at once on an interactive stream.
     */
    private void writeLine(String line) throws IOException {

        ivWriter.write(line);
        ivWriter.write("\n");
        ivWriter.flush();
    }

    public String getPrompt() { return ivPrompt; }

    public void setPrompt(String prompt) {
        if(prompt == null)
            throw new IllegalArgumentException("prompt may not be null");
        ivPrompt = prompt;
    }

    /**
     * Formats milliseconds as [h][m]s.mmm, where hours or minutes appear only once reached and any
     * field after a larger one is padded to two digits. 3723456 ms gives 1h with 123456 left, then
     * 02m with 3456 left, then 03.456s, so "1h02m03.456s"; 61500 ms gives "1m01.500s" and 5 ms
     * gives "0.005s".
     */
    private String formatRuntime(long runtime) {

        StringBuilder timestr = new StringBuilder();

        if( runtime >= 3600000L ) {
            timestr.append( runtime/3600000L ).append("h");
            runtime %= 3600000L;
        }

        if( (runtime >= 60000L) || (timestr.length() > 0) ) {
            if(timestr.length() > 0) {
                timestr.append( String.format("%02d", runtime/60000L) );
            }
            else {
                timestr.append( runtime/60000L );
            }
            timestr.append("m");
            runtime %= 60000L;
        }

        if(timestr.length() > 0) {
            timestr.append( String.format("%02d", runtime/1000L) );
        }
        else {
            timestr.append( runtime/1000L );
        }
        timestr.append(".");
        runtime %= 1000L;

        timestr.append( String.format("%03d", runtime) ).append("s");

        return timestr.toString();
    }

}
