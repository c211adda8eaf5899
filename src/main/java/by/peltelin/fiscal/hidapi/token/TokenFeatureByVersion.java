/*
 * Answers each feature question purely from major, minor and patch comparisons on the given
 * DeviceVersion, with no device calls and nothing cached.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;

/**
 * Token features derived from the device version.
 */

public final class TokenFeatureByVersion implements TokenFeature {
    private final DeviceVersion version;

    public TokenFeatureByVersion(DeviceVersion deviceVersion) {
        this.version = deviceVersion;
    }

    @Override
    public boolean hasMaxCodeLen() {
        // Major 3 never has it, and other majors need minor 15 or above; for example 2.15 yes,
        // 2.14 no, 3.20 no.
        return !version.majorEquals(3) && (version.minorEquals(15) || version.minorMoreThan(15));
    }

    @Override
    public boolean containsPinLengthAttribute() {
        // Any major above 1 has the attribute. For majors 0 and 1, minor below 3 has none, and
        // otherwise the patch must be at least 395; for example 1.3.395 yes, 1.3.394 no, 1.5.0 no.
        if (version.majorMoreThan(1)) {
            return true;
        }

        if (version.minorLessThan(3)) {
            return false;
        }

        return !version.patchLessThan(395);
    }

    @Override
    public boolean useV2WriteQFileCommands() {
        return version.minorEquals(19);
    }

    @Override
    public boolean canReadDocumentQFile() {
        // Major 3 qualifies only at minor 14 or 15, and other majors from minor 16 up; for example
        // 3.16 no, 2.16 yes.
        return (version.majorEquals(3) && (version.minorEquals(14) || version.minorEquals(15)))
                || (!version.majorEquals(3) && (version.minorEquals(16) || version.minorMoreThan(16)));
    }

    @Override
    public boolean canReadDocumentByChunks() {
        return version.minorEquals(13) || version.minorMoreThan(13);
    }
    @Override
    public boolean useLargeDocuments() {
        return (version.majorEquals(1) || version.majorEquals(4)) && (version.minorEquals(17) || version.minorMoreThan(17));
    }

    @Override
    public boolean hasFixedSession() {
        // Same condition as useLargeDocuments except that minor 19 is excluded; for example 4.18
        // yes, 4.19 no, 2.18 no.
        return !version.minorEquals(19) && (((version.majorEquals(1) || version.majorEquals(4)) && (version.minorEquals(17) || version.minorMoreThan(17))));
    }
}
