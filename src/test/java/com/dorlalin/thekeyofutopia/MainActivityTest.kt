/*
 * Checks under Robolectric how MainActivity gates the game behind a privacy-policy consent dialog.
 * Each test launches MainActivity from the manifest's launch intent, then inspects the latest
 * dialog, the "gameprotector_privacy" preferences and the next started activity. A stored true
 * under "privacy_policy_accepted_v1" skips the dialog; accepting writes it before
 * GameTauriActivity starts. Every path ends with MainActivity finishing, whether it hands over to
 * the game or exits.
 */
package com.dorlalin.thekeyofutopia

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the activity uses, so tests seed consent and read back what a
     * click stored.
     */
    private val prefs = app.getSharedPreferences("gameprotector_privacy", Context.MODE_PRIVATE)

    @Before
    fun declaredActivitiesOnly() {
        // With this on, starting an activity that the package manager cannot resolve throws, so a
        // started game proves GameTauriActivity is declared.
        shadowOf(app).checkActivities(true)
    }

    /** Starts the app as the launcher does, from the manifest's launch intent. */
    private fun launch(): MainActivity {
        // The non-null assertion fails the test if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Runs work posted to the main looper, so a finish or start triggered by the click has
        // happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRunShowsPolicyDialogThatOnlyTheButtonsClose() {
        launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val shadow = shadowOf(dialog)
        assertTrue(dialog.isShowing)
        assertEquals("隐私政策", shadow.title.toString())
        assertEquals("不同意", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertFalse(shadow.isCancelable)
        assertFalse(shadow.isCancelableOnTouchOutside)

        // The dialog's content is a ScrollView whose first child holds the policy text.
        val textView = (shadow.view as ScrollView).getChildAt(0) as TextView
        assertTrue(textView.isTextSelectable)
        val text = textView.text as Spanned
        for (heading in listOf("获取设备动作与方向", "读取设备传感器列表")) {
            val start = text.indexOf(heading)
            val end = start + heading.length
            // single() fails if no style span, or more than one, overlaps the heading.
            val bold = text.getSpans(start, end, StyleSpan::class.java).single()
            assertEquals(Typeface.BOLD, bold.style)
            // An exact float comparison, so the scale factor must be 1.14f itself.
            assertEquals(1.14f, text.getSpans(start, end, RelativeSizeSpan::class.java).single().sizeChange)
            assertEquals(start, text.getSpanStart(bold))
            assertEquals(end, text.getSpanEnd(bold))
        }
        // A heading absent from the text styles nothing else.
        assertEquals(2, text.getSpans(0, text.length, StyleSpan::class.java).size)
    }

    @Test
    fun acceptStoresConsentAndOpensTheGame() {
        val activity = launch()
        click(AlertDialog.BUTTON_POSITIVE)

        assertTrue(prefs.getBoolean("privacy_policy_accepted_v1", false))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, GameTauriActivity::class.java), started.component)
        assertTrue(activity.isFinishing)
        // Setting up the game from the exact intent MainActivity sent shows that intent opens it
        // without finishing at once.
        val game = Robolectric.buildActivity(GameTauriActivity::class.java, started).setup().get()
        assertFalse(game.isFinishing)
    }

    @Test
    fun returningUserGoesStraightToTheGame() {
        // commit() writes synchronously, so the value is stored before MainActivity reads it.
        prefs.edit().putBoolean("privacy_policy_accepted_v1", true).commit()
        val activity = launch()

        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(ComponentName(app, GameTauriActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declineExitsWithNothingStoredAndNoGame() {
        val activity = launch()
        click(AlertDialog.BUTTON_NEGATIVE)

        // contains() being false means declining stores nothing, not even false.
        assertFalse(prefs.contains("privacy_policy_accepted_v1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backExitsTheApp() {
        val activity = launch()
        // onBackPressed is deprecated on newer Android APIs but still routes to the activity's
        // back handling.
        @Suppress("DEPRECATION")
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun gameThatCannotBeLaunchedClosesTheApp() {
        prefs.edit().putBoolean("privacy_policy_accepted_v1", true).commit()
        // Once the game activity is unresolvable, starting it throws because of checkActivities,
        // and MainActivity must finish without having started anything.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, GameTauriActivity::class.java))
        val activity = launch()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
