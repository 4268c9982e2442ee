/*
 * Builds one string of library versions from the f_2 set that the container injects. The
 * constructor formats that set once into field a. Each call to a() then appends the registrar's
 * current set, formatted afresh. b() registers this class as an i_2 that depends on the f_2 set.
 */
package com.google.firebase.n;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i_2 {
  private final String a;
  private final d_2 b;

  c_2(Set<f_2> libraries, d_2 registrar) {
    this.a = d(libraries);
    this.b = registrar;
  }

  public static Component<i_2> b() {
    Component.Builder builder = Component.builder(i_2.class);
    builder.add(Dependency.setOf(f_2.class));
    builder.factory(b_2.b());
    return builder.build();
  }

  // Component factory body, invoked through b_2
  static i_2 access$700(ComponentContainer container) {
    return new c_2(container.setOf(f_2.class), d_2.a());
  }

  /**
   * Each entry becomes b(), a slash and c(), with single spaces between entries in iteration
   * order. For example, the pairs x,1 and y,2 give "x/1 y/2", and an empty set gives "".
   */
  private static String d(Set<f_2> libraries) {
    StringBuilder combinedLibraryVersions = new StringBuilder();

    for (Iterator<f_2> it = libraries.iterator(); it.hasNext(); ) {
      f_2 library = it.next();
      combinedLibraryVersions.append(library.b()).append('/').append(library.c());
      if (it.hasNext()) {
        combinedLibraryVersions.append(' ');
      }
    }

    return combinedLibraryVersions.toString();
  }

  @Override
  public String a() {
    // Checking for an empty set first avoids a trailing space after a.
    if (b.b().isEmpty()) {
      return a;
    } else {
      return a + ' ' + d(b.b());
    }
  }
}
