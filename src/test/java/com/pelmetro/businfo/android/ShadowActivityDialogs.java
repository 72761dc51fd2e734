/*
 * Dialogs are kept per id in a map owned by this shadow, so onCreateDialog runs only on the first
 * showDialog for an id, while onPrepareDialog runs on every show. dismissDialog hides a kept
 * dialog but leaves it in the map for reuse. removeDialog takes it out, so the next showDialog for
 * that id builds a new one.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as the platform runs them: onCreateDialog(id, args), then the dialog is
 * created, then onPrepareDialog(id, dialog, args). (Robolectric's own version calls
 * onCreateDialog(id) and prepares the dialog before creating it.)
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity {
    /**
     * The real activity that Robolectric injects; its protected dialog callbacks are reached by
     * reflection.
     */
    @RealObject
    private Activity activity;
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // A null from onCreateDialog caches nothing and returns false, so a later showDialog
            // for the same id asks again.
            if (dialog == null) return false;
            // Creating the dialog before onPrepareDialog lets that callback find the dialog's
            // views.
            dialog.create();
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        // An id that was never shown, or was removed, is ignored.
        if (dialogs.containsKey(id)) dialogs.get(id).dismiss();
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) dialog.dismiss();
    }
}
