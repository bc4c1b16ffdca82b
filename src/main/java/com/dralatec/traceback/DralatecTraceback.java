package com.dralatec.traceback;

/**
 * The SDK's entry class. Its package is the package of the connector classes.
 */
public class DralatecTraceback {
}
