package by.peltelin.fiscal.hidapi.token;

public interface ITokenDocument {
    /**
     * Get token document id.
     * @return token document id.
     */
    byte[] getId();

    /**
     * Get data to be signed.
     * @return document data
     */
    byte[] getDocument();

    /**
     * Get signature value.
     * @return signature value.
     */
    byte[] getSign();

    /**
     * Get sign counter.
     * @return sign counter.
     */
    long getCounter();

    /**
     * May be null, because TokenDocument's four-argument constructor leaves the date unset.
     */
    byte[] getDate();
}
