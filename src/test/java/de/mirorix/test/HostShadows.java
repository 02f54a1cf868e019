package de.mirorix.test;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host set-up: replaces Robolectric's recording shadows so that the real tab and group code runs. */
public class HostShadows {
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowParentActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
