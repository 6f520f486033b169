// Stands in for macOS Authorization Services through ixmeza.authkit: the right to run one
// executable, by its path.
package ixmeza.authkit;

public class Privilege {
    private final String path;

    public Privilege(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
