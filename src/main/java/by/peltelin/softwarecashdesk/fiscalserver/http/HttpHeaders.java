/*
 * Keeps headers as one flat list in which each name sits at an even index and its value right
 * after it, so pair i is at 2i and 2i+1. The Builder collects pairs. build copies them into an
 * unmodifiable list, so headers added to the Builder later do not reach an HttpHeaders already
 * built.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Header name/value pairs in the order they were added; names match case-insensitively.
 */
public class HttpHeaders {

    private final List<String> namesAndValues;

    private HttpHeaders(List<String> namesAndValues) {
        // Copied so the result does not share the Builder's growing list.
        this.namesAndValues = Collections.unmodifiableList(new ArrayList<>(namesAndValues));
    }

    public int size() {
        // Half the list length; add always appends a name and a value together, so the length is
        // even, e.g. 6 entries give 3 headers.
        return namesAndValues.size() / 2;
    }

    public String name(int index) {
        return namesAndValues.get(index * 2);
    }

    public String value(int index) {
        return namesAndValues.get(index * 2 + 1);
    }

    /**
     * The last value of the named header, or null when there is none.
     */
    public String get(String name) {
        // Searching from the end makes a repeated header yield its latest value: with Accept: a
        // then Accept: b, get("accept") returns b.
        for (int i = size() - 1; i >= 0; i--) {
            if (name(i).equalsIgnoreCase(name)) {
                return value(i);
            }
        }
        return null;
    }

    public static class Builder {

        private final List<String> namesAndValues = new ArrayList<>();

        public Builder add(String name, String value) {
            if (name == null || value == null)
                throw new IllegalArgumentException("header name or value is null");
            namesAndValues.add(name);
            namesAndValues.add(value);
            return this;
        }

        public HttpHeaders build() {
            return new HttpHeaders(namesAndValues);
        }
    }
}
