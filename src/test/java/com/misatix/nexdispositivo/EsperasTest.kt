/*
 * Tests the jobs that do not answer within ejecutar: the wifi scan, autorizar, ubicacion,
 * permiso_pedir and conectar. A test first checks that nothing was answered yet, or which
 * permissions or screen were requested. It then supplies the answer through the Anfitrion helpers,
 * or by feeding scan results, connection info, provider states and fixes to the shadow services,
 * and checks the result. Granting through conceder beforehand makes a job skip its dialog.
 */
package com.misatix.nexdispositivo

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration
import java.time.Instant

/** The jobs that finish in the callback that the host calls with the user's or the system's answer. */
@RunWith(RobolectricTestRunner::class)
class EsperasTest {
  private val anfitrion = Anfitrion()
  private val activity = anfitrion.activity
  private val wifi = shadowOf(activity.getSystemService(WifiManager::class.java))
  private val ubicacion = shadowOf(activity.getSystemService(LocationManager::class.java))

  /**
   * The BSSID ends in the last two characters of nivel's text. For example, -40 gives
   * 00:11:22:33:44:40, which the conectar tests pass as bssid.
   */
  private fun red(ssid: String, capacidades: String, nivel: Int) = ScanResult().apply {
    @Suppress("DEPRECATION")
    SSID = ssid
    BSSID = "00:11:22:33:44:${nivel.toString().takeLast(2)}"
    capabilities = capacidades
    level = nivel
  }

  /**
   * Null when no permission has been requested.
   */
  private fun pedidos() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

