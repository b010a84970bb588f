/*
 * Sends captcha, login and register calls to LoginDebugHostUi.host and reports the results through
 * LiveData. A captcha arrives in loginSuccess as a CaptchaPayload, a successful login or register
 * as true in loginNavigate, and any refusal or failure as text in loginError. Each call is a
 * coroutine on Dispatchers.IO in viewModelScope, so clearing the view model cancels it. Results
 * are delivered by postValue, so observers receive them later, on the main thread.
 */
package com.telrotro.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.telrotro.app.bean.CaptchaPayload
import com.telrotro.app.ui.login.LoginDebugHostUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Captcha, login and register requests to the login server, as JSON over HTTP. */
class LoginVM(app: Application) : AndroidViewModel(app) {
    var isPhone = false
    val loginSuccess = MutableLiveData<Any>()
    val loginNavigate = MutableLiveData<Boolean>()
    val loginError = MutableLiveData<String>()

    /**
     * A GET, since body is null; optString gives an empty string, not null, for a missing img or
     * id.
     */
    fun getCaptcha() = request("/captcha", null) {
        loginSuccess.postValue(CaptchaPayload(it.optString("img"), it.optString("id")))
    }

    /**
     * JSONObject.put with a null value removes the key, so a null password or code is left out of
     * the body.
     */
    fun login(phone: String, password: String?, captchaId: String, code: String?) = request(
        "/login",
        JSONObject().put("phone", phone).put("password", password).put("captchaId", captchaId).put("code", code)
    ) { loginNavigate.postValue(true) }

    fun register(phone: String, password: String, nickname: String?, inviteCode: String) = request(
        "/register",
        JSONObject().put("phone", phone).put("password", password).put("nickname", nickname).put("inviteCode", inviteCode)
    ) { loginNavigate.postValue(true) }

    /** GETs [path], or POSTs [body]; a refusal (not 200) carries the server's message in "msg". */
    private fun request(path: String, body: JSONObject?, onOk: (JSONObject) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val c = URL(LoginDebugHostUi.host(getApplication()) + path).openConnection() as HttpURLConnection
                if (body != null) {
                    // Setting doOutput turns the HttpURLConnection request from GET into POST.
                    c.doOutput = true
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading responseCode sends the request; any status other than 200 takes the
                // error branch.
                val ok = c.responseCode == HttpURLConnection.HTTP_OK
                val json = JSONObject((if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
                if (ok) onOk(json) else loginError.postValue(json.optString("msg"))
            } catch (e: Exception) {
                // Connection failures land here too, and the exception message, for example a
                // refused connection's, becomes the error text.
                loginError.postValue(e.message ?: e.toString())
            }
        }
    }
}
