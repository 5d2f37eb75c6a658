/*
 * Checks first-start routing and the walkthrough pages under Robolectric. A fresh Mainscreen hands
 * over to Walkthough. The walkthrough refuses to advance without a country and a language, stores
 * those choices and the first contact, and finally marks the app registered and opens Mainscreen.
 * After each tap, the current page is read from the fragment in layout_fragment.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanneren.main.Mainscreen;
import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;
import com.lanneren.startup.Walkthough_page3;
import com.lanneren.startup.Walkthough_page3b;
import com.lanneren.startup.Walkthough_page4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First start and the walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

	private Object page(Walkthough w) {
		return w.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	@Test
	public void freshInstallLandsInTheWalkthrough() {
		// No Already_Register flag is stored yet, so Mainscreen starts Walkthough and finishes.
		Mainscreen main = Robolectric.buildActivity(Mainscreen.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Walkthough.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void walkthroughStoresTheChoicesAndOpensTheMainScreen() {
		Walkthough w = Robolectric.buildActivity(Walkthough.class).setup().get();
		Ui.tap(w, R.id.walkthough_Page1_next);
		Ui.tap(w, R.id.walkthough_Page2_next);
		assertTrue(page(w) instanceof Walkthough_page3);
		// Next on page 3 does nothing until a country is chosen; the same holds for the language
		// on page 3b.
		Ui.tap(w, R.id.walkthough_Page3_next);
		assertTrue("Next needs a country", page(w) instanceof Walkthough_page3);
		Ui.tap(w, R.id.walkthough_Page3_Country_Germany);
		Ui.tap(w, R.id.walkthough_Page3_next);
		// Germany is stored as country code 1, and English as language code 1.
		assertEquals(1, Ui.prefs().getInt("Select_Country_Code", -1));
		assertTrue(page(w) instanceof Walkthough_page3b);
		Ui.tap(w, R.id.walkthough_Page3b_next);
		assertTrue("Next needs a language", page(w) instanceof Walkthough_page3b);
		Ui.tap(w, R.id.WalkThough_Page3b_Language_English);
		Ui.tap(w, R.id.walkthough_Page3b_next);
		assertEquals(1, Ui.prefs().getInt("Select_Language_Code", -1));
		assertTrue(page(w) instanceof Walkthough_page4);

		// Contact 2 cannot be enabled before contact 1.
		Ui.tap(w, R.id.walkThough_Page4_Button_2);
		assertTrue("contact 2 waits for contact 1", !Ui.prefs().getBoolean("Setting_Contact_Account_2", false));
		Ui.tap(w, R.id.walkThough_Page4_Button_1);
		Ui.tap(w, R.id.walkThough_Page4_Name_1);
		// Leading spaces are trimmed, and Germany's +49 shows beside the number.
		Ui.answer("  Anna");
		Ui.tap(w, R.id.walkThough_Page4_Tele_1);
		Ui.answer("6641234567");
		assertEquals("Anna", Ui.text(w, R.id.walkThough_Page4_Name_1));
		assertEquals("+49", Ui.text(w, R.id.walkThough_Page4_Code_1));
		assertEquals("6641234567", Ui.prefs().getString("Setting_Contact_Account_Tele_1", ""));
		Ui.tap(w, R.id.walkThough_Page4_Name_1);
		// A name of one character after trimming is refused, and the placeholder is stored
		// instead.
		Ui.answer(" A");
		assertEquals("one character falls back to the placeholder", w.getString(R.string.Setting_Page_Information_Name),
				Ui.prefs().getString("Setting_Contact_Account_Name_1", ""));
		assertTrue(Ui.prefs().getBoolean("Setting_Contact_SMS_1", false));

		Ui.tap(w, R.id.walkthough_Page4_next);
		Ui.tap(w, R.id.walkthough_Page5_next);
		Ui.tap(w, R.id.walkthough_Page6_next);
		Ui.tap(w, R.id.walkthough_Page7_next);
		assertTrue(Ui.prefs().getBoolean("Already_Register", false));
		// Skips implicit intents the pages may have started, up to the explicit one, which must
		// open Mainscreen.
		Intent next = shadowOf(w).getNextStartedActivity();
		while (next != null && next.getComponent() == null)
			next = shadowOf(w).getNextStartedActivity();
		assertEquals(Mainscreen.class.getName(), next.getComponent().getClassName());
		assertTrue(w.isFinishing());
	}
}
