// Stand-in for Google Play services (base), not the real library: receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
