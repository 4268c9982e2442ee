package com.google.firebase.k;

import com.google.firebase.components.h_2;

final class b_2 implements h_2 {

  /**
   * Stateless factory, so one shared instance serves every container lookup.
   */
  private static final b_2 a = new b_2();

  private b_2() {}

  public static h_2 b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    return d_2.access$700(container);
  }
}
