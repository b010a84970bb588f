/*
 * Robolectric tests that drive the login screen against a local LoginServer process. They type
 * into the InputFields, click, and loop the main looper until the outcome appears: a toast, a
 * finish, a picture or a new captcha id. The server logs each captcha's code, which lets tests
 * pass captchas. Its users last for the whole run, so each test registers its own phone number.
 */
package com.telrotro.app.ui.login

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.alibaba.android.arouter.launcher.ARouter
import com.telrotro.app.R
import com.telrotro.app.ShyApplication
import com.telrotro.app.session.LoginSessionRegistry
import com.tencent.bugly.crashreport.CrashReport
import io.openim.android.ouicore.widget.InputField
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        /**
         * Maps captcha id to code; the log-reader thread writes it while tests read it, hence a
         * concurrent map.
         */
        private val captchaCodes = java.util.concurrent.ConcurrentHashMap<String, String>()

        /** The server replacement on R.string.login_server_host's port; it logs each captcha's code. */
        @BeforeClass @JvmStatic
        fun startServer() {
            CrashReport.setServerUrl("http://127.0.0.1:1") // Bugly's reports stay on this machine
            // Runs the single-file source with the JVM running the tests, on port 10008, with
            // INVITE-1 as the only valid invite; the relative path needs the working directory to
            // contain stubs.
            val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LoginServer.java", "10008", "INVITE-1").start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            val out = server.inputStream.bufferedReader()
            // Blocks until the startup line, which the server prints only once it is listening, so
            // no test sends a request too early.
            check(out.readLine().startsWith("LoginServer on port"))
            // Each later line reads "captcha <id> <code>", so words 1 and 2 are stored; the daemon
            // flag lets the JVM exit while this thread waits.
            Thread { out.forEachLine { it.split(" ").let { w -> captchaCodes[w[1]] = w[2] } } }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Polls every 10 ms for up to 10 s, running the main looper's pending tasks between polls so
     * that values posted from the IO thread reach the activity.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /**
     * Creates, starts and resumes LoginActivity, then waits for a non-empty captchaID, that is,
     * the first captcha reply, so every test starts with a usable captcha.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { a ->
        await { a.captchaID.isNotEmpty() }
    }

    private fun LoginActivity.form() = binding.loginContent

    private fun InputField.type(text: String) = editText.setText(text)

    private fun LoginActivity.submit() {
        form().submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Submits [bad] in [field], expects [error] on it, then types [good]. */
    private fun LoginActivity.rejects(field: InputField, bad: String, error: Int, good: String) {
        field.type(bad)
        submit()
        // The error must land on this field, which needs every earlier field to pass; hence each
        // call leaves a good value before the next field is tried.
        assertEquals(getString(error), field.editText.error?.toString())
        field.type(good)
    }

    /**
     * Checks one tab completely: its views are shown and the other tab's are not, the submit label
     * matches, and the form background is right. The selected tab is in brand color with a bottom
     * drawable (index 3 of left, top, right, bottom), and the other tab has neither.
     */
    private fun LoginActivity.assertTab(login: Boolean) = form().run {
        val loginViews = listOf(llCode, codeInputField, forgotPasswordTv)
        val registerViews = listOf(pwdConfirmInputField, nicknameInputField, inviteInputField)
        assertTrue((if (login) loginViews else registerViews).all { it.isShown })
        assertTrue((if (login) registerViews else loginViews).none { it.isShown })
        assertEquals(getString(if (login) R.string.login else R.string.register), submit.text)
        val (on, off) = if (login) loginTv to registerTv else registerTv to loginTv
        val colors = listOf(R.color.brand_primary, R.color.login_register_tab_unselected_text).map { getColor(it) }
        assertEquals(colors, listOf(on.currentTextColor, off.currentTextColor))
        assertTrue(on.compoundDrawables[3] != null && off.compoundDrawables[3] == null)
        val background = if (login) R.drawable.login_left_bg else R.drawable.login_right_bg
        assertEquals(background, shadowOf(rlFormLayout.background).createdFromResId)
    }

    /**
     * Fills the register tab with a valid password, a nickname and the server's invite, sets
     * remember and submits. It returns once the activity finishes (registered) or any toast
     * appears (refused).
     */
    private fun LoginActivity.register(phone: String, remember: Boolean) = apply {
        form().run {
            registerTv.performClick()
            listOf(usernameInputField, pwdInputField, pwdConfirmInputField, nicknameInputField, inviteInputField)
                .zip(listOf(phone, "abc12345", "abc12345", "Li", "INVITE-1")) { field, text -> field.type(text) }
            rememberAccountCb.isChecked = remember
        }
        submit()
        await { isFinishing || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun opensOnTheLoginTabAndHoldsItsViewModel() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = controller.get()
        assertTrue(a.application is ShyApplication && a.form().rememberAccountCb.isShown)
        a.assertTab(login = true)
        assertSame(a.viewModel, LoginSessionRegistry.loginVm)
        // recreate rebuilds the activity as on a rotation; ViewModelProvider hands the new
        // activity the same view model, and the registry must refer to it.
        controller.recreate()
        assertSame(controller.get().viewModel, LoginSessionRegistry.loginVm)
        controller.get().finish()
        controller.destroy()
        assertNull(LoginSessionRegistry.loginVm)
    }

    @Test
    fun tabsSwitchTheForm() {
        val a = open()
        a.form().registerTv.performClick()
        a.assertTab(login = false)
        a.form().loginTv.performClick()
        a.assertTab(login = true)
    }

    @Test
    fun rememberedAccountIsFilledInOnALaterStart() {
        fun shown() = open().form().run { Triple(rememberAccountCb.isChecked, usernameInputField.text, pwdInputField.text) }
        // With remember on, the next start must show the saved phone and password with the box
        // ticked.
        assertTrue(open().register("13900000001", remember = true).isFinishing)
        assertEquals(Triple(true, "13900000001", "abc12345"), shown())
        // With remember off, the earlier save must also be dropped, not just left alone, so the
        // next start shows nothing.
        assertTrue(open().register("13900000002", remember = false).isFinishing)
        assertEquals(Triple(false, "", ""), shown())
    }

    @Test
    fun forgotLinkOpensTheScreenThatTheSwitchChooses() {
        val a = open()
        a.form().forgotPasswordTv.performClick()
        assertEquals(ForgetPasswordActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val res = a.resources
        // Installs a Resources that reads feature_forget_password_gxt_style as true and every
        // other boolean as before. The same activity must then open the other screen, so the
        // switch is read at click time.
        ContextThemeWrapper::class.java.getDeclaredField("mResources").apply { isAccessible = true }.set(
            a, object : Resources(res.assets, res.displayMetrics, res.configuration) {
                override fun getBoolean(id: Int) = id == R.bool.feature_forget_password_gxt_style || res.getBoolean(id)
            })
        a.form().forgotPasswordTv.performClick()
        assertEquals(GxtForgetPasswordActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun debugEntryChangesTheServerAndCustomerServiceOpensItsPage() {
        val a = open()
        fun setHost(host: String) {
            a.findViewById<View>(R.id.title_tv).performLongClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(host)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Nothing listens on port 1, so the captcha request fails with a connection-refused
        // exception, whose message the screen shows as a toast.
        setHost("http://127.0.0.1:1")
        a.form().tvCodeChange.performClick()
        awaitToast("refused")
        setHost(a.getString(R.string.login_server_host)) // the saved address outlives this test
        a.findViewById<View>(R.id.customer_service_tv).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to a.getString(R.string.customer_service_url), intent.action to intent.dataString)
    }

    @Test
    fun touchOutsideTheFocusedFieldHidesTheKeyboard() {
        val a = open()
        val field = a.form().pwdInputField.editText
        val imm = a.getSystemService(InputMethodManager::class.java)
        field.requestFocus()
        shadowOf(a).setCurrentFocus(field) // Robolectric's Activity keeps its own current focus
        imm.showSoftInput(field, 0)
        // A press at (1, 2000), away from the focused field.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2000f, 0))
        assertFalse(field.isFocused || shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun captchaIsShownAndChanged() {
        val a = open()
        // The captcha shows once Glide has decoded the base64 PNG into a BitmapDrawable.
        await { a.form().captchaIv.drawable is BitmapDrawable }
        val first = a.captchaID
        a.form().tvCodeChange.performClick()
        await { a.captchaID != first }
    }

    @Test
    fun loginChecksTheFormThenLogsIn() {
        // Creates the account this test logs into.
        open().register("13900000003", remember = false)
        // In debug mode ARouter toasts any path it has no route for, and the last check relies on
        // that toast.
        ARouter.openDebug()
        val a = open()
        val f = a.form()
        // Ten digits are refused, while the eleven-digit number passes even with spaces around it,
        // so the phone must be trimmed before the check.
        a.rejects(f.usernameInputField, " 1390000000 ", R.string.valid_phone_num, " 13900000003 ")
        // abc12346 is well formed but is not the registered password, so only the server can turn
        // it down.
        a.rejects(f.pwdInputField, "", R.string.login_error_pwd_empty, "abc12346")
        a.rejects(f.codeInputField, "", R.string.login_error_captcha_empty, captchaCodes.getValue(a.captchaID))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast()) // nothing was sent
        a.submit()
        // The server checks the captcha before the password, so this reply means the captcha
        // passed; the attempt still uses up that captcha.
        awaitToast("Wrong phone or password")
        f.pwdInputField.type("abc12345")
        f.codeInputField.type("wrong")
        a.submit()
        awaitToast("Wrong captcha")
        val used = a.captchaID
        // Server captchas are single use, so a fresh one must be fetched before the correct
        // attempt.
        f.tvCodeChange.performClick()
        await { a.captchaID != used }
        f.codeInputField.type(captchaCodes.getValue(a.captchaID))
        a.submit()
        awaitToast("Path = [/main/MainActivity]") // ARouter, with no route table here, says so
        assertTrue(a.isFinishing)
    }

    @Test
    fun registerChecksTheFormThenRegisters() {
        val a = open()
        val f = a.form()
        f.registerTv.performClick()
        a.rejects(f.usernameInputField, "23900000004", R.string.valid_phone_num, "13900000004")
        // Emptiness is checked first; the empty good value is fine because the next call retypes
        // the field.
        a.rejects(f.pwdInputField, "", R.string.login_error_pwd_empty, "")
        // Seven characters fail on length; on the next line, eight letters fail for lack of a
        // digit.
        a.rejects(f.pwdInputField, "abc1234", R.string.password_rule_mixed_8_20, "")
        a.rejects(f.pwdInputField, "abcdefgh", R.string.password_rule_mixed_8_20, "abc12345")
        a.rejects(f.pwdConfirmInputField, "abc12346", R.string.login_error_pwd_mismatch, "abc12345")
        a.rejects(f.nicknameInputField, "", R.string.login_error_real_name_empty, "Li")
        // A blank invite counts as empty.
        a.rejects(f.inviteInputField, "   ", R.string.invite_code_not_null, "INVITE-1")
        a.submit()
        await { a.isFinishing }
        // Registering the same phone again is refused, so the screen stays open and shows the
        // server's message.
        assertFalse(open().register("13900000004", remember = false).isFinishing)
        awaitToast("already registered")
    }
}
