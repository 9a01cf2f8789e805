package com.jaldaro.appprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's package, boot and update broadcasts reach the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ProfileListActivityTest.forgetDatabase();
	}

	@Test
	public void installRemoveAndUpdateKeepTheAppListCurrent() throws Exception {
		ProfilesTest.install("com.example.old");
		GlobalState.getHelper(app); // first run: the launcher apps go into the database
		assertEquals(List.of("com.example.old"), packages());

		ProfilesTest.install("com.example.notes");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
		assertEquals(List.of("com.example.notes", "com.example.old"), packages());

		// an update of an app (added or removed with EXTRA_REPLACING) leaves the list as it is
		ProfilesTest.install("com.example.later");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.later", true);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", true);
		assertEquals(List.of("com.example.notes", "com.example.old"), packages());

		shadowOf(app.getPackageManager()).removePackage("com.example.old");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", false);
		assertEquals(List.of("com.example.notes"), packages());
	}

	@Test
	public void bootAndOwnUpdateStartTheService() throws Exception {
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			send(new Intent(action));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(action, MProfileService.class.getName(), started.getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	private void broadcast(String action, String pkg, boolean replacing) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		if (replacing) {
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		send(intent);
	}

	/** As the system does: each receiver the manifest declares for the intent gets it. */
	private void send(Intent intent) throws Exception {
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The packages of the in-memory app list, which reloads from the database after a change. */
	private static List<String> packages() {
		List<String> packages = new ArrayList<>();
		for (App app : GlobalState.STATE.getInstalledApps()) {
			packages.add(app.getPackageName());
		}
		packages.sort(null);
		return packages;
	}
}
