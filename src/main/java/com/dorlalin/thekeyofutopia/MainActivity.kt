/*
 * Shows a privacy policy dialog on first launch and opens the game activity once it is accepted.
 * onCreate reads a stored acceptance flag: if it is set, launchGame runs at once; otherwise
 * showPrivacyPolicy builds a dialog whose agree button saves the flag and launches, while its
 * decline button exits. The preferences file name and key in the companion object are the only
 * state shared between runs. Leaving the dialog, the back key and any launch failure all end in
 * exitApplication.
 */
package com.dorlalin.thekeyofutopia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install or cleared data always shows the dialog.
        val accepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)

        if (accepted) {
            launchGame()
        } else {
            showPrivacyPolicy()
        }
    }

    @Deprecated("Deprecated in Android 13")
    override fun onBackPressed() {
        exitApplication()
    }

    private fun showPrivacyPolicy() {
        val textView = TextView(this).apply {
            text = createStyledPolicyText()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setLineSpacing(0f, 1.5f)
            setTextColor(0xFF252525.toInt())
            setPadding(dp(24), dp(8), dp(24), dp(20))
            setTextIsSelectable(true)
        }

        val scrollView = ScrollView(this).apply {
            // Lets a short policy text still fill the scroll view's height.
            setFillViewport(true)
            addView(textView)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("隐私政策")
            .setView(scrollView)
            .setNegativeButton("不同意") { _, _ ->
                exitApplication()
            }
            .setPositiveButton("同意") { _, _ ->
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PRIVACY_ACCEPTED, true)
                    .apply()
                // apply writes asynchronously but updates the in-memory preferences at once, so a
                // later onCreate sees the flag before launching.
                launchGame()
            }
            .create()

        // With both of these off, the dialog can be left only through one of its two buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // The buttons exist only once the dialog is shown, so they are styled here; getButton may
        // return null, hence the safe calls.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                isAllCaps = false
                minHeight = dp(44)
                gravity = Gravity.CENTER
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                isAllCaps = false
                minHeight = dp(44)
                gravity = Gravity.CENTER
            }
        }

        dialog.show()
    }

    private fun createStyledPolicyText(): CharSequence {
        val raw = "\n欢迎您使用我们的产品与服务！我们非常重视您的个人信息与隐私保护，您的信赖对我们非常重要。我们深知这项责任的重要性，因此我们会按照法律要求以及业界成熟的安全标准，通过合理有效的方式保护您的个人信息。我们收集和使用您的个人信息，均会事先向您明示告知收集使用的目的、方式、范围，并在获得您的明确同意后进行。\n\n获取设备动作与方向\n为了向您提供更智能、便捷的屏幕显示体验，我们的应用会访问您设备上的方向传感器获取设备动作与方向。我们仅在您明确同意开启\"屏幕自动旋转\"功能后，才会读取相关传感器数据。\n\n信息类型：我们仅收集与设备物理方向相关的传感器数据（例如，重力感应器、加速度计的数据）。\n\n用途说明：此信息唯一且排他性的用途是用于实现\"屏幕自动旋转\"功能。当您开启此功能后，应用会根据设备的朝向自动在竖屏和横屏之间切换，以优化您的观看或操作体验。\n\n数据处理方式：我们郑重承诺，所有方向传感器数据的处理均在您的设备本地完成。我们不会将这些数据存储在服务器上，也绝不会将其上传、分享或用于任何其他目的（包括但不限于广告推送、用户画像分析等）。\n\n您的控制权：您可以随时通过设备的快捷设置面板或系统\"显示\"设置，关闭\"自动旋转\"功能。一旦关闭该功能，我们的应用将立即停止读取方向传感器数据。\n\n读取设备传感器列表\n为保障应用兼容性、稳定运行及功能适配，我们会读取您设备的传感器类型清单，仅用于设备硬件检测。我们会在您首次打开应用时，通过弹窗形式向您明示告知读取设备传感器列表的目的、方式、范围，并仅在您点击\"同意\"后，才会读取设备传感器列表信息；若您拒绝同意，我们将不会读取该信息，且不影响应用基础功能的正常使用。\n\n信息类型：设备内置传感器类型清单（不含传感器实时运行数据）。\n\n用途说明：唯一用于检测设备硬件兼容性，优化应用运行稳定性，适配不同设备型号。\n\n数据处理方式：所有信息仅在设备本地处理，不会上传至服务器，不共享、不泄露、不用于其他任何用途。\n\n您的控制权：1. 首次使用应用时，您可选择\"同意\"或\"拒绝\"我们读取设备传感器列表的权限申请；2. 您可随时通过系统设置（路径：设置 > 应用 > 本应用 > 权限 > 传感器）关闭应用传感器权限，关闭后我们将立即停止读取设备传感器列表，且不影响应用基础功能使用；3. 您也可通过应用内\"设置-隐私设置\"模块，撤回或重新授予该权限。\n\n我们极度重视您的隐私，并严格遵循\"最小必要原则\"来使用设备权限。对于所有涉及个人信息收集的行为，我们均以\"明示告知+您的明确同意\"为前提，您有权自主决定是否授予权限，且可随时撤回授权。如果您对此说明有任何疑问，欢迎通过 contact@mail.example 与我们联系。"

        val spannable = SpannableString(raw)
        val headings = arrayOf("获取设备动作与方向", "读取设备传感器列表", "识别剪贴板内容")

        // Section headings present in the text are shown bold and slightly larger
        for (heading in headings) {
            // indexOf finds only the first occurrence; a heading absent from the text gives -1 and
            // gets no span.
            val start = raw.indexOf(heading)
            if (start >= 0) {
                val end = start + heading.length
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // At the 16sp base this gives about 18.2sp.
                spannable.setSpan(RelativeSizeSpan(1.14f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    private fun launchGame() {
        try {
            // If starting the activity throws, the catch exits instead of leaving an empty screen.
            startActivity(Intent(this, GameTauriActivity::class.java))
            // Finishing here keeps back from the game from returning to this gate.
            finish()
        } catch (e: Exception) {
            exitApplication()
        }
    }

    private fun exitApplication() {
        finishAffinity()
        // This also removes the task from the recent apps list.
        finishAndRemoveTask()
    }

    private fun dp(value: Int): Int {
        // Adding 0.5 before truncating rounds to nearest, e.g. dp(44) at density 2.625 gives 115.5
        // + 0.5, which is 116.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    companion object {
        private const val PREFS_NAME = "gameprotector_privacy"
        /**
         * Renaming this key makes every user see the dialog again, since the old value is no
         * longer read.
         */
        private const val KEY_PRIVACY_ACCEPTED = "privacy_policy_accepted_v1"
    }
}
