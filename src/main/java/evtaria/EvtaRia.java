/*
 * Entry point for a command-line SQL interpreter built on Dalbetec. main creates the interpreter,
 * registers the command names and aliases, runs each argument as a script file, then reads
 * commands from standard input. Exceptions during script presets or interaction are printed to
 * standard output instead of ending the program.
 */
package evtaria;

import dalbetec.Dalbetec;
import dalbetec.cmds.Apropos;
import dalbetec.cmds.Define;
import dalbetec.cmds.DoN;
import dalbetec.cmds.Echo;
import dalbetec.cmds.Elapsed;
import dalbetec.cmds.Halt;
import dalbetec.cmds.Help;
import dalbetec.cmds.IfEmpty;
import dalbetec.cmds.IfNot;
import dalbetec.cmds.IfSo;
import dalbetec.cmds.Load;
import dalbetec.cmds.Mark;
import dalbetec.cmds.Mem;
import dalbetec.cmds.PropFile;
import dalbetec.cmds.Rand;
import dalbetec.cmds.Redirect;
import dalbetec.cmds.Run;
import dalbetec.cmds.Set;
import dalbetec.cmds.Since;
import dalbetec.cmds.SysProp;

import java.io.File;

import evtaria.cmds.sql.DBCheckpoint;
import evtaria.cmds.sql.DBClose;
import evtaria.cmds.sql.DBFlush;
import evtaria.cmds.sql.DBStart;
import evtaria.cmds.sql.DBStop;
import evtaria.cmds.sql.HAny;
import evtaria.cmds.sql.HAnyQuery;
import evtaria.cmds.sql.HSet;
import evtaria.cmds.sql.List;
import evtaria.cmds.sql.MetaCols;
import evtaria.cmds.sql.MetaTables;

/*** EvtaRia is a command-line interpreter for doing SQL. **
**/
public class EvtaRia {

    /**
     * Order matters: commands are registered before the preset scripts run, so the scripts can
     * call them, and the presets finish before interactive input from System.in is read.
     */
    public static void main(String [] args) {
        /* 1. interpreter: */
        final Dalbetec interpreter = new Dalbetec();
        
        /* 2. commands & binding: */
        addCmds(interpreter);
        
        /* 3. presets: */
        preset(interpreter, args);
        
        /* 4. interaction: */
        try { interpreter.interpret(System.in); } catch (Exception why) { why.printStackTrace(System.out); }
    }

    public static void preset(Dalbetec interpreter, String[] args) {
        try {
            // Files run in argument order, and the first one that throws stops the rest, because
            // the whole loop sits inside a single try.
            for (int i=0; i < args.length; i++) interpreter.interpret(new File(args[i]));
        }
        catch (Exception why) { why.printStackTrace(System.out); }
    }

    public static void addCmds(Dalbetec interpreter) {
        interpreter.add("help", new Help());
        // Aliases reuse the instance that cmd looks up, so "?" can only be added after "help" is
        // registered.
        interpreter.add("?",  interpreter.cmd("help"));

        interpreter.add("apropos", new Apropos());
        interpreter.add("re",  interpreter.cmd("apropos"));
        
        // Names are registered exactly as written, so the trailing colon is part of the command
        // name.
        interpreter.add("define:", new Define());
        interpreter.add("load", new Load());
        interpreter.add("do:", new DoN());
        interpreter.add("echo", new Echo());
        interpreter.add("if:", new IfSo());
        interpreter.add("ifnil:", new IfEmpty());
        interpreter.add("ifnot:", new IfNot());
        interpreter.add("mem", new Mem());
        interpreter.add("set", new Set());
        interpreter.add("sys", new SysProp());
        interpreter.add("rand", new Rand());
        interpreter.add("reprop", new PropFile());
        interpreter.add("run", new Run());
        interpreter.add(">>", new Redirect());
        // Defines a variable named ding that holds ASCII BEL, for scripts to echo.
        interpreter.set("ding", "\007");

        // export is another name for the same command object as sys.
        interpreter.add("export", interpreter.cmd("sys"));
        
        interpreter.add("time:", new Elapsed());
        interpreter.add("tmark", new Mark());
        interpreter.add("tsince", new Since());

        // The value names the stop command that is registered further down.
        interpreter.set("before.halt", "stop");
        interpreter.add("bye",  new Halt());
        interpreter.add("quit",  interpreter.cmd("bye"));
                
        interpreter.add("start", new DBStart());
        interpreter.add("stop",  new DBStop());
        interpreter.add("close",  new DBClose());
        interpreter.add("chkpt", new DBCheckpoint());
        interpreter.add("flush", new DBFlush());
        
        interpreter.add("list",  new List());
        interpreter.add("cols", new MetaCols());
        interpreter.add("tables", new MetaTables());

        // sql: and sql@ receive their own names as constructor arguments, while sql= uses the
        // no-argument HSet constructor.
        interpreter.add("sql:",  new HAny("sql:"));
        interpreter.add("sql@",  new HAnyQuery("sql@"));
        interpreter.add("sql=",  new HSet());
    }
}
