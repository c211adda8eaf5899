/*
 * Iterable that chains the device lists of several managers into one sequence. Each holder keeps a
 * device list together with the manager it came from. iterator() turns these into fresh per-list
 * iterators and passes them, along with the adapter factory, to CompoundTokenDeviceIterator, which
 * walks them in list order.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CompoundTokenDeviceIterable implements Iterable<TokenDeviceInfo> {

    private List<TokenDeviceIterableHolder> tokenDeviceIterables;
    private TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory;

    public CompoundTokenDeviceIterable(List<TokenDeviceIterableHolder> tokenDeviceIterables,
                                       TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory) {

        this.tokenDeviceIterables = tokenDeviceIterables;
        this.tokenDeviceInfoAdapterFactory = tokenDeviceInfoAdapterFactory;
    }

    @Override
    public Iterator<TokenDeviceInfo> iterator() {

        List<CompoundTokenDeviceIterator.TokenDeviceIteratorHolder> tokenDeviceIterators = new ArrayList<>();

        // Calls iterator() on every held list each time, so separate traversals are independent
        // and each one starts again from the first list.
        for (TokenDeviceIterableHolder tokenDeviceIterableHolder: tokenDeviceIterables) {

            tokenDeviceIterators.add(new CompoundTokenDeviceIterator.TokenDeviceIteratorHolder(tokenDeviceIterableHolder.getTokenDeviceIterable().iterator(),
                    tokenDeviceIterableHolder.getFiscalTokenManager()));

        }

        return new CompoundTokenDeviceIterator(tokenDeviceIterators, tokenDeviceInfoAdapterFactory);
    }

    /**
     * Pairs a device list with its manager, so the manager can be attached to each device when it
     * is wrapped.
     */
    static class TokenDeviceIterableHolder {
        private final Iterable<TokenDeviceInfo> tokenDeviceIterable;
        private final FiscalTokenManager fiscalTokenManager;

        public TokenDeviceIterableHolder(Iterable<TokenDeviceInfo> tokenDeviceIterable,
                                         FiscalTokenManager fiscalTokenManager) {
            this.tokenDeviceIterable = tokenDeviceIterable;
            this.fiscalTokenManager = fiscalTokenManager;
        }

        public Iterable<TokenDeviceInfo> getTokenDeviceIterable() {
            return tokenDeviceIterable;
        }

        public FiscalTokenManager getFiscalTokenManager() {
            return fiscalTokenManager;
        }
    }
}
