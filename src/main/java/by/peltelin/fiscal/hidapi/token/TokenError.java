package by.peltelin.fiscal.hidapi.token;

/**
 * Status codes the token answers with that the library acts on.
 */
enum TokenError {
    /** The queue block that was read holds no document. */
    AVQFR_NO_DATA(0x21);

    final int errorCode;

    TokenError(int errorCode) {
        this.errorCode = errorCode;
    }
}
