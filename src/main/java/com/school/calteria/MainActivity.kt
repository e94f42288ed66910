/*
 * Hosts an Egret native game runtime and connects its JavaScript side to the CalteriaAuth account
 * and payment library through a BridgeManager. onCreate configures the runtime, creates the
 * manager and shows a welcome window. It then reads assets/config.ini, checks the network and
 * optional APK update, and starts the game only when that check reports 1. Messages arrive as JSON
 * on the "sendToNative" interface and go to doReceiveParam, which runs the matching local action
 * and then always forwards the parsed bean to the manager. Results go back to the page as JSON
 * through bridgeResult on "sendToJS", which both this class and the manager use.
 */
package com.school.calteria

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calteria.auth.CalteriaAuth
import com.calteria.auth.OnResult
import com.calteria.auth.model.PaymentInfo
import com.obvelix.three.callback.BridgeCallback
import com.obvelix.three.manager.BridgeManager
import com.obvelix.three.net.bean.NetResultBean
import com.obvelix.three.net.bean.ParamBean
import com.obvelix.three.utils.GsonUtil
import com.savegame.SavesRestoringPortable

import java.util.Locale

import layaair.autoupdateversion.AutoUpdateAPK

import org.egret.egretnativeandroid.EgretNativeAndroid
import org.egret.runtime.launcherInterface.INativePlayer

class MainActivity : AppCompatActivity(), BridgeCallback {
    private val TAG = "MainActivity"

    /**
     * Assigned first in onCreate, before the OpenGL check can return early, so the lifecycle
     * methods below can always reach it; manager and welcome are only set after that check passes.
     */
    private lateinit var nativeAndroid: EgretNativeAndroid
    private lateinit var manager: BridgeManager

    /**
     * Whitelabel URL maps are looked up by this locale's language code, with the English entry as
     * fallback; nothing in this class reassigns it.
     */
    private var locale: Locale = Locale.ENGLISH
    private lateinit var welcome: WelcomeWin

    /**
     * Each type is tested with a separate if rather than else-if, so any branch whose type matches
     * runs. The bean is then handed to the manager even when a branch already handled it.
     * NEED_DIALOG and LOGGING reopen the welcome window with dorender(30), while onCreate uses
     * dorender(1).
     */
    private fun doReceiveParam(message: String) {
        val param = GsonUtil.getInstance().jsonToBean(message, ParamBean::class.java)
        if (param.type == ParamBean.CloseWelcome) {
            welcome.dismiss()
        }
        if (param.type == ParamBean.LOGOUT) {
            CalteriaAuth.logout(this, true)
        }
        if (param.type == ParamBean.BuyGold_ero) {
            onBuyErogold()
        }
        if (param.type == ParamBean.Gm_ero) {
            onSupport()
        }
        if (param.type == ParamBean.ReloadUser_ero) {
            onReloadUser()
        }
        if (param.type == ParamBean.Pay_ero) {
            onProceedPayment(param.data)
        }

        if (param.type == ParamBean.NEED_DIALOG || param.type == ParamBean.LOGGING) {
            welcome.show()
            welcome.dorender(30)

        }
        manager.receiveParam(null, param)
    }

    /**
     * Second step of a payment, run only after proceedPayment succeeds. Success reports status 200
     * with the payment info; failure reports 100 with the throwable's message, the same code a
     * failed proceedPayment sends.
     */
    private fun loadPaymentInfo(paymentId: String) {
        CalteriaAuth.loadPaymentInfo(this, paymentId, object : OnResult<PaymentInfo> {
            override fun onSuccess(data: PaymentInfo) {
                Log.d(TAG, "loadPaymentInfo: \$data")
                Log.d(TAG, "loadPaymentInfo: " + data.toString())
                sendPay(200, "ok", data)
            }

            override fun onFailure(t: Throwable) {
                Log.d(TAG, "loadPaymentInfo: ${t.message}")
                sendPay(100, t.message, null)
            }
        })
    }

    private fun onBuyErogold() {
        val whitelabel = CalteriaAuth.getWhitelabel(this)
        var url: String
        if (whitelabel != null) {

            // If the language were "de" and the map held no "de" key, the "en" entry is used
            // instead; the !! throws when the English key is missing too.
            url = if (whitelabel.buyErogoldUrl.containsKey(locale.language)) {
                whitelabel.buyErogoldUrl[locale.language]!!
            } else {
                whitelabel.buyErogoldUrl[Locale.ENGLISH.language]!!
            }
            openUrl(url)
        } else {
            Toast.makeText(this, "Whitelabel == null", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onProceedPayment(dataBean: ParamBean.DataBean) {
        // The payment id joins the trade number and the user UUID, e.g. "A1" and "u9" give
        // "A1_u9". The same id is passed on to loadPaymentInfo so the follow-up lookup matches
        // this payment.
        val paymentId: String = dataBean.out_trade_no + "_" + manager.UserUuid
        CalteriaAuth.proceedPayment(this, paymentId, dataBean.price.toInt(), object : OnResult<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "onProceedPayment: success")
                loadPaymentInfo(paymentId)
            }

            override fun onFailure(t: Throwable) {
                Log.d(TAG, "onProceedPayment: ${t.message}")
                sendPay(100, t.message, null)
            }
        })
    }

