/*
 * Heartbeat query interface: a(sdkName) returns an a_2 state, and f() on that state gives its
 * fixed code from 0 to 3.
 */
package com.google.firebase.k;

public interface f_2 {

  a_2 a(String sdkName);

  enum a_2 {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int d;

    a_2(int value) {
      this.d = value;
    }

    public int f() {
      return d;
    }
  }

}
