/*
 * Answers false to every TokenFeature query, so a caller takes the path for a device with none of
 * the optional features, such as chunked document reads or a fixed session.
 */
package by.peltelin.fiscal.hidapi.token;

public class UndefinedTokenFeature implements TokenFeature {

    @Override
    public boolean hasMaxCodeLen() {
        return false;
    }

    @Override
    public boolean containsPinLengthAttribute() {
        return false;
    }

    @Override
    public boolean useV2WriteQFileCommands() {
        return false;
    }

    @Override
    public boolean canReadDocumentQFile() {
        return false;
    }

    @Override
    public boolean canReadDocumentByChunks() {
        return false;
    }

    @Override
    public boolean useLargeDocuments() {
        return false;
    }

    @Override
    public boolean hasFixedSession() {
        return false;
    }
}
