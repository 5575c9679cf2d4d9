package com.welrivex.pair

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/*
 * Plays React Native's part, which can't run on a plain JVM: registers the module through its
 * package, starts it, serves for `-Dpair.seconds` (default 60), then stops it.
 */
@RunWith(RobolectricTestRunner::class)
class PairServerExample {
  @Test
  fun serve() {
    val context = reactContext { name, data -> println("event $name $data") }
    val module = PairServerPackage().createNativeModules(context).single() as PairServerModule
    val printReject = { code: String?, message: String? -> println("$code $message") }
    module.start(promise({ println("started $it") }, printReject))
    Thread.sleep(System.getProperty("pair.seconds", "60").toLong() * 1000)
    module.stop(promise({ println("stopped") }, printReject))
    module.invalidate()
  }
}
