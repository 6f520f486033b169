// Stands in for macOS Authorization Services (ixmeza.authkit's Mac OS X implementation): no
// elevation is had on this host, so preauthorizing checks the executable can be run, and commands
// run as the current user.
package ixmeza.authkit.imp.macosx;

import ixmeza.authkit.Authorization;
import ixmeza.authkit.Privilege;
import ixmeza.authkit.UnauthorizedCancellation;

import java.io.File;
import java.io.IOException;

public class MacOSXAuthorization implements Authorization {
    public int getCapabilities() {
        return EXEC;
    }

    public Privilege makeExecPrivilege(String path) {
        return new Privilege(path);
    }

    public void preauthorize(Privilege privilege) throws UnauthorizedCancellation {
        if (!new File(privilege.getPath()).canExecute())
            throw new SecurityException("Can't run: " + privilege.getPath());
    }

    public Process execPrivileged(String[] cmds) throws UnauthorizedCancellation, IOException {
        preauthorize(makeExecPrivilege(cmds[0]));
        return new ProcessBuilder(cmds).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** No rights or pipe are held on this host, so there is nothing to let go of. */
    public void detach(boolean destroyRights) {
    }
}
