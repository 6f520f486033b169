/*
 * Runs CutOldest's chop with newest true, removing the summary that getSummary(true) returns.
 */
package milara.hist;

public class CutNewest  extends CutOldest {
public static void main (String[] args)
    { chop (args, true); }
}
