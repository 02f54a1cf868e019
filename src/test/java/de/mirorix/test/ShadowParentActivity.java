/*
 * Shadows Activity.getParent so that it returns the mParent field that attach() stored, falling
 * back to ShadowActivity's answer when that field is null.
 */
package de.mirorix.test;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host set-up: getParent() returns the parent that attach() set (children of ActivityGroups). */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {
    @RealObject Activity real;

    @Implementation
    protected Activity getParent() {
        // Reads the private field through reflection. It is non-null only for activities started
        // as children of another activity.
        Activity p = ReflectionHelpers.getField(real, "mParent");
        return p != null ? p : super.getParent();
    }
}
