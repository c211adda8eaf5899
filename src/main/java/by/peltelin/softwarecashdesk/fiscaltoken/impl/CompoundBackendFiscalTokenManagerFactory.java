/*
 * Combines several backend factories behind one FiscalTokenManager. Listing devices builds a fresh
 * DefaultTokenManager for each backend and wraps every device it returns in an adapter that
 * remembers which manager found it. Opening a token later unwraps that adapter and passes the
 * original device info to the same manager, so a device is opened by the backend that listed it.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.util.ArrayList;
import java.util.List;

public final class CompoundBackendFiscalTokenManagerFactory implements FiscalTokenManagerFactory
{
	/**
	 * The constructor ensures the array is non-null and non-empty, but it does not check the
	 * entries, and it stores the caller's array without copying it.
	 */
	private final BackendFactory[] factories;
	
	public CompoundBackendFiscalTokenManagerFactory(BackendFactory... factories)
	{
		if(factories == null)
			throw new IllegalArgumentException("factories == null");
		
		if(factories.length == 0)
			throw new IllegalArgumentException("factories.length == 0");
		
		this.factories = factories;
	}
	
	@Override
	public FiscalTokenManager create() throws IllegalStateException 
	{
		return new FiscalTokenManager() 
		{
			@Override
			public Iterable<TokenDeviceInfo> getDeviceInfoList() {

				// This runs on every call, so each listing creates new managers, one per factory,
				// in array order; devices of the first factory come first.
				List<CompoundTokenDeviceIterable.TokenDeviceIterableHolder> tokenDeviceIterables = new ArrayList<>();
				for(BackendFactory factory: factories)
				{
					FiscalTokenManager manager = new DefaultTokenManager(factory);
					tokenDeviceIterables.add(new CompoundTokenDeviceIterable.TokenDeviceIterableHolder(manager.getDeviceInfoList(), manager));
				}
				
				// The adapter factory ties each yielded device to its manager; without it the open
				// methods could not tell which backend owns a device.
				return new CompoundTokenDeviceIterable(tokenDeviceIterables, new TokenDeviceInfoAdapterFactory() 
				{
					@Override
					public TokenDeviceInfo create(TokenDeviceInfo tokenDeviceInfo, FiscalTokenManager fiscalTokenManager) {
						return new TokenDeviceInfoAdapter(tokenDeviceInfo, fiscalTokenManager);
					}
				});
			}

			@Override
			public FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception 
			{
				// Only adapter-wrapped devices from this kind of listing are accepted. Device info
				// taken straight from a single backend manager is rejected as unsupported.
				if(!(deviceInfo instanceof TokenDeviceInfoAdapter))
					throw new UnsupportedTokenTypeException("Unsupported device");
				
				TokenDeviceInfoAdapter adapter = (TokenDeviceInfoAdapter)deviceInfo;
				// The backend manager receives the unwrapped delegate, which is the same object it
				// returned in its own listing.
				return adapter.manager.openFiscalToken(adapter.delegate);
			}

			@Override
			public ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception 
			{
				if(!(deviceInfo instanceof TokenDeviceInfoAdapter))
					throw new UnsupportedTokenTypeException("Unsupported device");
				
				TokenDeviceInfoAdapter adapter = (TokenDeviceInfoAdapter)deviceInfo;
				return adapter.manager.openProgrammableToken(adapter.delegate);
			}
		};
	}
	
	
	/**
	 * Forwards every device property unchanged to the wrapped info. Its only addition is the
	 * manager field, which the open methods use.
	 */
	private class TokenDeviceInfoAdapter implements TokenDeviceInfo
	{
		final TokenDeviceInfo delegate;
		final FiscalTokenManager manager;
		
		public TokenDeviceInfoAdapter(TokenDeviceInfo delegate, FiscalTokenManager manager) {
			this.delegate = delegate;
			this.manager = manager;
		}
		
		@Override
		public String getDeviceName() {
			return delegate.getDeviceName();
		}

		@Override
		public String getDeviceLabel() {
			return delegate.getDeviceLabel();
		}

		@Override
		public String getManufacturerName() {
			return delegate.getManufacturerName();
		}

		@Override
		public String getSerialNumber() {
			return delegate.getSerialNumber();
		}

		@Override
		public String getVersion() {
			return delegate.getVersion();
		}

		@Override
		public int getPinCodeLength() {
			return delegate.getPinCodeLength();
		}

		@Override
		public int getPukCodeLength() {
			return delegate.getPukCodeLength();
		}

		@Override
		public int getPinCodeMaxLength() {
			return delegate.getPinCodeMaxLength();
		}

		@Override
		public int getPukCodeMaxLength() {
			return delegate.getPukCodeMaxLength();
		}

		@Override
		public String getType() {
			return delegate.getType();
		}

		@Override
		public int getDocumentMaxLength() {
			return delegate.getDocumentMaxLength();
		}
	}
}
