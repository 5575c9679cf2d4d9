/*
 * Runs a small embedded HTTP server on the device's local network so that a phone's browser can
 * send setup values to the React Native side. JS calls start, which shuts down any running server,
 * starts a new one on a port chosen by the OS, and resolves with the device IP, the port and a
 * ready-made URL. Calling stop or invalidating the module shuts the server down through the same
 * helper. GET requests return fixed HTML forms. POST requests parse the form body, take the first
 * trimmed value of each expected field, forward it to JS as a device event, and answer with a
 * confirmation page.
 */
package com.welrivex.pair

import android.content.Context
import android.net.wifi.WifiManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import fi.iki.elonen.NanoHTTPD
import java.net.NetworkInterface
import java.util.Collections

/**
 * Local-Wi-Fi HTTP server used to pair the TV with a phone for setup.
 * Routes:
 *
 *   GET /         → HTML form for one or more addon manifest URLs
 *   GET /tmdb     → HTML form for a TMDB API key
 *   GET /onboard  → combined HTML form for a TMDB API key and addon URLs
 *   POST /        → url=https://…      → emits PairServer:submit
 *   POST /tmdb    → key=…              → emits PairServer:submitTmdb
 *   POST /onboard → key=… and/or url=… → emits PairServer:submitOnboarding
 *
 * Server tears itself down on module invalidate.
 */
class PairServerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Each entry pairs a form parameter name with the event it triggers; the same name is also used
   * as the key in the emitted event map, so the HTML forms' field names must match it.
   */
  private enum class FieldKind(val field: String, val event: String) {
    Addon("url", "PairServer:submit"),
    Tmdb("key", "PairServer:submitTmdb"),
  }

  /**
   * Null whenever no server is running; it is set only after a successful start and cleared by
   * stopInternal.
   */
  private var server: PairHttpServer? = null

  override fun getName(): String = "PairServer"

  /**
   * Starting twice is allowed: the earlier server is stopped first, so only one listener exists.
   */
  @ReactMethod
  fun start(promise: Promise) {
    try {
      stopInternal()
      val s = PairHttpServer(reactContext)
      // The server was built with port 0, so the OS assigns a free port, which is read back from
      // listeningPort below; the second argument runs the listener thread as non-daemon.
      s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
      server = s
      val ip = localIp() ?: "0.0.0.0"
      val payload = Arguments.createMap().apply {
        putString("ip", ip)
        putInt("port", s.listeningPort)
        putString("url", "http://$ip:${s.listeningPort}/")
      }
      promise.resolve(payload)
    } catch (err: Throwable) {
      // Any failure, such as a socket bind error, rejects with this code. In that case server is
      // not assigned, so the field stays null from the earlier stopInternal.
      promise.reject("PAIR_SERVER_START_FAILED", err.message, err)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      stopInternal()
      promise.resolve(null)
    } catch (err: Throwable) {
      promise.reject("PAIR_SERVER_STOP_FAILED", err.message, err)
    }
  }

  /**
   * Stops the server before the base class tears down the bridge, so later requests cannot emit
   * into a dead context.
   */
  override fun invalidate() {
    stopInternal()
    super.invalidate()
  }

  /**
   * Safe to call repeatedly; when nothing is running, the null check makes it a no-op.
   */
  private fun stopInternal() {
    server?.stop()
    server = null
  }

  /**
   * Sends the event to JS through the device event emitter; POST handlers call this while a
   * request is being served.
   */
  private fun emit(eventName: String, params: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    // Required stub for RN's NativeEventEmitter — unused since we emit
    // through `getJSModule(DeviceEventManagerModule)`.
  }

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    // Required stub — see addListener above.
  }

  /**
   * Tries the Wi-Fi connection info first, then scans the network interfaces.
   */
  private fun localIp(): String? {
    val wm = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val info = wm?.connectionInfo
    // A missing WifiManager or connection info becomes 0, which counts the same as "no address".
    val ipInt = info?.ipAddress ?: 0
    if (ipInt != 0) {
      return "${ipInt and 0xff}.${ipInt shr 8 and 0xff}.${ipInt shr 16 and 0xff}.${ipInt shr 24 and 0xff}"
    }
    // Fallback: takes the first non-loopback address whose text has no colon, which excludes IPv6,
    // across all interfaces in enumeration order. Any exception from the scan yields null.
    return runCatching {
      Collections.list(NetworkInterface.getNetworkInterfaces())
        .flatMap { Collections.list(it.inetAddresses) }
        .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
        ?.hostAddress
    }.getOrNull()
  }

  // MARK: - HTTP server

  private inner class PairHttpServer(private val ctx: ReactApplicationContext) :
    NanoHTTPD(0) {

    /**
     * Routes on method plus normalized path, with the first matching branch winning; anything else
     * gets a plain-text 404.
     */
    override fun serve(session: IHTTPSession): Response {
      // Trailing slashes are dropped so "/tmdb/" matches "/tmdb". The root "/" trims to empty and
      // is restored to "/" here.
      val path = session.uri.trimEnd('/').ifEmpty { "/" }
      return when {
        session.method == Method.GET && path == "/" ->
          newFixedLengthResponse(FORM_HTML_ADDON)
        session.method == Method.GET && path == "/tmdb" ->
          newFixedLengthResponse(FORM_HTML_TMDB)
        session.method == Method.GET && path == "/onboard" ->
          newFixedLengthResponse(FORM_HTML_ONBOARD)
        session.method == Method.POST && path == "/" -> handlePost(session, FieldKind.Addon)
        session.method == Method.POST && path == "/tmdb" -> handlePost(session, FieldKind.Tmdb)
        session.method == Method.POST && path == "/onboard" -> handleCombinedPost(session)
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
      }
    }

    /**
     * Combined POST handler for the `/onboard` route. Reads both `key`
     * (TMDB) and `url` (addon manifest URLs) from the same form body and
     * emits a single `PairServer:submitOnboarding` event carrying
     * whichever of the two are non-empty.
     */
    private fun handleCombinedPost(session: IHTTPSession): Response {
      // parseBody needs this map for uploaded-file temp paths; it is otherwise unused. Form fields
      // end up in session.parameters instead.
      val files = HashMap<String, String>()
      try {
        session.parseBody(files)
      } catch (err: Throwable) {
        return newFixedLengthResponse(
          Response.Status.BAD_REQUEST,
          "text/plain",
          "could not parse body: ${err.message}",
        )
      }
      // Only the first value of a repeated parameter is used. Whitespace-only input trims to empty
      // and counts as absent.
      val key = session.parameters["key"]?.firstOrNull()?.trim().orEmpty()
      val url = session.parameters["url"]?.firstOrNull()?.trim().orEmpty()
      // A request succeeds when at least one of the two fields is non-empty.
      if (key.isEmpty() && url.isEmpty()) {
        return newFixedLengthResponse(
          Response.Status.BAD_REQUEST,
          "text/plain",
          "expected 'key' and/or 'url'",
        )
      }
      // Blank fields are left out of the map entirely rather than sent as empty strings, so JS can
      // test for key presence.
      emit("PairServer:submitOnboarding", Arguments.createMap().apply {
        if (key.isNotEmpty()) putString("key", key)
        if (url.isNotEmpty()) putString("url", url)
      })
      return newFixedLengthResponse(
        Response.Status.OK,
        "text/html; charset=utf-8",
        DONE_HTML,
      ).apply {
        // Keeps the browser from caching the confirmation page served for the POST.
        addHeader("Cache-Control", "no-store")
      }
    }

    /**
     * Single-field handler shared by the "/" and "/tmdb" routes; kind supplies both the parameter
     * to read and the event name.
     */
    private fun handlePost(session: IHTTPSession, kind: FieldKind): Response {
      val files = HashMap<String, String>()
      try {
        session.parseBody(files)
      } catch (err: Throwable) {
        return newFixedLengthResponse(
          Response.Status.BAD_REQUEST,
          "text/plain",
          "could not parse body: ${err.message}",
        )
      }
      // The multi-line url textarea arrives as one parameter value; its lines are not split here
      // and reach JS as one trimmed string.
      val value = session.parameters[kind.field]?.firstOrNull()?.trim().orEmpty()
      if (value.isEmpty()) {
        return newFixedLengthResponse(
          Response.Status.BAD_REQUEST,
          "text/plain",
          "missing '${kind.field}' field",
        )
      }
      // Emits only after the value passes the empty check, so a 400 response never produces an
      // event.
      emit(kind.event, Arguments.createMap().apply { putString(kind.field, value) })
      return newFixedLengthResponse(
        Response.Status.OK,
        "text/html; charset=utf-8",
        DONE_HTML,
      ).apply {
        addHeader("Cache-Control", "no-store")
      }
    }
  }

  /**
   * SHARED_CSS and DONE_HTML are const raw strings. The form pages are plain vals, because their
   * string templates and trimIndent calls are not compile-time constants.
   */
  companion object {
    /**
     * Shared dark-mode stylesheet used by all three form pages (`/`,
     * `/tmdb`, `/onboard`).
     */
    private const val SHARED_CSS = """:root {
  --bg: #0A0B10; --surface: #12141B; --text: #F4F4F6; --muted: #A1A6B5;
  --accent: #F5B454; --border: rgba(255,255,255,0.12);
}
* { box-sizing: border-box; }
body {
  margin: 0; padding: 24px; background: var(--bg); color: var(--text);
  font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", system-ui, sans-serif;
  min-height: 100vh;
}
h1 { font-size: 22px; font-weight: 700; margin: 0 0 4px; letter-spacing: -0.5px; }
p { color: var(--muted); margin: 0 0 16px; font-size: 14px; line-height: 1.4; }
textarea {
  width: 100%; min-height: 140px; padding: 12px; border-radius: 12px;
  background: var(--surface); color: var(--text); border: 1px solid var(--border);
  font-family: ui-monospace, SFMono-Regular, monospace; font-size: 14px;
  resize: vertical;
}
button {
  margin-top: 12px; width: 100%; padding: 14px; border-radius: 999px;
  background: var(--accent); color: #0A0B10; border: 0; font-weight: 700;
  font-size: 16px;
}
button:active { opacity: 0.85; }"""

    /**
     * Posts to "/" with field "url"; these must stay in line with FieldKind.Addon and the routing
     * in serve. The &#10; entities put line breaks into the placeholder text.
     */
    private val FORM_HTML_ADDON = """
        <!doctype html>
        <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>Pair with Marquee</title>
        <style>$SHARED_CSS
          .help { font-size: 12px; color: var(--muted); margin-top: 6px; }
        </style></head><body>
        <h1>Pair with Marquee</h1>
        <p>Paste one or more addon manifest URLs and tap Send. Your TV will validate and install each one.</p>
        <form method="POST" action="/">
          <textarea name="url" placeholder="https://addon1.example/manifest.json&#10;https://addon2.example/manifest.json&#10;https://addon3.example/manifest.json" autofocus autocapitalize="off" autocorrect="off" spellcheck="false"></textarea>
          <div class="help">Enter one add-on URL per line. Commas and semicolons inside an addon URL are kept as part of that URL. Your TV reports each install's status individually.</div>
          <button type="submit">Send to TV</button>
        </form>
        </body></html>
        """.trimIndent()

    /**
     * Combined onboarding page: TMDB API key + one or more stream-addon
     * manifest URLs in a single POST to the `/onboard` route. The `url`
     * field is a multi-line textarea; each line is one addon manifest URL.
     */
    private val FORM_HTML_ONBOARD = """
        <!doctype html>
        <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>Set up Marquee</title>
        <style>$SHARED_CSS
          .group { margin-bottom: 24px; }
          .label {
            display: block; margin-bottom: 6px; font-size: 13px;
            color: var(--muted); text-transform: uppercase;
            letter-spacing: 0.05em; font-weight: 600;
          }
          .help { font-size: 12px; color: var(--muted); margin-top: 6px; }
          .help a { color: var(--accent); }
        </style></head><body>
        <h1>Set up Marquee</h1>
        <p>Fill both fields and tap Send. Your TV will validate and save them.</p>
        <form method="POST" action="/onboard">
          <div class="group">
            <label class="label" for="key">TMDB API key</label>
            <textarea id="key" name="key" placeholder="paste TMDB v3 API key" autofocus autocapitalize="off" autocorrect="off" spellcheck="false"></textarea>
            <div class="help">Get one (free) at <a href="https://www.themoviedb.org/settings/api">themoviedb.org/settings/api</a>.</div>
          </div>
          <div class="group">
            <label class="label" for="url">Stream addon URLs</label>
            <textarea id="url" name="url" placeholder="https://addon1.example/manifest.json&#10;https://addon2.example/manifest.json&#10;https://addon3.example/manifest.json" autocapitalize="off" autocorrect="off" spellcheck="false"></textarea>
            <div class="help">
              One or more Stremio-compatible manifest URLs — Torrentio, Comet, MediaFusion, etc.
              Put each addon on its own line. Commas and semicolons inside an addon URL are kept as part
              of that URL. Don't have one? Configure Torrentio at
              <a href="https://torrentio.strem.fun/configure" target="_blank" rel="noopener">torrentio.strem.fun/configure</a>
              and paste the URL it gives you.
            </div>
          </div>
          <button type="submit">Send to TV</button>
        </form>
        </body></html>
        """.trimIndent()

    /**
     * Posts to "/tmdb" with field "key", matching FieldKind.Tmdb.
     */
    private val FORM_HTML_TMDB = """
        <!doctype html>
        <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>Send TMDB key</title>
        <style>$SHARED_CSS</style></head><body>
        <h1>Send TMDB API key</h1>
        <p>Paste your TMDB v3 API key (or read access token) and tap Send. Your TV will validate it.</p>
        <form method="POST" action="/tmdb">
          <textarea name="key" placeholder="paste TMDB API key" autofocus autocapitalize="off" autocorrect="off" spellcheck="false"></textarea>
          <button type="submit">Send to TV</button>
        </form>
        </body></html>
        """.trimIndent()

    /**
     * Self-contained page with inline colours rather than SHARED_CSS. Every successful POST
     * returns it.
     */
    private const val DONE_HTML = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Sent</title>
<style>
  body { margin: 0; padding: 24px; background: #0A0B10; color: #F4F4F6;
         font-family: -apple-system, sans-serif; text-align: center; min-height: 100vh; }
  h1 { font-size: 28px; margin: 80px 0 12px; }
  p { color: #A1A6B5; }
</style></head><body>
<h1>Sent ✓</h1>
<p>Check your TV. You can close this tab.</p>
</body></html>"""
  }
}
