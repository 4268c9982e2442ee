/*
 * Heartbeat component that reports which heartbeats are due for an SDK. b() registers it as an f_2
 * that needs a Context and the set of e_2, with b_2 as its factory. The container therefore builds
 * it through access$700 and the Context constructor, which chains to the constructor that keeps
 * the storage provider in field a. a(sdkName) reads that storage twice and folds both answers into
 * one f_2.a_2 value.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
  private static final ThreadFactory b = c_2.a();

  private Provider<g_2> a;

  d_2(Context context, Set<e_2> heartbeatInfoProviders) {
    // The executor keeps no core threads and at most one worker, which ends after 30 idle seconds,
    // so queued tasks run one at a time.
    this(
        new Lazy(com.google.firebase.k.a_2.a(context)),
        heartbeatInfoProviders,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            b));
  }

  d_2(Provider<g_2> storageProvider,
      Set<e_2> heartbeatInfoProviders, Executor syncExecutor) {
    a = storageProvider;
  }

  public static Component<f_2> b() {
    Component.Builder builder = Component.builder(f_2.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(e_2.class));
    builder.factory(b_2.b());
    return builder.build();
  }

  // Component factory body, invoked through b_2
  static f_2 access$700(ComponentContainer container) {
    return new d_2(container.get(Context.class), container.setOf(e_2.class));
  }

  static g_2 access$800(Context context) {
    return g_2.a(context);
  }

  static Thread access$900(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }

  @Override
  public f_2.a_2 a(String sdkName) {
    // Both storage checks receive this single timestamp, so they judge the same instant.
    long millis = System.currentTimeMillis();
    boolean hasSdkHeartBeatBeenSent = a.get().d(sdkName, millis);
    boolean hasGlobalHeartBeatBeenSentToday = a.get().c(millis);
    // Trace: SDK true and global true gives COMBINED, SDK true alone gives SDK, global true alone
    // gives GLOBAL, and both false falls through to NONE.
    if (hasSdkHeartBeatBeenSent && hasGlobalHeartBeatBeenSentToday) {
      return f_2.a_2.COMBINED;
    } else if (hasGlobalHeartBeatBeenSentToday) {
      return f_2.a_2.GLOBAL;
    } else if (hasSdkHeartBeatBeenSent) {
      return f_2.a_2.SDK;
    }

    return f_2.a_2.NONE;
  }

}
