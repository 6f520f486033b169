// Stands in for macOS Authorization Services through ixmeza.authkit: getting rights and running
// commands with them.
package ixmeza.authkit;

import java.io.IOException;

public interface Authorization {
    /** The kinds of work this authorization can do (EXEC). */
    int EXEC = 1;

    int getCapabilities();

    Privilege makeExecPrivilege(String path);

    /** Gets the right ahead of use; SecurityException if it can't be had. */
    void preauthorize(Privilege privilege) throws UnauthorizedCancellation;

    /** Runs the command (executable path first, then its arguments) with the rights held. */
    Process execPrivileged(String[] cmds) throws UnauthorizedCancellation, IOException;

    /** Lets go of the command run and, if destroyRights, of the rights held. */
    void detach(boolean destroyRights);
}
