/*
 * Tests the jobs that answer within the same ejecutar call. Each test sets device state through
 * Robolectric shadows: memory, a sticky battery broadcast, Wi-Fi info, displays, secure settings,
 * build fields, or resolvable intents. It then reads the returned JSObject, or what the job
 * changed on the activity, its window or the activities it started. No test depends on another's
 * state, since each builds its own Anfitrion.
 */
package com.misatix.nexdispositivo

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.InsetsController
import android.view.WindowInsets
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWifiInfo

/** The jobs that answer at once, each through `ejecutar`. */
@RunWith(RobolectricTestRunner::class)
class TrabajosTest {
  private val anfitrion = Anfitrion()
  private val activity = anfitrion.activity

  /**
   * Grants in the shadow application, so the job's permission checks find them granted without a
   * dialog.
   */
  private fun conceder(vararg permisos: String) = shadowOf(activity.application).grantPermissions(*permisos)

  /**
   * Takes the most recent started intent off the queue.
   */
  private fun iniciada(): Intent = shadowOf(activity).nextStartedActivity

  /**
   * True only when the status and navigation bars are both requested visible. The cast to
   * InsetsController gives access to requestedVisibleTypes.
   */
  private fun barrasVisibles(): Boolean {
    val barras = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    return (activity.window.insetsController as InsetsController).requestedVisibleTypes and barras == barras
  }

  @Test
  fun capacidades() {
    val res = anfitrion.ejecutar("""{"accion":"capacidades"}""").resultado!!
    // Expects the SDK level the runner uses to be 35.
    assertEquals(35, res.getInt("sdk"))
    // instalacionDesatendida follows whether the app can request package installs: false from
    // Anfitrion's init, true once the shadow allows it.
    assertFalse(res.getBoolean("instalacionDesatendida"))
    // segundaPantalla is true here even though no external display has been added.
    assertTrue(res.getBoolean("segundaPantalla"))
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(anfitrion.ejecutar("""{"accion":"capacidades"}""").resultado!!.getBoolean("instalacionDesatendida"))
  }

  @Test
  fun identidad() {
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    ShadowBuild.setManufacturer("Acme")
    ShadowBuild.setModel("TV 4")
    ShadowBuild.setVersionRelease("15")
    val res = anfitrion.ejecutar("""{"accion":"identidad"}""").resultado!!
    assertEquals("a1b2c3", res.getString("id"))
    // nombre joins manufacturer and model with one space.
    assertEquals("Acme TV 4", res.getString("nombre"))
    assertEquals("15", res.getString("version"))
  }

