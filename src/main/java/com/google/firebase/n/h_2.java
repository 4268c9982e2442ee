package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.q;

public class h_2 {

  /**
   * Fixed name and version with no dependencies.
   */
  public static com.google.firebase.components.d_2<?> a(
      String name, String version) {
    return com.google.firebase.components.d_2.g(f_2.a(name, version), f_2.class);
  }

  /**
   * The version is computed from the Context at resolve time. The Context dependency declared
   * below must stay, because access$700 fetches it from the container.
   */
  public static com.google.firebase.components.d_2<?> b(
      String name,
      a_2<Context> extractor) {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f_2.class);
    builder.b(q.i(Context.class));
    builder.e(g_2.b(name, extractor));
    return builder.c();
  }

  // Component factory body, invoked through g_2
  static f_2 access$700(String name, a_2 extractor, com.google.firebase.components.e_2 container) {
    return f_2.a(name, extractor.a((Context) container.a(Context.class)));
  }

  public interface a_2<T> {
    String a(T value);
  }
}
