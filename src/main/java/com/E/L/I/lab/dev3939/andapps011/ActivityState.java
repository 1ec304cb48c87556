package com.E.L.I.lab.dev3939.andapps011;

/**
 * A value computed once and kept while the process lives.
 */
public class ActivityState {
    public boolean initialized;
    public boolean value;
}
