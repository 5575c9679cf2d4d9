/*
 * Drives the pair server over real loopback HTTP and checks the events it emits and the promises
 * it settles. Each test builds the module through its package, with a context that appends every
 * emitted event to `events`. `start()` must come first, because it stores the resolved port that
 * `call()` connects to. `call()` sends a GET, or a POST when a form is given, and `body` reads the
 * reply. The tests cover page forms, trimmed and rejected submissions, closing on stop, restart
 * and invalidate, and rejection when the Wi-Fi permission is missing.
 */
package com.welrivex.pair

import android.content.Context
import android.net.wifi.WifiManager
import com.facebook.react.bridge.ReadableMap
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class PairServerModuleTest {
  /**
   * A thread-safe list, so appends made outside the test thread can be read back here.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
  private lateinit var module: PairServerModule
  /**
   * Stays 0 until `start()` stores the resolved port.
   */
  private var port = 0
  /**
   * Throws, so any reject fails the test with its code and message.
   */
  private val unexpectedReject = { code: String?, message: String? -> throw AssertionError("$code $message") }

  @Before
  fun setUp() {
    module = PairServerPackage().createNativeModules(reactContext { name, data -> events += name to data }).single() as PairServerModule
  }

  @After
  fun tearDown() = module.invalidate()

  private fun start(): ReadableMap {
    var result: Any? = null
    module.start(promise({ result = it }, unexpectedReject))
    // Reads `result` straight after `start`, so this only works if the promise resolves before
    // `start` returns; otherwise the null cast throws.
    return (result as ReadableMap).also { port = it.getInt("port") }
  }

  /**
   * Setting `doOutput` makes the connection send a POST with the raw form body; without a form it
   * stays a GET.
   */
  private fun call(path: String, form: String? = null) =
    (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
      if (form != null) {
        doOutput = true
        outputStream.use { it.write(form.toByteArray()) }
      }
    }

  private val HttpURLConnection.body
    get() = (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()

  /**
   * A refused connection shows that nothing is listening on that port any more.
   */
  private fun refused(port: Int) = assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port).close() }

  @Test
  fun startResolvesWifiAddressAndServesAddonForm() {
    assertEquals("PairServer", module.name)
    // Reports loopback as the Wi-Fi address, so the resolved ip and url can be predicted.
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
      shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1"))
    })
    val info = start()
    assertEquals("127.0.0.1", info.getString("ip"))
    assertEquals("http://127.0.0.1:$port/", info.getString("url"))
    assertTrue(call("/").body.contains("action=\"/\""))
  }

  @Test
  fun pagesServeTheirFormsAndUnknownPathIs404() {
    start()
    assertTrue(call("/tmdb").body.contains("action=\"/tmdb\""))
    assertTrue(call("/onboard/").body.contains("action=\"/onboard\""))
    assertEquals(404, call("/nope").responseCode)
  }

  @Test
  fun addonPostEmitsTrimmedUrlsAndRejectsBlank() {
    start()
    val urls = "https://a.example/manifest.json\nhttps://b.example/manifest.json"
    // The padding spaces encode as '+'; the expected event has them trimmed, while the newline
    // between the two URLs is kept.
    val sent = call("/", "url=" + URLEncoder.encode("  $urls  ", "UTF-8"))
    assertEquals(200, sent.responseCode)
    assertEquals("no-store", sent.getHeaderField("Cache-Control"))
    assertTrue(sent.body.contains("Sent"))
    assertEquals(listOf("PairServer:submit" to mapOf("url" to urls)), plainEvents())

    // "+++" decodes to three spaces, which counts as blank: the reply is 400 and no second event
    // is added.
    val blank = call("/", "url=+++")
    assertEquals(400, blank.responseCode)
    assertEquals("missing 'url' field", blank.body)
    assertEquals(1, events.size)
  }

  @Test
  fun tmdbPostEmitsKey() {
    start()
    assertEquals(200, call("/tmdb", "key=abc123").responseCode)
    assertEquals(listOf("PairServer:submitTmdb" to mapOf("key" to "abc123")), plainEvents())
  }

  @Test
  fun onboardPostEmitsWhicheverFieldsAreGiven() {
    start()
    assertEquals(200, call("/onboard", "key=k1").responseCode)
    assertEquals(200, call("/onboard", "key=k2&url=https%3A%2F%2Fa.example%2Fmanifest.json").responseCode)
    // Both fields are present but empty, which is treated the same as neither being given.
    val neither = call("/onboard", "key=&url=")
    assertEquals(400, neither.responseCode)
    assertEquals("expected 'key' and/or 'url'", neither.body)
    assertEquals(
      listOf(
        "PairServer:submitOnboarding" to mapOf("key" to "k1"),
        "PairServer:submitOnboarding" to mapOf("key" to "k2", "url" to "https://a.example/manifest.json"),
      ),
      plainEvents(),
    )
  }

  @Test
  fun stopRestartAndInvalidateCloseTheServer() {
    start()
    // A non-null sentinel, so `assertNull` proves that stop resolved, with null.
    var stopped: Any? = "pending"
    module.stop(promise({ stopped = it }, unexpectedReject))
    assertNull(stopped)
    refused(port)

    val first = start().getInt("port")
    val second = start().getInt("port")
    // A second `start` leaves the first port closed; only the newest port serves.
    refused(first)
    assertEquals(200, call("/").responseCode)
    module.invalidate()
    refused(second)
  }

  @Test
  fun startRejectsWithoutWifiStatePermission() {
    shadowOf(wifi).setAccessWifiStatePermission(false)
    var code: String? = null
    module.start(promise({ throw AssertionError("resolved $it") }, { c, _ -> code = c }))
    assertEquals("PAIR_SERVER_START_FAILED", code)
  }

  /**
   * Converts each payload to a plain map so it can be compared with `mapOf` literals.
   */
  private fun plainEvents() = events.map { (name, data) -> name to (data as ReadableMap).toHashMap() }
}
