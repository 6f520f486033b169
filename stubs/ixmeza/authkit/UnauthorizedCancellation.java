// Stands in for macOS Authorization Services through ixmeza.authkit: the user cancelled the
// authorization dialog.
package ixmeza.authkit;

public class UnauthorizedCancellation extends Exception {
    public UnauthorizedCancellation(String message) {
        super(message);
    }
}
