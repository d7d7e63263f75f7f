/*
 * Asks the package manager for this app's launcher activities and requires exactly HomeActivity
 * then MainActivity. It then starts the first name it got back and checks that the home screen
 * rendered.
 */
package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The manifest's launcher entries start their screens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherActivitiesFromTheManifestStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) names.add(ri.activityInfo.name);
        // Both the order and the count matter, because names.get(0) is the activity started below.
        assertEquals(List.of(HomeActivity.class.getName(), MainActivity.class.getName()), names);
        // The class is loaded by the name the manifest resolved to, so the test starts what the
        // launcher would start.
        @SuppressWarnings("unchecked")
        Activity home = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(names.get(0)),
                new Intent(main).setClassName(app, names.get(0))).setup().get();
        // Both texts show that the home layout rendered, with no documents stored.
        assertNotNull(Kit.text(home.getWindow().getDecorView(), "Ad scan"));
        assertNotNull(Kit.text(home.getWindow().getDecorView(), "No documents yet"));
    }
}
