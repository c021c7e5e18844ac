/*
 * Exposes payment and app-check functions to the uni-app JavaScript layer by wrapping
 * QmfPayKitManager and UPPayAssistEx. Each ByJs entry point turns an optional UTSCallback into a
 * Kotlin function and calls a plain function. Kit calls funnel through invokeMethod, which packs a
 * type string, the call's data and the extra key into one JSON string and hands it to the kit with
 * the uni activity. Results come back through MyQmfPayKitCallback as parsed UTSJSONObject values.
 * The install checks call PackageManager or UPPayAssistEx directly and never touch the kit.
 */
package uts.sdk.modules.AlralioQmfPay

import android.content.Intent
import android.content.pm.PackageManager

import cn.alralio.qmfpaykit.QmfPayKitCallback
import cn.alralio.qmfpaykit.QmfPayKitManager

import com.unionpay.UPPayAssistEx

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console

/**
 * Registered once when this file loads, so every activity result is forwarded to QmfPayKitManager;
 * without it, results from activities the kit starts would never reach it. The Application of the
 * uni activity goes to the kit too, so that WeChat's answers are caught.
 */
val kitRegistration: Unit = run {
	// Each result is passed on with all three values unchanged, so the kit can match request codes
	// it issued itself.
	UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, intent: Intent?){
		QmfPayKitManager.getInstance().onActivityResult(
			requestCode,
			resultCode,
			intent
		)
	}
	)
	QmfPayKitManager.getInstance().onCreate(UTSAndroid.getUniActivity()?.getApplication())
}

fun checkAppInstalled(pname: String): Boolean {
	// The non-null assertion throws if no uni activity exists, so this check needs a live
	// activity.
	val packageManager = UTSAndroid.getUniActivity()!!.getPackageManager()
	try {
		// Flags 0 request no extra package details, because only whether the lookup succeeds
		// matters here.
		@Suppress("DEPRECATION")
		packageManager.getPackageInfo(pname, 0)
	} catch (e: PackageManager.NameNotFoundException) {
		e.printStackTrace()
		// A missing package prints its stack trace and yields false; any package found yields
		// true.
		return false
	}
	return true
}
fun checkWalletInstalled(mode: String, merchantInfo: String): Boolean {
	// mode and merchantInfo go through unchanged, and the answer is whatever UPPayAssistEx
	// reports.
	return UPPayAssistEx.checkWalletInstalled(UTSAndroid.getUniActivity(), mode, merchantInfo)
}
fun initialize(params: UTSJSONObject) {
	invokeMethod("initialize", params, null)
}
fun clean() {
	// clean sends no data, so only type and extra carry meaning in its payload.
	invokeMethod("clean", null, null)
}
fun wxMiniPay(
	params: UTSJSONObject,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	invokeMethod("wxMiniPay", params, callback)
}
fun upPay(
	payChannel: String,
	payData: String,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	// The two strings are wrapped into one object, e.g. payChannel "a" and payData "b" become data
	// {"payChannel":"a","payData":"b"}.
	invokeMethod("upPay", _uO("payChannel" to payChannel, "payData" to payData), callback)
}
fun ysfPay(
	payData: String,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	// payData is parsed first, so the kit receives it as a nested object rather than as a quoted
	// string.
	invokeMethod("ysfPay", JSON.parseObject(payData), callback)
}
fun startPay(
	params: UTSJSONObject,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	invokeMethod("ysfPay", params, callback)
}

fun getDirectApps(
	params: UTSJSONObject,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	invokeMethod("getDirectApps", params, callback)
}

fun invokeMethod(
	type: String,
	data: UTSJSONObject?,
	callback: ((result: UTSJSONObject) -> Unit)?
) {
	// The whole envelope is stringified before the call, because the kit takes a JSON string, not
	// an object.
	val obj = _uO("type" to type, "data" to data, "extra" to getExtra())
	
	// With no callback, the kit gets null, so this call's outcome is never reported back to the
	// caller.
	if (callback !== null) {
		QmfPayKitManager.getInstance().invokeMethod(UTSAndroid.getUniActivity(), JSON.stringify(obj), MyQmfPayKitCallback(callback))
	} else {
		QmfPayKitManager.getInstance().invokeMethod(UTSAndroid.getUniActivity(), JSON.stringify(obj), null)
	}
}

