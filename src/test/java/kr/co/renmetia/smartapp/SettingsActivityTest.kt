/*
 * Builds SettingsActivity directly and checks its preference fragment. The topic and imageCompress
 * entries exist, and imageCompress defaults to 30. An edited url is written to default shared
 * preferences, and the result is RESULT_OK once the activity finishes.
 */
package kr.co.renmetia.smartapp

import android.app.Activity

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun settingsEditPreferencesAndAnswerOk() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The fragment replaces android.R.id.content, so it is found by that id.
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

        assertNotNull(fragment.findPreference<EditTextPreference>("topic"))
        assertEquals("30", fragment.findPreference<EditTextPreference>("imageCompress")!!.text)
        fragment.findPreference<EditTextPreference>("url")!!.text = URL
        // Setting an EditTextPreference's text persists it at once, so it reads back from shared
        // preferences.
        assertEquals(URL, PreferenceManager.getDefaultSharedPreferences(activity).getString("url", null))

        activity.finish()
        // The result set in onCreate is still there after finish().
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
