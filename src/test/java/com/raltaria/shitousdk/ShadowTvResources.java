/*
 * Reports false for the framework's config_defaultInTouchMode flag and hands every other boolean
 * to Resources' own getBoolean.
 */
package com.raltaria.shitousdk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host device is a TV box driven by a D-pad, as the launch screen's focus handling expects:
 * views are not in touch mode before their window is laid out, as they are not after.
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        // The id is looked up by name in the system resources on every call.
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) {
            return false;
        }
        // The @Direct reflector calls the real implementation and bypasses this shadow, so the
        // call does not loop back here.
        return reflector(ResourcesReflector.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
