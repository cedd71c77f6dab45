/*
 * Runs the app once and prints what its Around screen found: the tab class, the saved city and
 * location, and the title of each gallery item. The wait needs Around shown, its gallery filled
 * and a saved location that differs from the literal compared, so the printout is taken only after
 * both the video list and the location lookup have arrived.
 */
package com.altaria.lepai;

import java.util.function.BooleanSupplier;

import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.object.LPLocation;

/**
 * The start command (README): the server stand-in, then the app as its host starts it, and what
 * the Around screen shows. Not one of the tests (surefire runs it only by name).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		final ActivityMain main = startApp();
		waitFor("the nearby videos", new BooleanSupplier() {
			public boolean getAsBoolean() {
				Gallery gallery = (Gallery) screen().findViewById(R.id.Gallery_ActivityAround);
				return screen() instanceof ActivityAround && gallery != null && gallery.getAdapter() != null
						&& gallery.getAdapter().getCount() > 0 && !"未知".equals(DataPreferenceHelp.getLocation(main).getLocation());
			}
		});
		LPLocation place = DataPreferenceHelp.getLocation(main);
		System.out.println("tab: " + screen().getClass().getSimpleName());
		System.out.println("place: " + place.getCity() + " " + place.getLocation());
		Gallery gallery = (Gallery) screen().findViewById(R.id.Gallery_ActivityAround);
		Adapter adapter = gallery.getAdapter();
		// getView with a null convertView builds each row fresh from the adapter, only to read its
		// title view.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView title = (TextView) adapter.getView(i, null, gallery).findViewById(R.id.TextView_AroundItem_Title);
			System.out.println("video " + (i + 1) + ": " + title.getText());
		}
	}
}
