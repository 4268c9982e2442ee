package com.ralnobex.public_transport.lib.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FragmentUtils {
    private final static String singleFragmentArgParcelableKey = FragmentUtils.class.getName() + ".SINGLE_ARG_PACELABLE";

    // tagPath holds fragment tags of nested fragment managers separated by "|||"
    public static Fragment findFragment(FragmentActivity activity, String tagPath) {
        // For example, "a|||b" finds "a" in the activity's manager, then finds "b" in the manager
        // that fragment's getChildFragmentManager() returns.
        String [] tags = tagPath.split("\\|\\|\\|");

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        for (int i = 0 ; i < tags.length ; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(tags[i]);
            if (fragment != null) {
                if (i == tags.length - 1)
                    return fragment;
                else
                    fragmentManager = fragment.getChildFragmentManager();
            } else
                return null;
        }

        throw new RuntimeException("Not implemented");
    }

    /**
     * Any fragment already under this tag is passed to remove() in the same transaction before the new
     * one is added, so one transaction does both.
     */
    public static <T extends DialogFragment> T attachFragment(FragmentManager fragmentManager, DialogFragment existingFragment, T fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (existingFragment == null)
            existingFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (existingFragment != null)
            fragmentTransaction.remove(existingFragment);

        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();

        // The argument is returned typed, so callers can chain the call.
        return fragment;
    }
}
