package com.welrivex.pair

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * React Native's part on the JVM, for the example and the tests: its JNI maps can't load here.
 */

/** `Arguments.createMap()` hands back React Native's plain-Java map instead of the JNI-backed one. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** A context over Robolectric's application whose device events go to [onEvent], where React Native would hand them to JavaScript. */
fun reactContext(onEvent: (String, Any?) -> Unit) =
  object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = onEvent(eventName, data)
      })
  }

/** A promise whose reject skips the JNI-backed error map; every reject goes through the four-argument one. */
fun promise(onResolve: (Any?) -> Unit, onReject: (String?, String?) -> Unit) =
  object : PromiseImpl(Callback { onResolve(it.firstOrNull()) }, null) {
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      onReject(code, message)
  }
