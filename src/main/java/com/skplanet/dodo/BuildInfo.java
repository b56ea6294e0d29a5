/*
 * Holds the fixed build time stamp that IapPlugin writes to the log when it is constructed.
 */
package com.skplanet.dodo;

public class BuildInfo {

    public static final String TIME_STAMP = "20201007_153925";
}