    private fun onReloadUser() {
        CalteriaAuth.reloadUser(this, object : OnResult<Void> {
            override fun onSuccess(result: Void?) {
                sendUser()
            }

            // A failed reload is only logged, so the page gets no ReloadUser_ero reply in that
            // case.
            override fun onFailure(t: Throwable?) {
                Log.d(TAG, "onReloadUser: " + t?.message)
            }
        })
    }

    private fun onSupport() {
        val whitelabel = CalteriaAuth.getWhitelabel(this)
        var url: String
        if (whitelabel != null) {
            // Same lookup and English fallback as onBuyErogold, applied to the support URL map.
            url = if (whitelabel.supportUrl.containsKey(locale.language)) {
                whitelabel.supportUrl[locale.language]!!
            } else {
                whitelabel.supportUrl[Locale.ENGLISH.language]!!
            }
            openUrl(url)
        } else {
            Toast.makeText(this, "Whitelabel == null", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Sends a status-200 result of type 99 to the page through the same bridge channel as the
     * other results.
     */
    private fun closeWebview() {
        val netResultBean = NetResultBean()
        netResultBean.status = 200
        netResultBean.msg = "退出成功"
        netResultBean.type = 99
        bridgeResult(GsonUtil.getInstance().beanToJson(netResultBean))
    }

    /**
     * Only called for RESULT_OK. Null data or a missing error extra both count as success, and the
     * user currently stored by CalteriaAuth is passed to the manager.
     */
    private fun handleOnAuthActivityResult(data: Intent?) {
        val error = data?.getStringExtra(CalteriaAuth.EXTRA_ERROR)
        if (error == null) {
            val user = CalteriaAuth.getUser(this)
            manager.onKimojiLoginSuccess(user)
        }
    }

    /**
     * "sendToNative" is the single entry point for page requests. The two "@"-prefixed interfaces
     * receive runtime state and error messages, which are only logged.
     */
    private fun setExternalInterfaces() {
        nativeAndroid.setExternalInterface("sendToNative"
        ) { message -> doReceiveParam(message) }

        nativeAndroid.setExternalInterface("@onState",
        object : INativePlayer.INativeInterface {
            override fun callback(message: String?) {
                Log.e(TAG,"Get @onState: $message")
            }
        })

        nativeAndroid.setExternalInterface("@onError",
        object : INativePlayer.INativeInterface {
            override fun callback(message: String?) {
                Log.e(TAG,"Get @onError: $message")
            }
        })
    }

    /**
     * A null message is sent as an empty string. Only with payment data are the value and token
     * fields filled: value is the debit amount, token and name come from the stored token. These
     * stay null when no token is stored.
     */
    private fun sendPay(status: Int, msg: String?, data: PaymentInfo?) {

        val netResultBean = NetResultBean()
        netResultBean.status = status
        netResultBean.type = ParamBean.Pay_ero
        if (msg == null) {
            netResultBean.msg = ""
        } else {
            netResultBean.msg = msg
        }
        if (data != null) {
            val token = CalteriaAuth.getToken(this)
            netResultBean.value = data.debitAmount

            netResultBean.token = token?.accessToken
            netResultBean.name = token?.tokenType
        }
        val json = GsonUtil.getInstance().beanToJson(netResultBean)
        bridgeResult(json)
    }

    private fun sendUser() {
        val user = CalteriaAuth.getUser(this)
        val netResultBean = NetResultBean()
        netResultBean.status = 200
        netResultBean.msg = ""
        netResultBean.type = ParamBean.ReloadUser_ero
        // With no stored user the page receives a balance of 0 rather than a missing value.
        netResultBean.value = user?.balance ?: 0
        val json = GsonUtil.getInstance().beanToJson(netResultBean)
        bridgeResult(json)
    }

    /**
     * Called both by the manager as its BridgeCallback and by this class's own result senders, so
     * every reply to the page passes through "sendToJS".
     */
    override fun bridgeResult(result: String) {
        nativeAndroid.callExternalInterface("sendToJS", result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        SavesRestoringPortable.DoSmth(this)
        super.onCreate(savedInstanceState)

        nativeAndroid = EgretNativeAndroid(this)

        // On this early return no manager, welcome window or update check exists. The game never
        // starts, and later page messages would find manager and welcome uninitialized.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show()
            return
        }

        nativeAndroid.config.showFPS = false
        nativeAndroid.config.fpsLogTime = 30
        nativeAndroid.config.disableNativeRender = false
        nativeAndroid.config.clearCache = false
        nativeAndroid.config.loadingTimeout = 0
        nativeAndroid.config.immersiveMode = true
        nativeAndroid.config.useCutout = true
        // The product code string resource identifies this app to the bridge; setCallback routes
        // the manager's results back to bridgeResult.
        manager = BridgeManager(this, this.resources.getString(R.string.product_code))
        manager.setCallback(this)
        setExternalInterfaces()

        // The welcome window stays up during the update check and until the page sends
        // CloseWelcome.
        welcome = WelcomeWin(this)
        welcome.show()
        welcome.dorender(1)
        checkApkUpdate(this)
    }

    public fun checkApkUpdate(context: Context) {
        // Loads config.ini from the classpath before the check, because isOpenNetwork and the
        // update flag both read this config. A result of 1 starts the game; any other value
        // finishes the activity.
        val `in` = javaClass.getResourceAsStream("/assets/config.ini")
        config.GetInstance().init(`in`)
        checkApkUpdate(context, object:ValueCallback<Int>{
            override fun onReceiveValue(result: Int) {
                if (result == 1)
                {
                    runGame()
                }
                else
                {
                    finish()
                }
            }
        })
    }

    fun checkApkUpdate(context: Context, callback: ValueCallback<Int>) {
        if (isOpenNetwork(context))
        {
            // A missing or "0" IsHandleUpdateAPK property skips the updater and reports 1 straight
            // away. Otherwise AutoUpdateAPK runs: result 3 destroys the manager and exits the game
            // without calling back, and any other result is forwarded.
            if (!"0".equals(config.GetInstance().getProperty("IsHandleUpdateAPK", "0"))) {
                AutoUpdateAPK(context, "", object:ValueCallback<Int>{
                    override fun onReceiveValue(result: Int) {
                        if (result == 3)
                        {
                            manager.destroy()
                            nativeAndroid.exitGame()
                        }
                        else
                        {
                            callback.onReceiveValue(result)
                        }
                    }
                })
            } else {
                Log.e("0", "==============Java流程 checkApkUpdate 不许要自己管理update")
                callback.onReceiveValue(1)
            }
        }
        else
        {
            // Offline, the callback is not called here. The settings dialog opens with
            // AR_CHECK_UPDATE, and onActivityResult reruns the whole check when the user comes
            // back.
            settingNetwork(context, AR_CHECK_UPDATE)
        }
    }

    fun isOpenNetwork(context: Context): Boolean {
        // When the config turns network checking off, the device is treated as online.
        if (!config.GetInstance().m_bCheckNetwork)
            return true
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online only if an active network exists and it is both available and connected; any null
        // or false gives false.
        return !(connManager.activeNetworkInfo == null || !connManager.activeNetworkInfo!!.isAvailable || !connManager.activeNetworkInfo!!.isConnected)
    }


    fun settingNetwork(context: Context, requestCode: Int) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?")
        builder.setPositiveButton("是") { _, _ ->
            try {
                var iMobile: Intent? = null
                // Above API 10 the standard wireless-settings action is used; older versions name
                // the settings component explicitly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    iMobile = Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                } else {
                    iMobile = Intent()
                    val comp = ComponentName(
                            "com.android.settings",
                            "com.android.settings.WirelessSettings")
                    iMobile.component = comp
                    iMobile.action = "android.intent.action.VIEW"
                }
                (context as Activity).startActivityForResult(iMobile, requestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        builder.setNegativeButton("否"){
            dialog, which ->
            dialog?.cancel()
            (context as Activity).finish()
        }
        val alert = builder.create()
        // With outside touches ignored the user has to pick an answer. "No" finishes the activity,
        // and "yes" leads back to the update check through onActivityResult.
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the network settings, the update check runs again whatever the result; other
        // results are handled only when RESULT_OK, and only for AUTH_REQUEST_CODE.
        if (requestCode == AR_CHECK_UPDATE) {
            checkApkUpdate(this)
        }
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                AUTH_REQUEST_CODE -> handleOnAuthActivityResult(data)
                else -> {}
            }
        }
    }

    companion object {
        private const val AUTH_REQUEST_CODE = CalteriaAuth.REQUEST_CODE_AUTH
        /**
         * Request code for the network settings screen opened by settingNetwork.
         */
        const val AR_CHECK_UPDATE = 1
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Guarded because the manager is missing when onCreate returned early. The key
                // event is still passed on to super afterwards.
                if (::manager.isInitialized) manager.destroy()
                nativeAndroid.exitGame()
            }
        }
        return super.onKeyDown(keyCode, keyEvent)
    }


    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the runtime follows the activity lifecycle.
        nativeAndroid.pause()
    }

    override fun onResume() {
        super.onResume()
        nativeAndroid.resume()
    }

    fun runGame() {
        // The page is loaded from a localhost URL through the runtime. Its view becomes the
        // content only on success; on failure a toast is shown and the welcome window stays.
        val loadSuccess = nativeAndroid.initialize("http://localhost/index.html")
        if (!loadSuccess) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show()
            return
        }
        setContentView(nativeAndroid.getRootFrameLayout())
    }
}