  /**
   * Grants fine location and nearby Wi-Fi devices without a dialog, so jobs find them already
   * granted.
   */
  private fun conceder() = shadowOf(activity.application)
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)

  @Test
  fun wifiPidePermisoYListaLasRedes() {
    // The four networks are enterprise, hidden (empty SSID), mixed WPA2/WPA3 and open. The hidden
    // one is the strongest at -30, yet it is missing from the expected list.
    wifi.setScanResults(listOf(
      red("Oficina", "[WPA2-EAP-CCMP][ESS]", -70),
      red("", "[WPA2-PSK-CCMP][ESS]", -30),
      red("Casa", "[RSN-SAE+PSK-CCMP][ESS]", -40),
      red("Cafe", "[ESS]", -60)
    ))
    // Only the network whose SSID matches the connection info is marked actual.
    wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Casa") })
    anfitrion.ejecutar("""{"accion":"wifi"}""")
    // Coarse location is requested too, though conceder grants only fine location and nearby
    // devices.
    assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES), pedidos())
    assertNull(anfitrion.resultado)

    val res = anfitrion.responderPermisos(true).resultado!!
    assertTrue(res.getBoolean("permiso"))
    assertEquals("Casa", res.getString("ssid"))
    val redes = res.getJSONArray("redes")
    fun columna(clave: String) = (0 until redes.length()).map { redes.getJSONObject(it).get(clave) }
    // Strongest first once the hidden network is dropped: Casa -40, Cafe -60, Oficina -70.
    assertEquals(listOf("Casa", "Cafe", "Oficina"), columna("ssid"))
    // Labels follow the capabilities text: RSN-SAE+PSK gives WPA2/WPA3, bare ESS gives Abierta,
    // and WPA2-EAP gives Empresarial.
    assertEquals(listOf("WPA2/WPA3", "Abierta", "Empresarial"), columna("seguridad"))
    assertEquals(listOf(true, false, true), columna("protegida"))
    assertEquals(listOf(false, false, true), columna("empresarial"))
    assertEquals(listOf(true, false, false), columna("actual"))
  }

  @Test
  fun autorizarRechazadoDaElEstadoSinPermiso() {
    // A refusal still resolves, with permiso false and an empty list, instead of rejecting.
    val res = anfitrion.ejecutar("""{"accion":"autorizar"}""").responderPermisos(false).resultado!!
    assertFalse(res.getBoolean("permiso"))
    assertEquals(0, res.getJSONArray("redes").length())
  }

  /**
   * Feeds a GPS fix at 19.4326, -99.1332 with 12 m accuracy, then idles so the waiting listener
   * runs.
   */
  private fun fijar(hora: Long) {
    ubicacion.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 19.4326
      longitude = -99.1332
      accuracy = 12f
      time = hora
    })
    anfitrion.esperar(Duration.ZERO)
  }

  @Test
  fun ubicacionDaLaPosicion() {
    ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    anfitrion.ejecutar("""{"accion":"ubicacion"}""").responderPermisos(true)
    assertNull(anfitrion.resultado)
    // The current time cut to whole seconds, plus 123 ms. The expected fecha therefore ends in
    // .123Z, which shows the milliseconds are kept.
    val hora = System.currentTimeMillis() / 1000 * 1000 + 123
    fijar(hora)
    val res = anfitrion.resultado!!
    // A delta of 0.0 means the values must pass through exactly.
    assertEquals(19.4326, res.getDouble("latitud"), 0.0)
    assertEquals(-99.1332, res.getDouble("longitud"), 0.0)
    assertEquals(12.0, res.getDouble("precision"), 0.0)
    assertEquals(Instant.ofEpochMilli(hora).toString(), res.getString("fecha"))
  }

  @Test
  fun ubicacionRechazaSinPermisoOSinProveedor() {
    ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    assertEquals("No se autorizaron los permisos del dispositivo. Puedes concederlos en los ajustes de Android.",
      anfitrion.ejecutar("""{"accion":"ubicacion"}""").responderPermisos(false).error)
    // Granted beforehand, so the later calls get past the permission check without a dialog.
    conceder()
    // With both GPS and network off, the call is rejected at once, before it waits for a fix.
    ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    ubicacion.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    assertEquals("Activa la ubicación del dispositivo Android.", anfitrion.ejecutar("""{"accion":"ubicacion"}""").error)
    // A fix older than five minutes does not count.
    ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    anfitrion.ejecutar("""{"accion":"ubicacion"}""")
    // 301 000 ms is one second past five minutes. The job is still waiting when this fix arrives
    // and answers with the error, not the position.
    fijar(System.currentTimeMillis() - 301_000)
    assertEquals("Android todavía no pudo determinar una ubicación reciente.", anfitrion.error)
  }

  @Test
  fun permisoPedirPideUnGrupo() {
    // The key microfono asks for RECORD_AUDIO alone.
    anfitrion.ejecutar("""{"accion":"permiso_pedir","permiso":"microfono"}""")
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), pedidos())
    assertEquals("concedido", anfitrion.responderPermisos(true).resultado!!.getString("microfono"))
  }

  @Test
  fun permisoPedirSinVentanaOConClaveDesconocida() {
    // Already granted, so the job answers at once and pedidos stays null because no dialog was
    // shown.
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    assertEquals("concedido", anfitrion.ejecutar("""{"accion":"permiso_pedir","permiso":"camara"}""").resultado!!.getString("camara"))
    assertNull(pedidos())
    assertEquals("Permiso desconocido.", anfitrion.ejecutar("""{"accion":"permiso_pedir","permiso":"gps"}""").error)
  }

  @Test
  fun conectarAbreLaPantallaDelSistema() {
    conceder()
    // The one scanned network has the SSID and BSSID that the first request names.
    wifi.setScanResults(listOf(red("Casa", "[WPA2-PSK-CCMP][ESS]", -40)))
    anfitrion.ejecutar("""{"accion":"conectar","ssid":"Casa","bssid":"00:11:22:33:44:40","clave":"secreta1"}""")
    // peek leaves the request queued, so responderPantalla can take it later.
    val pedido = shadowOf(activity).peekNextStartedActivityForResult()!!.intent
    assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, pedido.action)
    @Suppress("DEPRECATION")
    val sugerencia = pedido.getParcelableArrayListExtra<WifiNetworkSuggestion>(Settings.EXTRA_WIFI_NETWORK_LIST)!!.single()
    assertEquals("Casa", sugerencia.ssid)
    assertEquals("secreta1", sugerencia.passphrase)

    // RESULT_OK resolves with conectado false: the screen only adds the network, it does not
    // confirm a connection.
    val res = anfitrion.responderPantalla(Activity.RESULT_OK).resultado!!
    assertFalse(res.getBoolean("conectado"))
    assertEquals("Red autorizada en Android. Actualiza para comprobar la conexión.", res.getString("mensaje"))
    // Without bssid, and answered with RESULT_CANCELED, the call is rejected.
    anfitrion.ejecutar("""{"accion":"conectar","ssid":"Casa","clave":"secreta1"}""")
    assertEquals("No se confirmó la conexión de red en Android.", anfitrion.responderPantalla(Activity.RESULT_CANCELED).error)
  }

  @Test
  fun conectarRechaza() {
    // Nothing has been granted yet, so the call is rejected before any scan lookup.
    assertEquals("Autoriza la detección de redes antes de conectar.", anfitrion.ejecutar("""{"accion":"conectar","ssid":"Casa"}""").error)
    conceder()
    wifi.setScanResults(listOf(red("Oficina", "[WPA2-EAP-CCMP][ESS]", -40)))
    // The SSID is in range but the BSSID is not, so the call counts as out of range.
    assertEquals("La red ya no está al alcance. Actualiza la lista.",
      anfitrion.ejecutar("""{"accion":"conectar","ssid":"Oficina","bssid":"aa:aa:aa:aa:aa:aa"}""").error)
    // With no bssid, an enterprise network is sent to the system settings, and the Wi-Fi panel is
    // opened.
    assertEquals("Completa la configuración de esta red en los ajustes de Android.",
      anfitrion.ejecutar("""{"accion":"conectar","ssid":"Oficina"}""").error)
    assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
  }
}
