/*
 * Tests the rate dialog under Robolectric. Each test builds a dialog for a fresh
 * AppCompatActivity, shows it through the activity's fragment manager and drives its rating bar
 * and buttons. It then checks the rating status and use counters kept in shared preferences, along
 * with any started intents, toasts and snackbars. The launch helper replaces the activity that
 * prefs and fragment() read, and each show or click is checked only after idle() has run the main
 * looper.
 */
package com.evrodex.twicedialog.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.evrodex.twicedialog.dialog.TwiceRateDialog.Companion.KEY_PREF_RATING_STATUS
import com.evrodex.twicedialog.dialog.TwiceRateDialog.Companion.KEY_USE_TIMES
import com.evrodex.twicedialog.dialog.TwiceRateDialog.Companion.KEY_USE_TIMES_AFTER_POSTPONING
import com.evrodex.twicedialog.dialog.TwiceRateDialog.Companion.RatingStatus
import kotlinx.android.synthetic.main.twice_rate_dialog.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TwiceRateDialogTest {

    /**
     * Reassigned by every launch(), so helpers always act on the most recent activity.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * A getter rather than a stored value, so after a relaunch it reads the new activity's
     * preferences.
     */
    private val prefs
        get() = activity.getSharedPreferences(TwiceRateDialog.KEY_PREF_TWICE_DIALOG, Context.MODE_PRIVATE)
    /**
     * Set by the action callbacks and stays null until one of them runs.
     */
    private var callbackRating: Int? = null

    @Before
    fun setUp() {
        launch(null)
    }

    /**
     * Returns the controller so a test can drive the lifecycle itself, for example to save state
     * and destroy the activity.
     */
    private fun launch(state: Bundle?): ActivityController<AppCompatActivity> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() so the activity is created with an AppCompat theme for
        // the AppCompat dialog.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        // Passing a saved Bundle restores instance state, which simulates re-creation after a
        // rotation.
        activity = (if (state == null) controller.setup() else controller.setup(state)).get()
        return controller
    }

    /**
     * With promptAfter(0), the first show() displays the dialog at once.
     */
    private fun builder() = TwiceRateDialog.Builder(activity).promptAfter(0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null result means no dialog fragment is attached under the tag, which the tests treat as
     * not shown.
     */
    private fun fragment() =
        activity.supportFragmentManager.findFragmentByTag(TwiceRateDialog.FRAGMENT_TAG) as DialogFragment?

    private fun showNow(dialog: TwiceRateDialog): View {
        dialog.show()
        idle()
        // Fails at once if show() was suppressed, so callers can rely on the returned view.
        assertTrue(fragment()!!.dialog!!.isShowing)
        return fragment()!!.requireView()
    }

    /**
     * The rating is set before the click because the dialog reads the bar when a button is
     * pressed.
     */
    private fun rate(view: View, stars: Float, button: View = view.positiveActionButton) {
        view.ratingBarView.rating = stars
        button.performClick()
        idle()
    }

    /**
     * Null while no status has been stored.
     */
    private fun status() = prefs.getString(KEY_PREF_RATING_STATUS, null)

    @Test
    fun showCountsUsesUntilPromptAfterThenShowsUnlessRatedOrRefused() {
        // With promptAfter(2), the first two show() calls only raise KEY_USE_TIMES to 2; the third
        // displays the dialog and leaves the count at 2.
        val dialog = TwiceRateDialog.Builder(activity).promptAfter(2).build()
        repeat(2) { dialog.show(); idle() }
        assertNull(fragment())
        assertEquals(2, prefs.getInt(KEY_USE_TIMES, 0))
        showNow(dialog)
        assertEquals(2, prefs.getInt(KEY_USE_TIMES, 0))
        // Calling show() again while the dialog is up, e.g. from onResume, leaves it as it is.
        showNow(dialog)
        dialog.dismiss()
        idle()

        // Each of these stored statuses stops the dialog from showing. clear() first resets the
        // counter, so a 0 proves show() did not count a use.
        for (stored in listOf(RatingStatus.RATED_GOOD, RatingStatus.RATED_BAD, RatingStatus.REFUSED)) {
            prefs.edit().clear().putString(KEY_PREF_RATING_STATUS, stored.name).commit()
            builder().build().show()
            idle()
            assertNull(fragment())
            assertEquals(0, prefs.getInt(KEY_USE_TIMES, 0))
        }
    }

    @Test
    fun dialogShowsWhatTheBuilderSets() {
        val dialog = builder().title("My App").message("Do you like it?")
            .iconDrawable(android.R.drawable.star_on)
            .positiveAction("Rate it").neutralAction("Maybe").negativeAction("Never").build()
        val view = showNow(dialog)
        assertEquals("My App", view.titleView.text.toString())
        assertEquals("Do you like it?", view.descriptionView.text.toString())
        assertEquals(View.VISIBLE, view.descriptionView.visibility)
        assertEquals(View.VISIBLE, view.iconView.visibility)
        assertEquals(android.R.drawable.star_on, shadowOf(view.iconView.drawable).createdFromResId)
        assertEquals("Rate it", view.positiveActionButton.text.toString())
        assertEquals("Maybe", view.neutralActionButton.text.toString())
        assertEquals("Never", view.negativeActionButton.text.toString())
        assertEquals(5, view.ratingBarView.numStars)
        // The dialog window is stretched to the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fragment()!!.dialog!!.window!!.attributes.width)
        dialog.dismiss()
        idle()

        // Without a message or an icon, the description and icon views are GONE.
        val plain = showNow(builder().build())
        assertEquals(View.GONE, plain.descriptionView.visibility)
        assertEquals(View.GONE, plain.iconView.visibility)
    }

    @Test
    fun rateWithNoStarsOnlyAsksForARating() {
        val view = showNow(builder().build())
        rate(view, 0F)
        // A zero rating stores nothing and keeps the dialog open.
        assertEquals("Give a rating first", ShadowToast.getTextOfLatestToast())
        assertNull(status())
        assertTrue(fragment()!!.dialog!!.isShowing)
    }

    @Test
    fun rateWithOverrideStoresStatusByFloatRatingAndCallsBackWithoutStoreOrMail() {
        // With acceptedRating(4), 3.5 stars is below the threshold, so the status is RATED_BAD
        // while the callback receives 3. The true flag skips both the store page and the mail
        // snackbar.
        val view = showNow(builder().acceptedRating(4)
            .positiveAction("Rate", true) { _, rating -> callbackRating = rating }.build())
        rate(view, 3.5F)
        assertEquals(RatingStatus.RATED_BAD.name, status())
        assertEquals(3, callbackRating)
        assertNull(fragment())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text))

        // Without acceptedRating every non-zero rating is good.
        prefs.edit().clear().commit()
        // A 0.5-star rating still counts as good because no threshold is set.
        rate(showNow(builder().positiveAction("Rate", true).build()), 0.5F)
        assertEquals(RatingStatus.RATED_GOOD.name, status())
    }

    @Test
    fun goodRatingOpensTheStorePage() {
        val view = showNow(builder().acceptedRating(4)
            .positiveAction("Rate") { _, rating -> callbackRating = rating }.build())
        // With 5 stars against a threshold of 4, the Play Store page for the activity's own
        // package is opened.
        rate(view, 5F)
        assertEquals(RatingStatus.RATED_GOOD.name, status())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=${activity.packageName}"), intent.data)
        assertEquals(5, callbackRating)
        assertNull(fragment())
    }

    @Test
    fun badRatingOffersASupportMail() {
        // With 2 stars against a threshold of 4, a snackbar offers a mail to the support address.
        val view = showNow(builder().title("My App").acceptedRating(4).supportMail("help@example.com")
            .positiveAction("Rate") { _, rating -> callbackRating = rating }.build())
        rate(view, 2F)
        assertEquals(RatingStatus.RATED_BAD.name, status())
        assertEquals(2, callbackRating)
        assertNull(fragment())

        // The snackbar is attached to the activity's views, so it is found after the fragment is
        // gone.
        val action = activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action)!!
        assertEquals("Send Mail", action.text.toString())
        action.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent is wrapped inside the chooser intent.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("help@example.com", mail.data!!.schemeSpecificPart)
        assertEquals("Problems with your App", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body begins with the title set on the builder.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("App name: My App\n"))
    }

    @Test
    fun badRatingWithoutSupportMailThrowsAfterStoringStatus() {
        // No supportMail is set here.
        val view = showNow(builder().acceptedRating(4).build())
        view.ratingBarView.rating = 2F
        // The click is made directly rather than through rate() so the exception can be caught
        // where it is thrown.
        try {
            view.positiveActionButton.performClick()
            fail("IllegalStateException expected")
        } catch (expected: IllegalStateException) {
        }
        // The status is stored before the exception is thrown.
        assertEquals(RatingStatus.RATED_BAD.name, status())
    }

    @Test
    fun laterPostponesAndPromptsAgainAfterPostponedPromptAfter() {
        // A non-zero starting value shows that postponing resets the counter.
        prefs.edit().putInt(KEY_USE_TIMES_AFTER_POSTPONING, 3).commit()
        val dialog = builder().postponedPromptAfter(1)
            .neutralAction("Later") { _, rating -> callbackRating = rating }.build()
        val view = showNow(dialog)
        rate(view, 1F, view.neutralActionButton)
        assertEquals(RatingStatus.POSTPONED.name, status())
        // Postponing resets the counter to 0.
        assertEquals(0, prefs.getInt(KEY_USE_TIMES_AFTER_POSTPONING, -1))
        assertEquals(1, callbackRating)
        assertNull(fragment())

        // With postponedPromptAfter(1), this show() only raises the counter to 1, and the next one
        // displays the dialog.
        dialog.show()
        idle()
        assertNull(fragment())
        assertEquals(1, prefs.getInt(KEY_USE_TIMES_AFTER_POSTPONING, -1))
        showNow(dialog)
    }

    @Test
    fun noThanksRefusesForGood() {
        // The negative action stores REFUSED, which suppresses every later show().
        val dialog = builder().negativeAction("No") { _, rating -> callbackRating = rating }.build()
        val view = showNow(dialog)
        rate(view, 0F, view.negativeActionButton)
        assertEquals(RatingStatus.REFUSED.name, status())
        // The callback receives the bar's current rating, here 0.
        assertEquals(0, callbackRating)
        assertNull(fragment())
        dialog.show()
        idle()
        assertNull(fragment())
    }

    @Test
    fun dismissClosesAShownDialog() {
        // With promptAfter(1), the first show() only counts a use and the second one displays the
        // dialog.
        val dialog = TwiceRateDialog.Builder(activity).promptAfter(1).build()
        // Before the dialog is shown, dismiss() has nothing to close.
        dialog.show()
        dialog.dismiss()
        showNow(dialog)
        dialog.dismiss()
        idle()
        assertNull(fragment())
    }

    @Test
    fun dialogReCreatedByRotationIsDismissed() {
        // Launches a second activity whose controller this test needs in order to drive its
        // lifecycle.
        val controller = launch(null)
        showNow(builder().build())
        // Pausing, saving state, stopping and destroying the activity in this order simulates a
        // rotation.
        val state = Bundle().also { controller.pause().saveInstanceState(it).stop().destroy() }
        launch(state)
        idle()
        // The dialog fragment restored from saved state is removed rather than shown again.
        assertNull(fragment())
        // The re-created activity's own show() brings the dialog back.
        showNow(builder().build())
    }
}
