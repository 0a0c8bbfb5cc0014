/*
 * Checks the Settings screen and the launcher's upgrade dialog by building activities with
 * Robolectric and polling conditions with waitFor. The settings test reaches Settings from Home's
 * menu only after Home has cached its feed pictures, so the cache size and clearing act on real
 * files. The image setting is read back both from Utils and from the feed URL that Home prints.
 * The upgrade test starts two servers offering version 2, one optional and one mandatory, points
 * the app at each with useServer, and puts the shared server back in finally. Robolectric keeps
 * dialogs globally, so launch resets them before each start.
 */
package com.bh.deal.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bh.deal.imageloader.FileCache;
import com.bh.deal.stub.DealsServer;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;
import com.priletra.deal.MainActivity;
import com.priletra.deal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/** Whether every feed row on screen shows its picture. */
	static BooleanSupplier picturesShown(ListView list) {
		// Evaluated each time waitFor polls, so it sees rows as they are bound and as their
		// pictures arrive.
		return () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Children without this view, such as the list footer, are skipped rather than
				// failing the check.
				View image = list.getChildAt(i).findViewById(R.id.flash_item_img);
				if (image != null && !(((ImageView) image).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			// With one child or none the loop proves nothing (only a footer may be laid out), so
			// at least two children are required.
			return list.getChildCount() > 1;
		};
	}

	/** What the feed's request asks, from the URL the app prints. */
	static String feedRequest() {
		// The app prints the feed URL to standard output, so it is captured here; the true flag
		// flushes each println into the buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			AccountTest.home();
		} finally {
			// Restored in finally so that a failing home() does not leave all later output
			// swallowed.
			System.setOut(console);
		}
		// The whole capture is returned, so callers search it with contains rather than compare
		// it.
		return out.toString();
	}

	/** Job 17: settings from Home's menu: version, the size of the pictures Home showed, clear cache, close images -> 200/400 thumbnails, check update. */
	@Test
	public void settingsCacheImagesAndUpdate() {
		HomeActivity home = AccountTest.home();
		ListView list = (ListView) home.findViewById(R.id.flash_listview);
		waitFor(() -> list.getAdapter() != null);
		// Pictures are checked only once the adapter exists, and then until every row on screen
		// shows a bitmap, so the cache holds files before Settings measures it.
		waitFor(picturesShown(list));
		// FileCache gives the file this image URL is cached under, so the test can watch it vanish
		// after clearing.
		File picture = new FileCache(home).getFile("http://api.deals.example/img/5001.png");
		assertTrue(picture.exists());

		SettingsActivity settings = AccountTest.open(home, R.id.settings, SettingsActivity.class);
		assertEquals("1.0", text(settings, R.id.current_version));
		// Any nonzero whole number of kilobytes passes, since the exact size depends on the
		// encoded pictures; the regex rejects a leading zero, so 0KB fails.
		assertTrue(text(settings, R.id.file_cache_size).matches("[1-9][0-9]*KB"));
		settings.findViewById(R.id.clear_cache).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the image cache?", shadowOf(ask).getMessage().toString());
		ask.getButton(BUTTON_NEGATIVE).performClick(); // OK (SDK above 14)
		waitFor(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing must both reset the shown size and delete the cached file found above.
		assertEquals("0KB", text(settings, R.id.file_cache_size));
		assertFalse(picture.exists());

		// Each click flips the setting; since the first click yields small, the test relies on big
		// being the starting value.
		settings.findViewById(R.id.close_img).performClick();
		assertEquals("small", Utils.getLoadImageType());
		// Small must ask the feed for thumbnails=200 and big for thumbnails=400; feedRequest
		// reopens Home, so the value is read back from the request itself.
		assertTrue(feedRequest().contains("&thumbnails=200&"));
		settings.findViewById(R.id.close_img).performClick();
		assertEquals("big", Utils.getLoadImageType());
		assertTrue(feedRequest().contains("&thumbnails=400&"));

		settings.findViewById(R.id.update).performClick();
		// The expected toast means the app found no newer version at the current server.
		waitFor(() -> "You already have the latest version".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 17: with the SD card's cache folder not to be made (a file holds its name), Settings shows 0KB and clears. */
	@Test
	public void settingsWithoutCacheFolder() throws Exception {
		// Mounting the SD card makes it the place for the cache folder; a plain file named priceoz
		// then takes the folder's name, and createNewFile returning true proves no earlier run
		// left one behind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "priceoz").createNewFile());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Without the folder the size is reported as 0KB rather than failing.
		assertEquals("0KB", text(settings, R.id.file_cache_size));
		settings.findViewById(R.id.clear_cache).performClick();
		// BUTTON_NEGATIVE is OK here as in the other settings test; the toast still appears
		// although there was nothing to delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
		waitFor(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the launcher and returns it once the upgrade dialog shows. */
	static MainActivity launch() {
		// Robolectric keeps the latest dialog across launches, so without the reset the wait below
		// could pass on the previous launch's dialog.
		ShadowAlertDialog.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return main;
	}

	static void assertHomeOpens(MainActivity main) {
		// Idling the main looper runs posted work, such as the dialog's callbacks, before the
		// started activity and the finishing state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** Job 2: upgrade at start: the update text; Cancel opens Home; Upgrade downloads deal.apk and opens the installer; mandatory: other title, no Cancel, back opens Home; a failed download says so and opens Home. */
	@Test
	public void upgradeAtStart() throws Exception {
		// Both servers offer version 2, which the assertions below show is newer than the app; the
		// second marks the update mandatory.
		DealsServer offer = DealsServer.start(2);
		DealsServer mandatory = DealsServer.start(2, true);
		try {
			useServer(offer);
			MainActivity main = launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new version is available", shadowOf(dialog).getTitle().toString());
			assertEquals("Version 2 is out: quicker deal lists and fixes.", shadowOf(dialog).getMessage().toString());
			dialog.getButton(BUTTON_POSITIVE).performClick(); // Cancel
			assertHomeOpens(main);

			// The SD card stays mounted from here on, which the cache-folder check on the
			// downloaded file depends on.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainActivity upgrading = launch();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Upgrade", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(BUTTON_NEGATIVE).performClick();
			// Idling lets the progress dialog show; peekNextStartedActivity waits for the
			// installer intent without taking it, so getNextStartedActivity still finds it.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			waitFor(() -> shadowOf(upgrading).peekNextStartedActivity() != null);
			Intent install = shadowOf(upgrading).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals("deal.apk", apk.getName());
			assertEquals(upgrading.getCacheDir(), apk.getParentFile()); // the app's own storage, even with an SD card
			// The file must hold exactly what the server sent for version 2, so a partial download
			// fails here.
			assertEquals("update package, version 2\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

			// The mandatory server offers the same version, so only the dialog's wording and
			// buttons differ.
			useServer(mandatory);
			MainActivity forced = launch();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("This update is required", shadowOf(dialog).getTitle().toString());
			assertEquals("Got it", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
			assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
			// With the other button hidden, back is the only way out short of upgrading; it still
			// opens Home, with a Canceled toast.
			dialog.onBackPressed();
			assertHomeOpens(forced);
			assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

			MainActivity failing = launch();
			// Stopping the server after the dialog shows makes the download fail while the update
			// check has already answered.
			mandatory.stop(); // the download fails
			ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
			// The progress dialog closing marks the end of the failed download.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertHomeOpens(failing);
			assertEquals(StringConstants.NETWORK_CONNECTION_PROMPT, ShadowToast.getTextOfLatestToast());
		} finally {
			// The shared server is restored before the two are stopped, so later tests never point
			// at a stopped one.
			useServer(server);
			offer.stop();
			mandatory.stop();
		}
	}
}
