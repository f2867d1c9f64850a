/*
 * Two constants naming share destinations, with no fields or behavior attached.
 */
package com.lemon.qmoji.analytics.report;

public enum ShareTarget {

    UM,
    TOUTIAO;

}
