package com.bh.deal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.deal.util.Utils;
import com.priletra.deal.MainActivity;
import com.priletra.deal.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	/**
	 * Job 1: the app starts from its launcher, stores a visitor and a session id, finds no upgrade
	 * and opens Home with the first deals page. Prints what Home shows (the README's run command).
	 */
	@Test
	public void startsFromLauncherToHome() {
		waitFor(() -> !Utils.getSessionId().equals("0"));
		assertFalse(Utils.getVisitorId().equals("0"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ListView list = (ListView) home.findViewById(R.id.flash_listview);
		waitFor(() -> list.getAdapter() != null);
		TextView header = (TextView) home.findViewById(R.id.category_type);
		TextView count = (TextView) home.findViewById(R.id.deals_num);
		assertEquals("All deals", header.getText().toString());
		assertEquals(11, list.getAdapter().getCount()); // 10 rows and the loading footer

		System.out.println("Home: " + ((TextView) home.findViewById(R.id.title)).getText() + " | " + header.getText() + " "
				+ count.getText());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.flash_item_name)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.price)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.bought_num)).getText());
		}
	}
}
