// Stand-in for the native provider: its JNI library loader, over System.loadLibrary.
package by.peltelin.crypto.conscrypt.util;

import java.io.IOException;

public final class NativeLibraryLoader {

    private final String name;

    private NativeLibraryLoader(String name) {
        this.name = name;
    }

    public static NativeLibraryLoader getInstance(String name) {
        return new NativeLibraryLoader(name);
    }

    public boolean isWin() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public void loadLibrary(String library) throws IOException {
        try {
            System.loadLibrary(library);
        } catch (UnsatisfiedLinkError e) {
            throw new IOException(name + ": cannot load " + library, e);
        }
    }
}
