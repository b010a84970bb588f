/*
 * Runs a phone-number login and registration screen backed by LoginVM. Setup registers the view
 * model with LoginSessionRegistry and wires the tabs, inputs and feature flags. A captcha is then
 * requested, and its result arrives through loginSuccess. The tab buttons flip isLogin, which
 * decides whether submit runs login() or register(), whether forgot-password shows and what
 * IS_REGISTER carries. captchaID is filled from captcha results and read by login(), so a captcha
 * has to arrive before login can send a real ID. On loginNavigate, credentials are saved or
 * cleared, MainActivity opens and this screen finishes.
 */
package com.telrotro.app.ui.login

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.launcher.ARouter
import com.telrotro.app.R
import com.telrotro.app.ShyApplication
import com.telrotro.app.bean.CaptchaPayload
import com.telrotro.app.databinding.ActivityLoginBinding
import com.telrotro.app.session.LoginSessionRegistry
import com.telrotro.app.vm.LoginVM
import com.telrotro.shybase.base.ShyBaseActivity
import com.telrotro.shybase.utils.gone
import com.telrotro.shybase.utils.visible
import com.telrotro.shybase.utils.visibleOrGone
import com.telrotro.shybase.utils.VerifyUtils

import io.openim.android.ouicore.ex.toast
import io.openim.android.ouicore.utils.GlideUtils
import io.openim.android.ouicore.utils.OnDedrepClickListener
import io.openim.android.ouicore.utils.RegexValid
import io.openim.android.ouicore.utils.XLog
import io.openim.android.ouicore.widget.ImmersiveTitleBarHelper

