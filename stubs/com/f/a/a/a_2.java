// Stand-in for the Toutiao AppLog config callback (not served by Maven): the app answers the
// channel (DV) and the aid (DW).
package com.f.a.a;

public interface a_2 {
    String DV();

    int DW();
}