// Key handed to QmfPayKit as "extra" with every call; set the real value here.
fun getExtra(): String {
	return "YOUR_QMF_PAY_KEY"
}

fun checkAppInstalledByJs(pname: String): Boolean {
	return checkAppInstalled(pname)
}
fun checkWalletInstalledByJs(mode: String, merchantInfo: String): Boolean {
	return checkWalletInstalled(mode, merchantInfo)
}
fun initializeByJs(params: UTSJSONObject) {
	return initialize(params)
}
fun cleanByJs() {
	return clean()
}
// The wrapping function is cached on the UTSCallback so repeated calls reuse it
@Suppress("UNCHECKED_CAST")
fun wxMiniPayByJs(params: UTSJSONObject, callback: UTSCallback?) {
	return wxMiniPay(params, if (callback == null) null else {
		if (callback.fnJS == null) {
			callback.fnJS = fun(result: UTSJSONObject){
				callback.invoke(result);
			}
		}
		callback.fnJS as (result: UTSJSONObject) -> Unit
	}
	)
}
@Suppress("UNCHECKED_CAST")
fun upPayByJs(payChannel: String, payData: String, callback: UTSCallback?) {
	// The same wrapping as in wxMiniPayByJs; a null callback stays null all the way to the kit.
	return upPay(payChannel, payData, if (callback == null) null else {
		if (callback.fnJS == null) {
			callback.fnJS = fun(result: UTSJSONObject){
				callback.invoke(result);
			}
		}
		callback.fnJS as (result: UTSJSONObject) -> Unit
	}
	)
}
@Suppress("UNCHECKED_CAST")
fun ysfPayByJs(payData: String, callback: UTSCallback?) {
	return ysfPay(payData, if (callback == null) null else {
		if (callback.fnJS == null) {
			callback.fnJS = fun(result: UTSJSONObject){
				callback.invoke(result);
			}
		}
		callback.fnJS as (result: UTSJSONObject) -> Unit
	}
	)
}
@Suppress("UNCHECKED_CAST")
fun startPayByJs(params: UTSJSONObject, callback: UTSCallback?) {
	return startPay(params, if (callback == null) null else {
		if (callback.fnJS == null) {
			callback.fnJS = fun(result: UTSJSONObject){
				callback.invoke(result);
			}
		}
		callback.fnJS as (result: UTSJSONObject) -> Unit
	}
	)
}

@Suppress("UNCHECKED_CAST")
fun getDirectAppsByJs( params: UTSJSONObject,callback: UTSCallback?) {
	return getDirectApps(params, if (callback == null) null else {
		if (callback.fnJS == null) {
			callback.fnJS = fun(result: UTSJSONObject){
				callback.invoke(result);
			}
		}
		callback.fnJS as (result: UTSJSONObject) -> Unit
	}
	)
}


/**
 * Adapts the kit's string results for one Kotlin callback; success and failure both reach the same
 * function, so the receiver can tell them apart only from the parsed content.
 */
class MyQmfPayKitCallback : QmfPayKitCallback {
	private var callback: ((res: UTSJSONObject) -> Unit)? = null;
	public constructor(callback: ((res: UTSJSONObject) -> Unit)?) : super() {
		this.callback = callback;
	}
	public override fun onSuccess(result: String) {
		console.log("MyQmfPayKitCallback onSuccess $result", ";uts/sdk/modules/AlralioQmfPay/index.uts", 380) 
		// A null callback makes both results get logged and then dropped.
		callback?.invoke(JSON.parseObject(result)!!);
	}
	public override fun onFailed(result: String) {
		console.log("MyQmfPayKitCallback onFailed $result", ";uts/sdk/modules/AlralioQmfPay/index.uts", 383) 
		callback?.invoke(JSON.parseObject(result)!!);
	}
}