import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : ShyBaseActivity<LoginVM, ActivityLoginBinding>() {
    private val countdown = 60
    /**
     * True while the login tab is selected. The submit dispatch, forgot-password visibility and
     * the IS_REGISTER extra all read it.
     */
    private var isLogin = true
    /**
     * Empty until onLoginSuccess receives a captcha, and replaced each time a new one loads;
     * login() sends whatever value it holds.
     */
    var captchaID = ""
    companion object {
        /**
         * Extras on the route to /main/MainActivity: IS_REGISTER carries !isLogin and FORM_LOGIN
         * is always true.
         */
        const val IS_REGISTER = "is_register"
        const val FORM_LOGIN = "form_login"
    }
    /**
     * Built in onInitView; before that it is null and every ?. call through it does nothing.
     */
    private var loginActions: LoginActionsHolder? = null

    /**
     * Bugly and ARouter are ensured before any navigation can happen. The registry is cleared
     * before this activity's viewModel is stored, and the rest of the setup runs in
     * lifecycleScope, so it is cancelled with the activity.
     */
    override fun onCreateAfterSuper(savedInstanceState: Bundle?) {
        val app = application as ShyApplication
        app.ensureBuglyInitialized()
        app.ensureARouterInitialized()
        LoginSessionRegistry.clear()
        LoginSessionRegistry.setLoginVm(viewModel)
        lifecycleScope.launch {
            onCreateAfterSuperBlock(app)
        }
    }

    override fun onDestroy() {
        // Only a real finish clears the registry; a destroy for recreation (isFinishing false)
        // leaves it in place.
        if (isFinishing) {
            LoginSessionRegistry.clear()
        }
        super.onDestroy()
    }

    override fun onInitView(binding: ActivityLoginBinding) {
        ImmersiveTitleBarHelper.applyActivityImmersionBar(this, null)
        // Must come before click() and applyForgotPasswordVisibility(), which reach the submit and
        // forgot-password views only through this holder.
        loginActions = LoginActionsHolder.from(binding)
        viewModel.isPhone = true
        // 设置软键盘监听
        setupSoftInputListeners(binding)
        click(binding)

        // 根据 feature 开关控制「忘记密码」入口显隐
        applyForgotPasswordVisibility()
        // 根据 feature 开关控制「记住密码」入口显隐
        applyRememberAccountVisibility()
        // 登录 host 的调试入口
        LoginDebugHostUi.setup(this)
        // 显示在线客服入口
        setupCustomerServiceEntry(this, binding)
        // 回填已保存的账号密码
        restoreSavedCredentials()
        // The first captcha request; its payload comes back through loginSuccess into
        // onLoginSuccess.
        viewModel.getCaptcha()
    }

    /** 记住密码入口的 feature 开关。 */
    private fun isRememberAccountFeatureEnabled(): Boolean =
        resources.getBoolean(R.bool.feature_login_remember_account)

    private fun applyRememberAccountVisibility() {
        val cb = binding.loginContent.rememberAccountCb
        // When the flag is false the checkbox is GONE, and restoreSavedCredentials and
        // persistCredentials both return at once.
        cb.visibleOrGone(isRememberAccountFeatureEnabled())
    }

    private fun applyForgotPasswordVisibility() {
        // On the register tab the entry is always hidden, whatever the flags say. On the login tab
        // either flag is enough: shared false with phone reset true still shows it.
        if (!isLogin) {
            loginActions?.forgotPasswordTv?.gone()
            return
        }
        // 应用内忘记密码入口开关：true 显示，false 隐藏。
        val sharedEnabled = resources.getBoolean(
            R.bool.feature_login_forgot_password_entry
        )

        // ouicore 中找回密码链接的配置开关。
        val phoneResetEnabled = resources.getBoolean(
            io.openim.android.ouicore.R.bool.config_change_password_show_recover_link
        )

        // 有一个开关打开，就显示入口。
        val showEntry = sharedEnabled || phoneResetEnabled

        loginActions?.forgotPasswordTv?.visibleOrGone(showEntry)
    }

    private fun click(view: ActivityLoginBinding) {
        // The login tab shows the captcha row, hides the register-only fields and moves the
        // highlight colour and underline drawable to itself.
        view.loginContent.loginTv.setOnClickListener(object : OnDedrepClickListener() {
            override fun click(v: View) {
                isLogin = true
                loginActions?.submit?.setText(getString(io.openim.android.ouicore.R.string.login))
                view.loginContent.llCode.visible()
                view.loginContent.codeInputField.visible()
                view.loginContent.pwdConfirmInputField.gone()
                view.loginContent.nicknameInputField.gone()
                view.loginContent.inviteInputField.gone()
                view.loginContent.rlFormLayout.setBackgroundResource(R.drawable.login_left_bg)
                view.loginContent.loginTv.setTextColor(
                    ContextCompat.getColor(
                        this@LoginActivity,
                        io.openim.android.ouicore.R.color.brand_primary
                    )
                )

                view.loginContent.registerTv.setTextColor(
                    ContextCompat.getColor(
                        this@LoginActivity,
                        R.color.login_register_tab_unselected_text
                    )
                )

                view.loginContent.loginTv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    getDrawable(R.drawable.login_rect_bg)
                )
                view.loginContent.registerTv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null
                )

                // Runs after isLogin is set because it reads isLogin.
                applyForgotPasswordVisibility()
            }
        })
        // The register tab mirrors the login tab: it hides the captcha row, shows confirm,
        // nickname and invite, and takes the highlight.
        view.loginContent.registerTv.setOnClickListener(object : OnDedrepClickListener() {
            override fun click(v: View) {
                isLogin = false
                loginActions?.submit?.setText(getString(io.openim.android.ouicore.R.string.register))
                view.loginContent.llCode.gone()
                view.loginContent.codeInputField.gone()
                view.loginContent.pwdConfirmInputField.visible()
                view.loginContent.nicknameInputField.visible()
                view.loginContent.inviteInputField.visible()

                view.loginContent.rlFormLayout.setBackgroundResource(R.drawable.login_right_bg)
                view.loginContent.registerTv.setTextColor(
                    ContextCompat.getColor(
                        this@LoginActivity,
                        io.openim.android.ouicore.R.color.brand_primary
                    )
                )

                view.loginContent.loginTv.setTextColor(
                    ContextCompat.getColor(
                        this@LoginActivity,
                        R.color.login_register_tab_unselected_text
                    )
                )

                view.loginContent.loginTv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null
                )
                view.loginContent.registerTv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    getDrawable(R.drawable.login_rect_bg)
                )

                applyForgotPasswordVisibility()
            }
        })
        // Reads isLogin at tap time, so the last tab chosen decides the action.
        loginActions?.submit?.setOnClickListener {
            if (isLogin) {
                login()
            } else {
                register()
            }
        }
        loginActions?.forgotPasswordTv?.setOnClickListener {
            // 开关开启时使用 gxt 样式的忘记密码页面。
            val targetActivity = if (
                resources.getBoolean(R.bool.feature_forget_password_gxt_style)
            ) {
                GxtForgetPasswordActivity::class.java
            } else {
                ForgetPasswordActivity::class.java
            }
            startActivity(Intent(this@LoginActivity, targetActivity))
        }
        view.loginContent.tvCodeChange.setOnClickListener {
            // The new result replaces both the image and captchaID in onLoginSuccess.
            viewModel.getCaptcha()
        }
    }

    private fun login() {
        // Checks run in order (phone, password, captcha), and the first failure shows its error
        // and stops, so one tap shows at most one error. Login only checks that the password is
        // non-empty; the length and character rules apply only in register().
        val phone = usernamePhone()
        if (!RegexValid.isValidPhoneNumber(phone)) {
            binding.loginContent.usernameInputField.showError(getString(io.openim.android.ouicore.R.string.valid_phone_num))
            return
        }
        if (TextUtils.isEmpty(binding.loginContent.pwdInputField.text)) {
            binding.loginContent.pwdInputField.showError(getString(R.string.login_error_pwd_empty))
            return
        }
        if (TextUtils.isEmpty(binding.loginContent.codeInputField.text)) {
            binding.loginContent.codeInputField.showError(getString(R.string.login_error_captcha_empty))
            return
        }
        // captchaID is still empty here if no captcha result has loaded yet.
        viewModel.login(
            phone,
            binding.loginContent.pwdInputField.text,
            captchaID,
            binding.loginContent.codeInputField.text,
        )
    }

    private fun register() {
        val phone = usernamePhone()
        // Unlike login there is no captcha check. The checks are phone, non-empty password, the
        // VerifyUtils rule, confirmation match, nickname and invite code, and each failure stops
        // at its own field's error.
        if (!RegexValid.isValidPhoneNumber(phone)) {
            binding.loginContent.usernameInputField.showError(getString(io.openim.android.ouicore.R.string.valid_phone_num))
            return
        }
        if (TextUtils.isEmpty(binding.loginContent.pwdInputField.text)) {
            binding.loginContent.pwdInputField.showError(getString(R.string.login_error_pwd_empty))
            return
        }
        // 校验注册密码规则
        if (!VerifyUtils.isPwd(binding.loginContent.pwdInputField.text!!, this)) {
            binding.loginContent.pwdInputField.showError(getString(R.string.password_rule_mixed_8_20))
            return
        }
        if (binding.loginContent.pwdInputField.text != binding.loginContent.pwdConfirmInputField.text) {
            binding.loginContent.pwdConfirmInputField.showError(getString(R.string.login_error_pwd_mismatch))
            return
        }
        if (TextUtils.isEmpty(binding.loginContent.nicknameInputField.text)) {
            binding.loginContent.nicknameInputField.showError(getString(R.string.login_error_real_name_empty))
            return
        }
        // Trimmed first, so an invite code of only spaces becomes "" and is rejected.
        val code = binding.loginContent.inviteInputField.text?.trim()?.toString().orEmpty()
        if (code.isEmpty()) {
            binding.loginContent.inviteInputField.showError(getString(R.string.invite_code_not_null))
            return
        }
        viewModel.register(
            phone,
            binding.loginContent.pwdInputField.text ?: "",
            binding.loginContent.nicknameInputField.text,
            code
        )
    }

    /**
     * A null field gives "". Surrounding spaces are dropped before the regex check, so "
     * 13800000000 " is validated as "13800000000".
     */
    private fun usernamePhone() = binding.loginContent.usernameInputField.text.orEmpty().trim()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun initObserve() {
        // All three LiveData observers are bound to this activity's lifecycle.
        viewModel.loginNavigate.observe(
            this,
            Observer {
                onLoginNavigate()
            }
        )
        viewModel.loginError.observe(
            this,
            Observer {
                onLoginError(it)
            }
        )
        viewModel.loginSuccess.observe(this) {
            onLoginSuccess(it)
        }
    }

    private fun onLoginNavigate() {
        println("jump, isLogin:" + isLogin)
        // 按「记住账号」勾选状态保存或清除账号密码
        persistCredentials()
        ARouter.getInstance()
            .build("/main/MainActivity")
            .withBoolean(IS_REGISTER, !isLogin)
            .withBoolean(FORM_LOGIN, true)
            .navigation()
        // Finishing takes login off the back stack. Because isFinishing is then true, onDestroy
        // clears the registry.
        finish()
    }

    private fun onLoginError(msg: String) {
        // Blank messages are dropped, so an empty error never shows an empty toast.
        if (msg.isBlank()) return
        toast(this, msg, Toast.LENGTH_SHORT)
    }

    private fun onLoginSuccess(any: Any?) {
        println("succ=$any")
       // A typed payload with an empty img is ignored completely, and captchaID keeps its previous
       // value.
       if(any is CaptchaPayload){
           if(!TextUtils.isEmpty(any.img)){
               val image=any.img?:""
               captchaID=any.id?:""
               GlideUtils.loadBase64WithGlide(image,binding.loginContent.captchaIv)
           }
       }else if(any is String){
           // A string result is handled only when it parses as JSON with an img key. A string
           // without img does nothing; malformed JSON, or img without id (getString throws), is
           // logged and skipped.
           try {
               //将字符串解析为json
               val json=JSONObject(any)
               if(json.has("img")){
                   captchaID=json.getString("id")
                   val image=json.getString("img")
                   GlideUtils.loadBase64WithGlide(image,binding.loginContent.captchaIv)
               }

           }catch (e:JSONException){
               XLog.e(e)
           }
       }

    }

    private fun setupSoftInputListeners(view:ActivityLoginBinding){
        // 为每个输入框添加焦点监听
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // 焦点获取时延迟滚动，确保键盘动画开始
                Handler().postDelayed({
                    val rect = Rect()

                    v?.getHitRect(rect)
                    println("rect:$rect")
                    // 尝试增加上下边距，让区域变大
                    rect.inset(-20, -50) // 左右扩 20 像素、上下扩 50 像素，范围变广
                    // Passing true asks the scroll view to jump without animation.
                    v?.let { view.scrollView.requestChildRectangleOnScreen(it, rect, true) }

                }, 100)
            }
        }

        // 设置到每个输入框
        view.loginContent.usernameInputField.editText?.onFocusChangeListener = focusListener
        // The same listener instance is set on these five input fields.
        view.loginContent.pwdInputField.editText?.onFocusChangeListener = focusListener
        view.loginContent.pwdConfirmInputField.editText?.onFocusChangeListener = focusListener
        view.loginContent.inviteInputField.editText?.onFocusChangeListener = focusListener
        view.loginContent.codeInputField.editText?.onFocusChangeListener = focusListener

        // 点击空白处关闭键盘
        view.scrollView.setOnClickListener {
            // Taps that land on the scroll view itself, not on a child that handles clicks, close
            // the keyboard.
            hideKeyboard(view)
        }
    }
    private fun hideKeyboard(view: ActivityLoginBinding) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the scroll view's window token, which is the window that holds every field, so any
        // focused field's keyboard is dismissed.
        imm.hideSoftInputFromWindow(view.scrollView.windowToken, 0)
    }

    // ─── 自动回填账号密码 ────────────────────────────────────────

    /**
     * 用法：
     * - 开关开 + 已保存 → 写入用户名 / 密码输入框
     * - 开关开 + 未保存 → 不回填，只恢复开关状态
     * - 开关关 → 不回填
     */
    private fun restoreSavedCredentials() {
        if (!isRememberAccountFeatureEnabled()) return
        val enabled = LoginCredentialStore.isRememberEnabled()
        // The checkbox reflects the stored preference even when no credentials were saved.
        binding.loginContent.rememberAccountCb.isChecked = enabled
        if (!enabled) return

        // Each value is applied only if non-empty, so a saved empty password never blanks what the
        // field already holds.
        val (u, p) = LoginCredentialStore.load()
        if (!u.isNullOrEmpty()) {
            binding.loginContent.usernameInputField.setText(u)
        }
        if (!p.isNullOrEmpty()) {
            binding.loginContent.pwdInputField.setText(p)
        }
    }

    /**
     * 在登录跳转时调用。开关勾选时写入账号密码，关闭时清掉。
     */
    private fun persistCredentials() {
        if (!isRememberAccountFeatureEnabled()) return
        // The username is trimmed but the password is kept as typed, so spaces inside or around it
        // are preserved.
        val u = binding.loginContent.usernameInputField.text.orEmpty().trim()
        val p = binding.loginContent.pwdInputField.text.orEmpty()
        if (binding.loginContent.rememberAccountCb.isChecked) {
            LoginCredentialStore.save(u, p)
        } else {
            // Unchecking the box erases credentials saved on an earlier login.
            LoginCredentialStore.clearCredentials()
        }
    }

    /**
     * 点击键盘外部区域关闭键盘（当键盘弹出且用户点击了非输入框区域）
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked. The focused field's on-screen rect is compared with the raw
        // touch point: for a field at (40,300)-(680,380), a tap at y=500 clears focus and hides
        // the keyboard.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val currentFocus = currentFocus
            if (currentFocus is EditText) {
                val outRect = Rect()
                currentFocus.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    currentFocus.clearFocus()
                    hideKeyboard(binding)
                }
            }
        }
        // The event is always passed on, so the tapped view still gets its click.
        return super.dispatchTouchEvent(ev)
    }

}
