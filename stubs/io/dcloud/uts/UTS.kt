// Stand-in for the uni-app runtime, the host that loads this plug-in (io.dcloud.uts): the members
// that the plug-in calls, and the host's own part, setUniActivity and dispatchActivityResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature

open class UTSJSONObject @JvmOverloads constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : JSONObject(map)

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

object JSON {
	fun parseObject(text: String): UTSJSONObject? = com.alibaba.fastjson.JSON.parseObject(text)?.let { UTSJSONObject(it) }

	// A null value stays in the string, as "data":null.
	fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(value, SerializerFeature.WriteMapNullValue)
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

/** A script's function handed to the plug-in; fnJS caches the Kotlin function that wraps it. */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
	private var uniActivity: Activity? = null
	private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

	@JvmStatic
	fun getUniActivity(): Activity? = uniActivity

	@JvmStatic
	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.add(listener)
	}

	/** The host makes its current activity the uni activity. */
	@JvmStatic
	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	/** The host passes the uni activity's results to the plug-ins' listeners. */
	@JvmStatic
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		activityResultListeners.forEach { it(requestCode, resultCode, data) }
	}
}
