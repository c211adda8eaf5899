package by.peltelin.fiscal.cheque.rest.request;

/**
 * Identity of a document the token formed: its unique id (hex) and its counter.
 */
public class DocId {

    private String uniqueId;
    private long counter;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }
}
