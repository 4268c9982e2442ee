/*
 * Component factory that holds a name and an h_2.a_2 extractor. On create it hands both, with the
 * container, to h_2.access$700 to build one f_2 entry.
 */
package com.google.firebase.n;

final class g_2 implements com.google.firebase.components.ComponentFactory {

  private final String a;
  private final h_2.a_2 b;

  private g_2(String name, h_2.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static com.google.firebase.components.ComponentFactory b(String name, h_2.a_2 extractor) {
    return new g_2(name, extractor);
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    return h_2.access$700(a, b, container);
  }
}
