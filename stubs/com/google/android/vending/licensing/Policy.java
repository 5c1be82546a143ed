// Stand-in for the Play Licensing library (LVL) Policy, not the real library.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
