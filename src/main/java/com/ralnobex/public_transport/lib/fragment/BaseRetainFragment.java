package com.ralnobex.public_transport.lib.fragment;

import androidx.fragment.app.Fragment;

/**
 * A fragment kept across configuration changes of its activity.
 */
public class BaseRetainFragment extends Fragment {

    public BaseRetainFragment() {
        setRetainInstance(true);
    }
}
