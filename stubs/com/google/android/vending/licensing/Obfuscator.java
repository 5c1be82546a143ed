// Stand-in for the Play Licensing library (LVL) Obfuscator, not the real library.
package com.google.android.vending.licensing;

public interface Obfuscator {}
