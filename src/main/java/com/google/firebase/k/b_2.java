/*
 * Singleton component factory with no state; each create call passes the container to
 * d_2.access$700, which builds the d_2 heartbeat component.
 */
package com.google.firebase.k;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(ComponentContainer container) {
    return d_2.access$700(container);
  }
}
