/*
 * Factory that gives each create call a new DefaultTokenManager bound to the one backend factory
 * passed to the constructor. Managers are not cached or shared between calls.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;

public final class BackendAwareFiscalTokenManagerFactory implements FiscalTokenManagerFactory
{
	private final BackendFactory factory;
	
	public BackendAwareFiscalTokenManagerFactory(BackendFactory factory)
	{
		// Rejecting null here keeps create from building a manager that has no backend.
		if(factory == null)
			throw new IllegalArgumentException("factory == null");
		
		this.factory = factory;
	}
	
	@Override
	public FiscalTokenManager create() throws IllegalStateException {
		
		return new DefaultTokenManager(factory);
	}
}
