package com.dorlalin.thekeyofutopia

import app.tauri.TauriActivity

/**
 * The game screen: the Tauri runtime loads the game's web view and native code.
 */
class GameTauriActivity : TauriActivity()
