package com.ewon.ewonitf;

/** Stand-in for the Ewon Java runtime's written value: the text the write carries. */
public class IOValue {
    private final String text;

    public IOValue(String text) { this.text = text; }

    public String toString() { return text; }
}
