/*
 * Keeps SpritzController objects alive across configuration changes by storing them in a retained,
 * view-less fragment found by a fixed tag. Callers put a controller under a view id before the
 * activity is torn down and take it back with get, which removes it, so each stored controller can
 * be claimed only once.
 */
package com.brirevik.android.sdk;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class SpritzStateManagerFragment extends Fragment {
    public static final boolean CREATE = true;
    public static final boolean DONT_CREATE = false;
    private static final String TAG = "SpritzControllerStateManager";

    private Map<Integer, SpritzController> controllers = new HashMap<>();

    public SpritzStateManagerFragment() {
        // Retaining the instance keeps the controllers map when the activity is recreated.
        setRetainInstance(true);
    }

    public static SpritzStateManagerFragment getInstance(FragmentManager fragmentManager) {
        return getInstance(fragmentManager, CREATE);
    }

    /**
     * With DONT_CREATE this can return null. commit schedules the add, so the new fragment is
     * returned directly rather than looked up again.
     */
    public static SpritzStateManagerFragment getInstance(FragmentManager fragmentManager, boolean create) {
        SpritzStateManagerFragment fragment = (SpritzStateManagerFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null && create) {
            fragment = new SpritzStateManagerFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    public SpritzController get(int id) {
        // Returns null for an unknown id or for one already claimed.
        return controllers.remove(id);
    }

    public void put(int id, SpritzController spritzController) {
        // View.NO_ID would give no stable key.
        if (id == View.NO_ID) {
            throw new IllegalArgumentException("id must be a valid androidId");
        }
        if (spritzController == null) {
            throw new IllegalArgumentException("spritzController cannot be null");
        }
        controllers.put(id, spritzController);
    }
}
