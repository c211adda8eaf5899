/*
 * Finds fiscal tokens among HID devices and opens them. A TokenBackend wrapper narrows enumeration
 * to one vendor/product pair. getDeviceInfoList wraps that list in a lazy iterable whose iterator
 * opens each device with a guest session, reads its attributes and yields a TokenInfoHolder. The
 * holder carries the raw HID info and a version-derived TokenFeature, and openFiscalToken and
 * openProgrammableToken need both to open an authorizable session. TokenDeviceInfo objects that
 * are not holders built here are rejected.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.ITokenSession;
import by.peltelin.fiscal.hidapi.token.TokenFeature;
import by.peltelin.fiscal.hidapi.token.TokenFeatureByVersion;
import by.peltelin.fiscal.hidapi.token.TokenSessionFactory;
import by.peltelin.fiscal.hidapi.token.UndefinedTokenFeature;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.DeviceIterationException;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DefaultTokenManager implements FiscalTokenManager {

	private static final short PRODUCT_ID = 0xa01;
	private static final short VENDOR_ID = 0x28A1;
	final Backend backend;

	public DefaultTokenManager(BackendFactory backendFactory) {
		// The factory's backend is wrapped, so every enumeration through this manager is filtered
		// to tokens.
		this.backend = new TokenBackend(VENDOR_ID, PRODUCT_ID, backendFactory.createBackend());
	}

	@Override
	public Iterable<TokenDeviceInfo> getDeviceInfoList() {
		// Only the HID scan happens here; attributes are read while iterating, so each pass over
		// the result opens every device again.
		List<HidDeviceInfo> devices = backend.enumerateDevices();
		return new TokenDeviceIterable(devices);
	}
	
	

	@Override
    public FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception {
        // Only holders from this manager carry the HID info and token feature needed to open the
        // device.
        if (!(deviceInfo instanceof TokenInfoHolder)) {
            throw new UnsupportedTokenTypeException("Unsupported device");
        }
        // Library errors are translated: FiscalTokenException becomes TokenException with the same
        // code, and a disconnect becomes UnpluggedTokenException.
        try {
            HidDevice device = backend.openDevice(((TokenInfoHolder) deviceInfo).hidDeviceInfo);
            TokenFeature tokenFeature = ((TokenInfoHolder) deviceInfo).tokenFeature;
            IHidFiscalToken token = new HidFiscalToken(device, new TokenSessionFactory(device).getAuthorizableSession(tokenFeature), tokenFeature);
            // If the wrapper constructor throws, the already opened device is closed before the
            // exception propagates.
            try {
                return new DefaultFiscalSoftwareToken(device, token, deviceInfo);
            } catch (Exception e) {
                device.close();
                throw e;
            }
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

    @Override
	public ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception {
    	if (!(deviceInfo instanceof TokenInfoHolder)) {
            throw new UnsupportedTokenTypeException("Unsupported device");
        }
    	HidDevice device = backend.openDevice(((TokenInfoHolder) deviceInfo).hidDeviceInfo);
        TokenFeature tokenFeature = ((TokenInfoHolder) deviceInfo).tokenFeature;
		// The firmware uploader is a USB decorator around DefaultTokenFirmwareUpload, and both
		// share this device handle; exceptions here propagate untranslated.
		return new DefaultProgrammableToken(device, new HidFiscalToken(device, new TokenSessionFactory(device).getAuthorizableSession(tokenFeature), tokenFeature),
    			new USBTokenFirmwareUpload(device, new DefaultTokenFirmwareUpload(device)), deviceInfo);
	}


    /**
     * Reads attributes in two steps over one guest session: a token with UndefinedTokenFeature
     * only supplies the version, then a token built with the feature for that version reads the
     * attributes. The session and the device are closed afterwards, and failures while closing are
     * ignored so they cannot hide the result or the first exception.
     */
    private TokenAttributes readTokenAttributes(HidDeviceInfo hidDeviceInfo) throws Exception {
	    TokenAttributes attributes;
	    HidDevice device = backend.openDevice(hidDeviceInfo);
	    try {
	    	ITokenSession guestSession = new TokenSessionFactory(device).getGuestSession();
	    	try {
	    		HidFiscalToken token = new HidFiscalToken(device, guestSession, new UndefinedTokenFeature());
	    		TokenFeature tokenFeature = new TokenFeatureByVersion(token.getVersion());
	    		HidFiscalToken featuredToken = new HidFiscalToken(device, guestSession, tokenFeature);
	    		DeviceAttributes deviceAttributes = featuredToken.getAttributes();
	    		String version = deviceAttributes.getVersion();
	    		int pinCodeLen = deviceAttributes.getPinCodeLen();
	    		int pukCodeLen = deviceAttributes.getPukCodeLen();
	    		int pinCodeMaxLen = deviceAttributes.getPinCodeMaxLen();
	    		int pukCodeMaxLen = deviceAttributes.getPukCodeMaxLen();
	    		// Without a device label, the serial number forms one, e.g. serial "A1" gives
	    		// "TOKEN_A1".
	    		String label = deviceAttributes.getLabel() != null ? deviceAttributes.getLabel() : "TOKEN_" + hidDeviceInfo.getSerialNumberString();
	    		int maxDocumentSize = deviceAttributes.getMaxDocumentSize();
	    		attributes = new TokenAttributes(version, label, pinCodeLen, pukCodeLen, pinCodeMaxLen, pukCodeMaxLen,
	    				tokenFeature, maxDocumentSize);
	    	} finally {
	    		try {
	    			guestSession.close();
	    		} catch (Exception ignored) { }
	    	}
	    } catch (FiscalTokenException e) {
	        throw new TokenException(e, e.getCode());
	    } catch (DeviceNotConnectedException e) {
	        throw new UnpluggedTokenException(e);
	    } finally {
	    	try {
	    		device.close();
	    	} catch (Exception ignored) { }
	    }
	    // Reached only when the inner block ran to the end, so attributes is assigned here.
	    return attributes;
	}

    /**
     * Each next() opens the device to read its attributes. Checked failures are wrapped in
     * DeviceIterationException because next() cannot declare them.
     */
    private final class TokenDeviceIterator implements Iterator<TokenDeviceInfo> {
		private final Iterator<HidDeviceInfo> hidDeviceIterator;

		public TokenDeviceIterator(Iterator<HidDeviceInfo> hidDeviceIterator) {
			this.hidDeviceIterator = hidDeviceIterator;
		}

		@Override
		public boolean hasNext() {
			return hidDeviceIterator.hasNext();
		}

		@Override
		public TokenDeviceInfo next() {
			HidDeviceInfo device = hidDeviceIterator.next();
			try {
				TokenAttributes tokenAttributes = readTokenAttributes(device);
				return new TokenInfoHolder(device, tokenAttributes);
			} catch (Exception e) {
				throw new DeviceIterationException("Failed to read token attributes", e);
			}
		}

		@Override
		public void remove() {
			// Removal goes to the underlying list returned by the backend.
			hidDeviceIterator.remove();
		}
	}

	private final class TokenDeviceIterable implements Iterable<TokenDeviceInfo> {
		private final Iterable<HidDeviceInfo> hidDeviceIterable;

		public TokenDeviceIterable(Iterable<HidDeviceInfo> hidDeviceIterable) {
			this.hidDeviceIterable = hidDeviceIterable;
		}

		@Override
		public Iterator<TokenDeviceInfo> iterator() {
			// Every call starts a new pass over the same enumerated list, so attributes are read
			// again.
			return new TokenDeviceIterator(hidDeviceIterable.iterator());
		}

	}

	/**
	 * Filters enumeration by vendor and product id; opening is passed to the delegate unchanged.
	 */
	private final class TokenBackend extends Backend {
		final int vendorId;
		final int productId;
		final Backend delegate;

		public TokenBackend(int vendorId, int productId, Backend delegate) {
			this.vendorId = vendorId;
			this.productId = productId;
			this.delegate = delegate;
		}

		final boolean isToken(HidDeviceInfo d) {
			// Both ids are positive as shorts, so widening them to int keeps the comparison exact.
			return vendorId == d.getVendorId() && productId == d.getProductId();
		}

		@Override
		public List<HidDeviceInfo> enumerateDevices() {
			List<HidDeviceInfo> devices = delegate.enumerateDevices();
			// A new list is built, leaving the delegate's list untouched; it is empty when nothing
			// matches.
			List<HidDeviceInfo> tokens = new ArrayList<HidDeviceInfo>();
			for (HidDeviceInfo d : devices) {
				if (isToken(d)) {
					tokens.add(d);
				}
			}
			return tokens;
		}

		@Override
		public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
			return delegate.openDevice(hidDeviceInfo);
		}
	}

	/**
	 * Carries the values read by readTokenAttributes into TokenInfoHolder.
	 */
	private final class TokenAttributes {

		final String version;
		final String label;
		final int pinCodeLength;
		final int pukCodeLength;
		final int pinCodeMaxLength;
		final int pukCodeMaxLength;
		final TokenFeature tokenFeature;
        private final int maxDocumentSize;

		public TokenAttributes(String version,
				String label,
				int pinCodeLength,
				int pukCodeLength,
				int pinCodeMaxLength,
				int pukCodeMaxLength,
				TokenFeature tokenFeature,
				int maxDocumentSize) {
			this.version = version;
			this.label = label;
			this.pinCodeLength = pinCodeLength;
			this.pukCodeLength = pukCodeLength;
			this.pinCodeMaxLength = pinCodeMaxLength;
			this.pukCodeMaxLength = pukCodeMaxLength;
			this.tokenFeature = tokenFeature;
            this.maxDocumentSize = maxDocumentSize;
		}

	}

	/**
	 * Snapshot of one token taken at iteration time: strings come from the HID descriptor, the
	 * rest from the attributes read from the device.
	 */
	final class TokenInfoHolder implements TokenDeviceInfo {

		final HidDeviceInfo hidDeviceInfo;
		final String deviceLabel;
		final String deviceName;
		final String manufacturerName;
		final String serialNumber;
		final String version;
		final int pinCodeLength;
		final int pukCodeLength;
		final int pinCodeMaxLength;
		final int pukCodeMaxLength;
		final TokenFeature tokenFeature;
        private final int maxDocumentSize;

		TokenInfoHolder(HidDeviceInfo d, TokenAttributes tokenAttributes) {
			this.hidDeviceInfo = d;
			this.deviceLabel = tokenAttributes.label;
			this.deviceName = d.getProductString();
			this.manufacturerName = d.getManufacturerString();
			this.serialNumber = d.getSerialNumberString();
			this.version = tokenAttributes.version;
			this.pinCodeLength = tokenAttributes.pinCodeLength;
			this.pukCodeLength = tokenAttributes.pukCodeLength;
			this.pinCodeMaxLength = tokenAttributes.pinCodeMaxLength;
			this.pukCodeMaxLength = tokenAttributes.pukCodeMaxLength;
			this.tokenFeature = tokenAttributes.tokenFeature;
            this.maxDocumentSize = tokenAttributes.maxDocumentSize;
		}

		@Override
		public String getDeviceName() {
			return deviceName;
		}

		@Override
		public String getDeviceLabel() {
			return deviceLabel;
		}

		@Override
		public String getManufacturerName() {
			return manufacturerName;
		}

		@Override
		public String getSerialNumber() {
			return serialNumber;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public int getPinCodeLength() {
			return pinCodeLength;
		}

		@Override
		public int getPukCodeLength() {
			return pukCodeLength;
		}

		@Override
		public int getPinCodeMaxLength() {
			return pinCodeMaxLength;
		}

		@Override
		public int getPukCodeMaxLength() {
			return pukCodeMaxLength;
		}

		@Override
		public String getType() {
			// Every token found through this manager is reported as a USB device.
			return "usb";
		}

        @Override
        public int getDocumentMaxLength() {
            return maxDocumentSize;
        }

    }

}
