package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidBackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidHidDeviceFilter;

/**
 * Builds the token manager over Android's USB host: only devices whose interface is a token's are
 * listed, and permission for them is asked with permissionIntent.
 */
public final class DefaultFiscalTokenManagerFactory implements FiscalTokenManagerFactory
{
	private final UsbManager usbManager;
	private final PendingIntent permissionIntent;

	public DefaultFiscalTokenManagerFactory(UsbManager usbManager, PendingIntent permissionIntent)
	{
		this.usbManager = usbManager;
		this.permissionIntent = permissionIntent;
	}

	@Override
	public FiscalTokenManager create() throws IllegalStateException {
		return new BackendAwareFiscalTokenManagerFactory(
				new AndroidBackendFactory(usbManager, permissionIntent, new AndroidHidDeviceFilter())).create();
	}
}
