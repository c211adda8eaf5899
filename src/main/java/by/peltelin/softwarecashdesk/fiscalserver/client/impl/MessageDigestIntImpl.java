/*
 * Wraps a java.security.MessageDigest chosen by algorithm name; getInstance throws
 * NoSuchAlgorithmException when no installed provider offers that algorithm.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A MessageDigest over the installed security providers' implementation of the algorithm.
 */
class MessageDigestIntImpl implements MessageDigest {

    private final java.security.MessageDigest digest;

    public MessageDigestIntImpl(String algorithm, Context context) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The digest is looked up by name alone; the context argument is not used for it.
        this.digest = java.security.MessageDigest.getInstance(algorithm);
    }
}
