// Stand-in for the native provider: X509_VERIFY_PARAM (flags, time, depth, policies, host), read by NativeCrypto.
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VerifyParams {

    /**
     * In this stub the parameters live only in these Java fields, and ctx is just a
     * NativeCrypto.newRef handle to this object.
     */
    public final long ctx = NativeCrypto.newRef(this);

    private long flags;
    private Date date;
    private int depth = 100;
    private final List<String> policies = new ArrayList<String>();
    private String hostname;
    private String ip;

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void addPolicy(String policy) {
        policies.add(policy);
    }

    public List<String> getPolicies() {
        return Collections.unmodifiableList(policies);
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getIP() {
        return ip;
    }

    public void dummyTouch() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NativeCrypto.free(ctx);
        } finally {
            super.finalize();
        }
    }
}
