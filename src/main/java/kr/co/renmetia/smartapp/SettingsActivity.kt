/*
 * Shows the preference screen from R.xml.preferences as the activity's whole content, and the
 * preferences persist as the user edits them. The result is set to RESULT_OK in onCreate, so the
 * caller gets it however the screen is left.
 */
package kr.co.renmetia.smartapp

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()

        // MainActivity reloads the WebView on RESULT_OK
        setResult(RESULT_OK)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
