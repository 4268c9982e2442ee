package com.ralnobex.public_transport.lib.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.b_2;
import androidx.fragment.app.c_2;

public class FragmentUtils {
    private final static String singleFragmentArgParcelableKey = FragmentUtils.class.getName() + ".SINGLE_ARG_PACELABLE";

    // tagPath holds fragment tags of nested fragment managers separated by "|||"
    public static Fragment findFragment(c_2 activity, String tagPath) {
        // For example, "a|||b" finds "a" in the activity's manager, then finds "b" in the manager
        // that fragment's n() returns.
        String [] tags = tagPath.split("\\|\\|\\|");

        FragmentManager fragmentManager = activity.L();
        for (int i = 0 ; i < tags.length ; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(tags[i]);
            if (fragment != null) {
                if (i == tags.length - 1)
                    return fragment;
                else
                    fragmentManager = fragment.n();
            } else
                return null;
        }

        throw new RuntimeException("Not implemented");
    }

    /**
     * Any fragment already under this tag is passed to l() in the same transaction before the new
     * one is added, so one transaction does both.
     */
    public static <T extends b_2> T attachFragment(FragmentManager fragmentManager, b_2 existingFragment, T fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.a();

        if (existingFragment == null)
            existingFragment = (b_2) fragmentManager.findFragmentByTag(tag);
        if (existingFragment != null)
            fragmentTransaction.l(existingFragment);

        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.g();

        // The argument is returned typed, so callers can chain the call.
        return fragment;
    }
}
