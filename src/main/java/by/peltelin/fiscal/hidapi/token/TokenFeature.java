package by.peltelin.fiscal.hidapi.token;

/**
 * Capability flags. TokenFeatureByVersion derives them from DeviceVersion.
 */
public interface TokenFeature {
    /**
     * Has MaxCodeLen value.
     *
     * @return device has feature
     */
    boolean hasMaxCodeLen();

    /**
     * Device attributes contain the PIN code length.
     *
     * @return is set PIN constraints
     */
    boolean containsPinLengthAttribute();

    /**
     * Use the second version of commands to write QFile.
     *
     * @return device has feature
     */
    boolean useV2WriteQFileCommands();

    /**
     * Read archive QFile.
     *
     * @return device has feature
     */
    boolean canReadDocumentQFile();

    /**
     * Read the document by pieces
     *
     * @return device has feature
     */
    boolean canReadDocumentByChunks();

    /**
     * The ability to store large documents
     *
     * @return device has feature
     */
    boolean useLargeDocuments();

    /**
     * hasFixedSession is derived only from the device version.
     */
    boolean hasFixedSession();
}
