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
    module.start(promise({ println("started $it") }, { code, message -> println("$code $message") }))
    Thread.sleep(System.getProperty("pair.seconds", "60").toLong() * 1000)
    module.stop(promise({ println("stopped") }, { code, message -> println("$code $message") }))
    module.invalidate()
  }
}
