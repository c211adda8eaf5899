/*
 * Carries directory paths for path building or validation code to read back through the getter.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import java.security.cert.CertPathParameters;

/**
 * Certification path parameters given as directories of trusted certificates and CRLs.
 */
public class DirectoryCertPathParameters implements CertPathParameters {

    private String[] directories;

    /**
     * The varargs array is kept as passed, so later changes by the caller show through
     * getDirectories.
     */
    public DirectoryCertPathParameters(String... directories) {
        this.directories = directories;
    }

    public String[] getDirectories() {
        return directories;
    }

    /**
     * The copy gets its own array, so changing one object's entries leaves the other alone; a null
     * array stays null.
     */
    @Override
    public DirectoryCertPathParameters clone() {
        try {
            DirectoryCertPathParameters copy = (DirectoryCertPathParameters) super.clone();
            copy.directories = directories == null ? null : directories.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
