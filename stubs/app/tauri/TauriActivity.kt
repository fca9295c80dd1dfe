// Stand-in for the Tauri runtime's activity, which hosts the game's web view and native code.
// No registry serves that runtime, so this plain Activity only lets the app's own code run.
package app.tauri

import android.app.Activity

/**
 * The empty body creates no web view, unlike Tauri's own TauriActivity, which does.
 */
abstract class TauriActivity : Activity()
