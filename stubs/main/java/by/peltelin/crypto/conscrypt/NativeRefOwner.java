// Stand-in for the native provider: base of the owners of one native reference, held by NativeCrypto
// and freed when the owner is collected.
package by.peltelin.crypto.conscrypt;

import java.util.function.LongConsumer;

public abstract class NativeRefOwner {

    private final long nativeRef;
    private final LongConsumer free;

    NativeRefOwner(long nativeRef, LongConsumer free) {
        this.nativeRef = nativeRef;
        this.free = free;
    }

    public long getNativeRef() {
        return nativeRef;
    }

    public void dummyTouch() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            free.accept(nativeRef);
        } finally {
            super.finalize();
        }
    }
}
