/*
 * Helpers that add f_2 entries to the f_2 set. a() contributes a fixed name and version directly.
 * b() registers a factory through g_2 that needs a Context. The a_2 extractor turns that Context
 * into the version string at the moment the container builds the entry.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class h_2 {

  public static Component<?> a(
      String name, String version) {
    return Component.intoSet(f_2.a(name, version), f_2.class);
  }

  public static Component<?> b(
      String name,
      a_2<Context> extractor) {
    Component.Builder builder = Component.intoSetBuilder(f_2.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(g_2.b(name, extractor));
    return builder.build();
  }

  // Component factory body, invoked through g_2
  static f_2 access$700(String name, a_2 extractor, ComponentContainer container) {
    return f_2.a(name, extractor.a((Context) container.get(Context.class)));
  }

  public interface a_2<T> {
    String a(T value);
  }
}