  @Test
  fun sistema() {
    // 3 221 225 472 bytes is 3 GiB, or 3072 MB. Used memory is total minus available: 3 GiB - 1
    // GiB = 2048 MB.
    shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 3_221_225_472
      availMem = 1_073_741_824
    })
    // Sticky, so the job can read it without a receiver. Level 45 of scale 50 gives 90%, and
    // status FULL counts as cargando.
    activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
      .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
    val wifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(wifiInfo).apply { setNetworkId(1); setSSID("Casa"); setBSSID("AA:BB:CC:DD:EE:FF"); setRssi(-50) }
    shadowOf(activity.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)

    // Without location permission the wifi_ssid key is missing, but the signal of -50 dBm is still
    // reported.
    val sinPermiso = anfitrion.ejecutar("""{"accion":"sistema"}""").resultado!!
    assertFalse(sinPermiso.has("wifi_ssid"))
    assertEquals(-50, sinPermiso.getInt("wifi_senal_dbm"))

    conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    val res = anfitrion.ejecutar("""{"accion":"sistema"}""").resultado!!
    assertEquals(3072, res.getInt("ram_total_mb"))
    assertEquals(2048, res.getInt("ram_usada_mb"))
    assertEquals(90, res.getInt("bateria_pct"))
    assertTrue(res.getBoolean("cargando"))
    assertEquals("Casa", res.getString("wifi_ssid"))
    // The BSSID is set in upper case and reported in lower case.
    assertEquals("aa:bb:cc:dd:ee:ff", res.getString("wifi_bssid"))
    assertEquals("concedido", res.getJSONObject("permisos").getString("ubicacion"))
    // Only the key's presence is checked.
    assertTrue(res.has("nota_mac"))
  }

  @Test
  fun permisosEstado() {
    conceder(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
    val res = anfitrion.ejecutar("""{"accion":"permisos_estado"}""").resultado!!
    assertEquals("concedido", res.getString("camara"))
    // Coarse location alone counts as denied.
    assertEquals("denegado", res.getString("ubicacion"))
    // Notifications and Bluetooth were never granted, so both report denegado.
    assertEquals("denegado", res.getString("notificaciones"))
    assertEquals("denegado", res.getString("bluetooth"))
  }

  @Test
  fun pantallasEstado() {
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
    val externas = anfitrion.ejecutar("""{"accion":"pantallas_estado"}""").resultado!!.getJSONArray("externas")
    assertEquals(1, externas.length())
    assertEquals(1920, externas.getJSONObject(0).getInt("ancho"))
    assertEquals(1080, externas.getJSONObject(0).getInt("alto"))
    // The external display's id is checked to be above zero.
    assertTrue(externas.getJSONObject(0).getInt("id") > 0)
  }

  @Test
  fun pantallaCompletaAlterna() {
    // Each call toggles the mode. The first hides both bars and reports true, the second shows
    // them and reports false.
    assertTrue(anfitrion.ejecutar("""{"accion":"pantalla_completa"}""").resultado!!.getBoolean("pantallaCompleta"))
    assertFalse(barrasVisibles())
    assertFalse(anfitrion.ejecutar("""{"accion":"pantalla_completa"}""").resultado!!.getBoolean("pantallaCompleta"))
    assertTrue(barrasVisibles())
  }

  @Test
  fun kiosco() {
    // kiosco_on keeps the screen on, starts lock task and hides the bars. kiosco_off undoes all
    // three.
    anfitrion.ejecutar("""{"accion":"kiosco_on"}""")
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertTrue(shadowOf(activity).isLockTask)
    assertFalse(barrasVisibles())
    anfitrion.ejecutar("""{"accion":"kiosco_off"}""")
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    assertFalse(shadowOf(activity).isLockTask)
    assertTrue(barrasVisibles())
  }

  @Test
  fun ajustesAbrenElPanelWifi() {
    // Both actions open the Wi-Fi panel. With nothing granted, they return permiso false and an
    // empty list.
    for (accion in listOf("ajustes", "activar")) {
      val res = anfitrion.ejecutar("""{"accion":"$accion"}""").resultado!!
      assertEquals(Settings.Panel.ACTION_WIFI, iniciada().action)
      assertFalse(res.getBoolean("permiso"))
      assertEquals(0, res.getJSONArray("redes").length())
    }
  }

  @Test
  fun ajustesDeLaApp() {
    anfitrion.ejecutar("""{"accion":"permisos_app"}""")
    val detalles = iniciada()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detalles.action)
    // The settings screen is opened for this app's own package.
    assertEquals("package:com.misatix.nexdispositivo", detalles.dataString)
    anfitrion.ejecutar("""{"accion":"ubicacion_ajustes"}""")
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, iniciada().action)
  }

  @Test
  fun pantallaInalambricaAbreLaPrimeraQueExiste() {
    // With checkActivities on, starting an intent that nothing resolves fails, so the job rejects
    // when no cast screen exists.
    shadowOf(activity.application).checkActivities(true)
    assertEquals("Este dispositivo no ofrece transmisión de pantalla. Búscala en los ajustes rápidos (Transmitir, Smart View o Proyección inalámbrica).",
      anfitrion.ejecutar("""{"accion":"pantalla_inalambrica"}""").error)
    val pantalla = Intent("android.settings.WIFI_DISPLAY_SETTINGS")
    // Makes the WIFI_DISPLAY_SETTINGS intent resolvable, so the job starts it and answers with no
    // external displays.
    shadowOf(activity.packageManager).addResolveInfoForIntent(pantalla, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Pantalla" }
    })
    val res = anfitrion.ejecutar("""{"accion":"pantalla_inalambrica"}""").resultado!!
    assertEquals(pantalla.action, iniciada().action)
    assertEquals(0, res.getJSONArray("externas").length())
  }

  @Test
  fun accionDesconocidaOArgumentosMalosRechazan() {
    // An unknown accion is rejected and leaves resultado null.
    anfitrion.ejecutar("""{"accion":"volar"}""")
    assertNull(anfitrion.resultado)
    assertEquals("Operación del dispositivo desconocida.", anfitrion.error)
    // Input that is not JSON is rejected with a message that starts with this prefix and adds
    // detail in parentheses.
    assertTrue(anfitrion.ejecutar("no es json").error!!.startsWith("Android no completó la operación ("))
  }
}
