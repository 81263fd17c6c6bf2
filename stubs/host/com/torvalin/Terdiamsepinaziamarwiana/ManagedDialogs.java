/*
 * Host stand-in: an activity's managed dialogs (showDialog, dismissDialog, removeDialog) as Android runs them.
 * Robolectric's ShadowActivity keeps them apart, calls onPrepareDialog only when it creates a dialog and
 * neither saves nor restores them when the activity is recreated; this shadow lets the framework's own code run.
 * Registered for StartApp and the tests in src/test/resources/robolectric.properties.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Hands showDialog, dismissDialog and removeDialog to Activity's own code, so managed dialogs
 * behave as on Android.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
