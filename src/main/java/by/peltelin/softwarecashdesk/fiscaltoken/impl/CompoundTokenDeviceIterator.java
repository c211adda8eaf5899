/*
 * Iterator that yields the devices of several inner iterators one after another and wraps each
 * with the manager of its source through the adapter factory. hasNext moves the current index past
 * exhausted iterators. next and remove rely on that index and on the last source it recorded.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class CompoundTokenDeviceIterator implements Iterator<TokenDeviceInfo> {

    private List<TokenDeviceIteratorHolder> tokenDeviceIterators;
    private int currentIteratorIndex;
    private TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory;
    private TokenDeviceIteratorHolder lastValueSource;

    public CompoundTokenDeviceIterator(List<TokenDeviceIteratorHolder> tokenDeviceIterators,
                                       TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory) {

        this.tokenDeviceIterators = tokenDeviceIterators ;
        this.currentIteratorIndex = 0;
        this.tokenDeviceInfoAdapterFactory = tokenDeviceInfoAdapterFactory;
    }

    @Override
    public boolean hasNext() {

        // Example with sources holding 2, 0 and 1 devices: the index stays 0 until source 0 is
        // empty. It then moves to 1, finds nothing there, moves to 2 and returns true. After the
        // last device it reaches 3, which equals the size, so false is returned. The index never
        // moves back.
        while (currentIteratorIndex < tokenDeviceIterators.size()) {

            if (tokenDeviceIterators.get(currentIteratorIndex).getTokenDeviceIterator().hasNext()) {
                return true;
            }

            currentIteratorIndex++;
        }

        return false;
    }

    @Override
    public TokenDeviceInfo next() {

        // Calling hasNext first leaves the index on an inner iterator that still has an element,
        // so the next call below cannot run past its end.
        if (!hasNext())
            throw new NoSuchElementException();

        // Remembered so that remove acts on the iterator that produced the last element, even
        // after the index has moved on.
        lastValueSource = tokenDeviceIterators.get(currentIteratorIndex);
        return tokenDeviceInfoAdapterFactory.create(tokenDeviceIterators.get(currentIteratorIndex).getTokenDeviceIterator().next(),
                tokenDeviceIterators.get(currentIteratorIndex).getFiscalTokenManager());
    }

    @Override
    public void remove() {

        // If next has never been called there is no source, so remove fails; later calls go to the
        // inner iterator, which applies its own rules.
        if (lastValueSource == null)
            throw new IllegalStateException();

        lastValueSource.getTokenDeviceIterator().remove();
    }

    static class TokenDeviceIteratorHolder {
        private final Iterator<TokenDeviceInfo> tokenDeviceIterator;
        private final FiscalTokenManager fiscalTokenManager;

        public TokenDeviceIteratorHolder(Iterator<TokenDeviceInfo> tokenDeviceIterator,
                                         FiscalTokenManager fiscalTokenManager) {
            this.tokenDeviceIterator = tokenDeviceIterator;
            this.fiscalTokenManager = fiscalTokenManager;
        }

        public Iterator<TokenDeviceInfo> getTokenDeviceIterator() {
            return tokenDeviceIterator;
        }

        public FiscalTokenManager getFiscalTokenManager() {
            return fiscalTokenManager;
        }
    }
}
