package com.dralatec.traceback;

/**
 * Narrows down which views are taken as view ads.
 */
public interface ViewFilter {
}
