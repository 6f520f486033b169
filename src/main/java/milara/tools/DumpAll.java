/*
 * Runs Dump with the all property set, for per-slot listings.
 */
package milara.tools;

public class DumpAll {
    public static void main(String[] args) {
        System.setProperty("all", "true");
        Dump.main(args);
    }
}
