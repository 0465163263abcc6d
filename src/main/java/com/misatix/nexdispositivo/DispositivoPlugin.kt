/*
 * Exposes one Tauri command whose action string selects Android device work: Wi-Fi scanning and
 * joining, one-shot location fixes, permission status and requests, a web page on a second
 * display, full-screen and kiosk window modes, a system report, and checked self-update installs.
 * `ejecutar` parses a `Solicitud` and routes each action to a private helper, and most Wi-Fi paths
 * answer with the map built by `estado()`. When a permission is missing, `pedir` starts the
 * request on the UI thread and the invoke is answered later by `permisos` or `permisosGenerico`.
 * On API 30 and above, Wi-Fi joins return through `conexionSistema` instead. The handlers share
 * the full-screen flag, the current `Presentation` and a main-looper handler used for timeouts.
 */
package com.misatix.nexdispositivo

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.Presentation
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each alias groups the manifest permissions requested together; `ejecutar` and `pedirPermiso`
 * request by these alias names, never by raw permission strings.
 */
@TauriPlugin(
  permissions = [
    Permission(alias = "ubicacion", strings = ["android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"]),
    Permission(alias = "cercanas", strings = ["android.permission.NEARBY_WIFI_DEVICES"]),
    Permission(alias = "archivos_legacy", strings = ["android.permission.READ_EXTERNAL_STORAGE"]),
    Permission(alias = "archivos_medios", strings = ["android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"]),
    Permission(alias = "bluetooth_nuevo", strings = ["android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"]),
    Permission(alias = "camara", strings = ["android.permission.CAMERA"]),
    Permission(alias = "microfono", strings = ["android.permission.RECORD_AUDIO"]),
    Permission(alias = "notificaciones", strings = ["android.permission.POST_NOTIFICATIONS"])
  ]
)
class DispositivoPlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Holds the last state chosen by `alternarPantallaCompleta`; `kiosco` hides and shows the same
   * system bars without changing it.
   */
  private var pantallaCompleta = false

  @Command
  fun ejecutar(invoke: Invoke) {
    // Parsing errors and exceptions thrown by the handlers run in this thread become a rejection.
    // Blocks handed to `runOnUiThread` run after this method returns, so their exceptions are
    // outside this try.
    try {
      val solicitud = invoke.parseArgs(Solicitud::class.java)
      when (solicitud.accion) {
        "capacidades" -> invoke.resolve(capacidades())
        "autorizar" -> {
          // Without scan permission, fine location is requested, plus nearby Wi-Fi devices on API
          // 33+, the first level where `permitido` also checks that permission. The `permisos`
          // callback then scans or reports state; with permission already granted, the scan starts
          // at once.
          if (!permitido()) pedir(invoke) { requestPermissionForAliases(if (Build.VERSION.SDK_INT >= 33) arrayOf("ubicacion", "cercanas") else arrayOf("ubicacion"), invoke, "permisos") } else buscar(invoke)
        }
        "wifi" -> {
          if (!permitido()) pedir(invoke) { requestPermissionForAliases(if (Build.VERSION.SDK_INT >= 33) arrayOf("ubicacion", "cercanas") else arrayOf("ubicacion"), invoke, "permisos") } else buscar(invoke)
        }
        "ubicacion" -> {
          // A location fix needs only fine location, not the nearby-devices permission that
          // scanning needs.
          if (!ubicacionPermitida()) {
            pedir(invoke) { requestPermissionForAlias("ubicacion", invoke, "permisos") }
          } else {
            ubicar(invoke)
          }
        }
        "conectar" -> if (!permitido()) invoke.reject("Autoriza la detección de redes antes de conectar.") else conectar(invoke, solicitud)
        "ajustes" -> { ajustes(); invoke.resolve(estado()) }
        "activar" -> { ajustes(); invoke.resolve(estado()) }
        "segunda_pantalla_estado" -> invoke.resolve(estadoSegundaPantalla())
        "segunda_pantalla_abrir" -> activity.runOnUiThread { abrirSegundaPantalla(invoke, solicitud.url.orEmpty()) }
        "segunda_pantalla_cerrar" -> activity.runOnUiThread {
          // The presentation is dismissed first, so the state returned reports `abierta` as false.
          cerrarSegundaPantalla()
          invoke.resolve(estadoSegundaPantalla())
        }
        "pantalla_completa" -> {
          activity.runOnUiThread { alternarPantallaCompleta(invoke) }
        }
        "pantalla_inalambrica" -> activity.runOnUiThread { abrirTransmision(invoke) }
        "permisos_estado" -> invoke.resolve(estadoPermisos())
        "permiso_pedir" -> pedirPermiso(invoke, solicitud.permiso.orEmpty())
        "permisos_app" -> {
          // The settings screen opens and the invoke resolves at once; nothing waits for the user
          // to come back.
          activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
          invoke.resolve(estado())
        }
        "ubicacion_ajustes" -> {
          activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
          invoke.resolve(estado())
        }
        "identidad" -> {
          val res = JSObject()
          // A null `ANDROID_ID` becomes an empty string, so `id` is always a string.
          res.put("id", Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
          res.put("nombre", "${Build.MANUFACTURER} ${Build.MODEL}")
          res.put("version", Build.VERSION.RELEASE)
          invoke.resolve(res)
        }
        "sistema" -> invoke.resolve(sistema())
        "pantallas_estado" -> invoke.resolve(pantallasEstado())
        "kiosco_on" -> activity.runOnUiThread { kiosco(true); invoke.resolve(JSObject()) }
        "kiosco_off" -> activity.runOnUiThread { kiosco(false); invoke.resolve(JSObject()) }
        "instalar_actualizacion" -> activity.runOnUiThread {
          // `silenciosa` is nullable, so comparing it with `true` turns a missing value into
          // false.
          instalarActualizacion(invoke, solicitud.archivo.orEmpty(), solicitud.version.orEmpty(), solicitud.silenciosa == true)
        }
        else -> invoke.reject("Operación del dispositivo desconocida.")
      }
    } catch (error: Exception) {
      Log.e("NexDispositivo", "ejecutar falló", error)
      invoke.reject("Android no completó la operación (${error.message ?: error.javaClass.simpleName}). Revisa los permisos y los ajustes de red.")
    }
  }

  @PermissionCallback
  fun permisosGenerico(invoke: Invoke) {
    // Serves `pedirPermiso`: it resolves with the full status map whether the user granted or
    // denied.
    invoke.resolve(estadoPermisos())
  }

  @PermissionCallback
  fun permisos(invoke: Invoke) {
    // The original arguments are parsed again to learn which action asked. A denied location
    // request rejects, while a denied scan resolves with `estado()` showing `permiso` false and no
    // networks.
    val pideUbicacion = invoke.parseArgs(Solicitud::class.java).accion == "ubicacion"
    val concedido = if (pideUbicacion) ubicacionPermitida() else permitido()
    if (!concedido) {
      if (pideUbicacion) {
        invoke.reject("No se autorizaron los permisos del dispositivo. Puedes concederlos en los ajustes de Android.")
      } else {
        invoke.resolve(estado())
      }
      return
    }
    if (pideUbicacion) {
      ubicar(invoke)
      return
    }
    buscar(invoke)
  }

  @ActivityCallback
  fun conexionSistema(invoke: Invoke, resultado: ActivityResult) {
    // `RESULT_OK` comes back when the user approves the network in the system add-network screen;
    // the join itself happens afterwards, so `conectado` only reflects the SSID at this moment.
    if (resultado.resultCode != Activity.RESULT_OK) {
      invoke.reject("No se confirmó la conexión de red en Android.")
      return
    }
    val solicitud = invoke.parseArgs(Solicitud::class.java)
    val estado = estado()
    estado.put("conectado", estado.getString("ssid") == (solicitud.ssid ?: ""))
    estado.put("mensaje", "Red autorizada en Android. Actualiza para comprobar la conexión.")
    invoke.resolve(estado)
  }

  /**
   * Starts a Wi-Fi scan and resolves exactly once, with `estado()`. The scan-results broadcast, an
   * 8-second timeout or a failed `startScan` each end the wait. Results come from the system
   * cache, so a timeout still returns the last known list. Without permission or with Wi-Fi off,
   * it resolves immediately without scanning.
   */
  private fun buscar(invoke: Invoke) {
    if (!permitido() || !wifi.isWifiEnabled) return invoke.resolve(estado())
    // Three paths call `acabar`. If the broadcast arrives at 2 s and the timeout fires at 8 s, the
    // timeout finds the flag already true and does nothing.
    val completado = AtomicBoolean(false)
    // Declared before `acabar` so the lambda can unregister a receiver that is only created
    // afterwards.
    var receptor: BroadcastReceiver? = null
    val acabar = {
      if (completado.compareAndSet(false, true)) {
        receptor?.let { runCatching { activity.unregisterReceiver(it) } }
        runCatching { estado() }.fold({ invoke.resolve(it) }) {
          invoke.reject("No se pudieron leer las redes. Activa la localización en Android.")
        }
      }
    }
    val receptorEscaneo = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) = acabar()
    }
    receptor = receptorEscaneo
    val filtro = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    // On API 33+ the overload with an export flag is used; `RECEIVER_EXPORTED` lets the system's
    // scan broadcast reach the receiver.
    if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receptorEscaneo, filtro, Context.RECEIVER_EXPORTED) else activity.registerReceiver(receptorEscaneo, filtro)
    // The timeout runs on the main-looper handler shared with `ubicar`.
    handler.postDelayed({ acabar() }, 8000)
    try {
      @Suppress("DEPRECATION")
      if (!wifi.startScan()) acabar()
    } catch (_: Exception) {
      acabar()
    }
  }

  /**
   * Joins a network found in the last scan. Enterprise, WEP and OWE networks are sent to the
   * settings panel. API 30+ uses the system add-network screen, API 29 adds a network suggestion,
   * and older versions use `WifiConfiguration` directly.
   */
  private fun conectar(invoke: Invoke, solicitud: Solicitud) {
    val ssid = solicitud.ssid.orEmpty()
    val bssid = solicitud.bssid.orEmpty()
    val clave = solicitud.clave.orEmpty()
    // Only cached scan results are searched, so the network must have appeared in the latest scan;
    // an empty `bssid` matches any access point with that SSID.
    val red = wifi.scanResults.firstOrNull {
      it.SSID == ssid && (bssid.isEmpty() || it.BSSID == bssid)
    } ?: return invoke.reject("La red ya no está al alcance. Actualiza la lista.")
    val capacidades = red.capabilities
    // For example, capabilities `[WPA2-EAP-CCMP][ESS]` contain `EAP`, so the Wi-Fi panel opens and
    // the call rejects.
    if (capacidades.contains("EAP") || capacidades.contains("WEP") || capacidades.contains("OWE")) {
      ajustes()
      return invoke.reject("Completa la configuración de esta red en los ajustes de Android.")
    }
    if (Build.VERSION.SDK_INT >= 29) {
      // With an empty `clave`, no passphrase is set, so the suggestion describes an open network.
      val sugerencia = WifiNetworkSuggestion.Builder().setSsid(ssid).apply {
        if (clave.isNotEmpty()) {
          when {
            // `[RSN-SAE-CCMP]` gets a WPA3 passphrase; `[RSN-PSK+SAE-CCMP]` also contains `PSK`,
            // so it falls to WPA2.
            capacidades.contains("SAE") && !capacidades.contains("PSK") -> setWpa3Passphrase(clave)
            else -> setWpa2Passphrase(clave)
          }
        }
      }.build()
      if (Build.VERSION.SDK_INT >= 30) {
        val intento = Intent(Settings.ACTION_WIFI_ADD_NETWORKS).putParcelableArrayListExtra(
          Settings.EXTRA_WIFI_NETWORK_LIST,
          arrayListOf(sugerencia)
        )
        // The name must match the `@ActivityCallback` method `conexionSistema`, which answers the
        // invoke when the system screen closes.
        startActivityForResult(invoke, intento, "conexionSistema")
        return
      }
      // Only API 29 reaches this point, since API 30+ returned above.
      if (wifi.addNetworkSuggestions(listOf(sugerencia)) != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
        return invoke.reject("Android rechazó la solicitud de red. Revisa la configuración del sistema.")
      }
      // A suggestion is only a hint to the system, so the Wi-Fi panel opens for the user to pick
      // the network.
      ajustes()
      val estado = estado()
      estado.put("conectado", estado.getString("ssid") == ssid)
      estado.put("mensaje", "Confirma la conexión en Android y pulsa Actualizar redes al volver.")
      invoke.resolve(estado)
      return
    }
    @Suppress("DEPRECATION")
    run {
      val configuracion = WifiConfiguration()
      // `WifiConfiguration` expects the SSID and key inside double quotes; `JSONObject.quote` adds
      // them and JSON-escapes the text, so `Casa` becomes `"Casa"`.
      configuracion.SSID = JSONObject.quote(ssid)
      // An empty key configures an open network with key management `NONE`; otherwise the quoted
      // key is the WPA pre-shared key.
      if (clave.isEmpty()) configuracion.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else configuracion.preSharedKey = JSONObject.quote(clave)
      val id = wifi.addNetwork(configuracion)
      // `addNetwork` returns -1 on failure. The checks short-circuit, so `enableNetwork` and
      // `reconnect` run only after the previous step succeeded.
      if (id < 0 || !wifi.enableNetwork(id, true) || !wifi.reconnect()) {
        return invoke.reject("Android no autorizó la conexión Wi-Fi.")
      }
    }
    val estado = estado()
    estado.put("conectado", estado.getString("ssid") == ssid)
    estado.put("mensaje", "Android está conectando. Actualiza las redes para comprobar el estado.")
    invoke.resolve(estado)
  }

  /**
   * Runs a permission request on the UI thread. It rejects only if starting the request throws;
   * otherwise the named permission callback answers the invoke later.
   */
  private fun pedir(invoke: Invoke, accion: () -> Unit) {
    activity.runOnUiThread {
      try {
        accion()
      } catch (error: Exception) {
        Log.e("NexDispositivo", "No se pudo pedir el permiso", error)
        invoke.reject("No se pudo pedir el permiso (${error.message ?: error.javaClass.simpleName}). Concédelo en Ajustes de Android → Aplicaciones → NexRockola → Permisos.")
      }
    }
  }

  /**
   * Reports each permission group as `concedido` or `denegado`. Bluetooth shows `no_aplica` below
   * API 31 and notifications below API 33. `archivos` checks the audio and video media permissions
   * on API 33+ and legacy storage below.
   */
  private fun estadoPermisos(): JSObject {
    val sdk = Build.VERSION.SDK_INT
    return JSObject().apply {
      fun texto(concedido: Boolean) = if (concedido) "concedido" else "denegado"
      put("ubicacion", texto(ubicacionPermitida()))
      // `redes_cercanas` uses the same test as scanning: fine location, plus nearby Wi-Fi devices
      // on API 33+.
      put("redes_cercanas", texto(permitido()))
      put("bluetooth", if (sdk < 31) "no_aplica" else texto(concedido(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))
      put("archivos", texto(if (sdk >= 33) concedido(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO) else concedido(Manifest.permission.READ_EXTERNAL_STORAGE)))
      put("camara", texto(concedido(Manifest.permission.CAMERA)))
      put("microfono", texto(concedido(Manifest.permission.RECORD_AUDIO)))
      put("notificaciones", if (sdk < 33) "no_aplica" else texto(concedido(Manifest.permission.POST_NOTIFICATIONS)))
    }
  }

  /**
   * Maps a status key to the aliases to request. An empty array means the permission does not
   * exist at this API level. For example, `bluetooth` on API 30 shows `no_aplica` and resolves
   * without a dialog.
   */
  private fun pedirPermiso(invoke: Invoke, clave: String) {
    val sdk = Build.VERSION.SDK_INT
    val aliases = when (clave) {
      "ubicacion" -> arrayOf("ubicacion")
      "redes_cercanas" -> if (sdk >= 33) arrayOf("ubicacion", "cercanas") else arrayOf("ubicacion")
      "bluetooth" -> if (sdk >= 31) arrayOf("bluetooth_nuevo") else emptyArray()
      "archivos" -> if (sdk >= 33) arrayOf("archivos_medios") else arrayOf("archivos_legacy")
      "camara" -> arrayOf("camara")
      "microfono" -> arrayOf("microfono")
      "notificaciones" -> if (sdk >= 33) arrayOf("notificaciones") else emptyArray()
      else -> return invoke.reject("Permiso desconocido.")
    }
    // Si no hay nada que pedir o ya está concedido, se responde sin abrir la ventana del sistema.
    val actual = estadoPermisos().optString(clave)
    // `optString` yields an empty string for a missing key. A `no_aplica` status always comes with
    // an empty alias array, so it resolves here as well.
    if (aliases.isEmpty() || actual == "concedido") return invoke.resolve(estadoPermisos())
    pedir(invoke) { requestPermissionForAliases(aliases, invoke, "permisosGenerico") }
  }
  /**
   * Tries the casting settings screens in order and stops at the first one that starts without
   * throwing. The plain Wi-Fi settings are the last fallback, so rejection happens only if every
   * launch failed. It resolves with the displays present right then, usually before any cast has
   * begun.
   */
  private fun abrirTransmision(invoke: Invoke) {
    val intentos = listOf(
      Intent("android.settings.CAST_SETTINGS"),
      Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
      Intent("com.android.settings.wfd.WifiDisplaySettings"),
      Intent(Settings.ACTION_WIFI_SETTINGS)
    )
    val ok = intentos.any { intento ->
      runCatching {
        activity.startActivity(intento)
        true
      }.getOrElse {
        Log.w("NexDispositivo", "Sin pantalla de transmisión: ${intento.action}")
        false
      }
    }
    if (!ok) {
      invoke.reject("Este dispositivo no ofrece transmisión de pantalla. Búscala en los ajustes rápidos (Transmitir, Smart View o Proyección inalámbrica).")
      return
    }
    invoke.resolve(pantallasEstado())
  }

  /**
   * `instalacionDesatendida` uses the same API 31 and install-permission conditions that
   * `instalarActualizacion` checks before taking the session path; `segundaPantalla` is reported
   * as true on every device.
   */
  private fun capacidades(): JSObject {
    val respuesta = JSObject()
    respuesta.put("sdk", Build.VERSION.SDK_INT)
    respuesta.put("instalacionDesatendida", Build.VERSION.SDK_INT >= 31 && activity.packageManager.canRequestPackageInstalls())
    respuesta.put("segundaPantalla", true)
    return respuesta
  }

  private fun alternarPantallaCompleta(invoke: Invoke) {
    // The flag flips before the bars change, so the resolved value is the new mode.
    pantallaCompleta = !pantallaCompleta
    val ventana = activity.window
    val controlador = WindowInsetsControllerCompat(ventana, ventana.decorView)
    // With the bars hidden, a swipe shows them only briefly.
    controlador.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    if (pantallaCompleta) {
      controlador.hide(WindowInsetsCompat.Type.systemBars())
    } else {
      controlador.show(WindowInsetsCompat.Type.systemBars())
    }
    invoke.resolve(JSObject().apply { put("pantallaCompleta", pantallaCompleta) })
  }

  /**
   * Installs an APK only after each check passes in order: location, parseable archive, same
   * package, announced version name, higher version code, identical signers, then install
   * permission. It then commits a PackageInstaller session when asked and able, or opens the
   * system installer through a content URI.
   */
  private fun instalarActualizacion(invoke: Invoke, recibido: String, version: String, silenciosa: Boolean = false) {
    try {
      // `canonicalFile` resolves `..` and symbolic links, so a path such as
      // `actualizaciones/../x.apk` is compared by its real parent.
      val archivo = File(recibido).canonicalFile
      val directorio = File(activity.cacheDir, "actualizaciones").canonicalFile
      val extension = archivo.name.substringAfterLast('.', "")

      // The parent must be the update directory itself, so files in subfolders fail; the extension
      // test is case-sensitive, so `.APK` is rejected.
      if (archivo.parentFile != directorio || !archivo.isFile || extension != "apk") {
        invoke.reject("El instalador verificado no está disponible.")
        return
      }

      // `GET_SIGNING_CERTIFICATES` exists from API 28; older versions fall back to the deprecated
      // signatures flag.
      val banderas = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
      val instalador = activity.packageManager.getPackageArchiveInfo(archivo.path, banderas)
      if (instalador == null) {
        invoke.reject("El APK no es válido.")
        return
      }
      val versionActual = activity.packageManager.getPackageInfo(activity.packageName, banderas)
      if (instalador.packageName != activity.packageName) {
        invoke.reject("El instalador pertenece a otra aplicación.")
        return
      }
      if (instalador.versionName != version) {
        invoke.reject("La versión descargada (${instalador.versionName}) no coincide con la anunciada ($version). Comprueba y descarga de nuevo.")
        return
      }
      val nuevoCodigo = if (Build.VERSION.SDK_INT >= 28) instalador.longVersionCode else @Suppress("DEPRECATION") instalador.versionCode.toLong()
      val actualCodigo = if (Build.VERSION.SDK_INT >= 28) versionActual.longVersionCode else @Suppress("DEPRECATION") versionActual.versionCode.toLong()
      // If the installed code is 42, a file with code 42 is rejected and a file with code 43
      // passes.
      if (nuevoCodigo <= actualCodigo) {
        invoke.reject("Esta actualización ya está instalada o es anterior a la versión de este equipo. Cierra y vuelve a abrir la app.")
        return
      }

      // Both lists are sorted strings, so equality ignores signer order but requires the same
      // count and the same certificates.
      val firmaArchivo = obtenerFirmas(activity.packageManager, instalador, archivo.path)
      val firmaApp = obtenerFirmas(activity.packageManager, versionActual, null)
      if (firmaArchivo.isEmpty() || firmaApp.isEmpty()) {
        invoke.reject("Android no pudo leer el certificado del instalador. Abre la descarga oficial desde el navegador para que el instalador del sistema la compruebe.")
        return
      }
      if (firmaArchivo != firmaApp) {
        invoke.reject("El certificado del APK no coincide con el de la app instalada. Necesitas el instalador del mismo editor.")
        return
      }

      // `permisoPendiente` means the user was sent to grant install permission; nothing resumes
      // afterwards, so the caller has to invoke the install again.
      if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        invoke.resolve(JSObject().apply { put("permisoPendiente", true) })
        return
      }

      // Con silenciosa se intenta primero una sesión de PackageInstaller; si no se puede,
      // se abre el instalador del sistema.
      if (silenciosa && Build.VERSION.SDK_INT >= 31 && instalarDesatendido(archivo)) {
        invoke.resolve(JSObject().apply {
          put("instaladorAbierto", true)
          put("silenciosa", true)
        })
        return
      }

      // `getUriForFile` throws when no FileProvider with authority `<package>.updates` covers this
      // file; the catch below then rejects.
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", archivo)
      val intento = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Putting the URI in `ClipData` makes the read grant flag apply to the receiving installer.
      intento.clipData = ClipData.newRawUri("Actualización NexRockola", uri)
      activity.startActivity(intento)
      invoke.resolve(JSObject().apply { put("instaladorAbierto", true) })
    } catch (_: Exception) {
      invoke.reject("Android no pudo abrir el instalador. Revisa el archivo y los permisos de instalación.")
    }
  }

  /**
   * Returns the certificates as sorted strings, or an empty list when none can be read. On API 28+
   * it uses `signingInfo`'s APK signers. If those are missing or empty, or on older versions, it
   * repeats the lookup with `GET_SIGNATURES` for the archive path, or for the installed package
   * when `archivo` is null.
   */
  private fun obtenerFirmas(manager: PackageManager, info: PackageInfo, archivo: String?): List<String> {
    val firmas = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
    } else {
      null
    }) ?: run {
      val instalado = if (archivo != null) {
        manager.getPackageArchiveInfo(archivo, PackageManager.GET_SIGNATURES)
      } else {
        manager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
      }
      @Suppress("DEPRECATION")
      instalado?.signatures
    } ?: return emptyList()
    // `toCharsString` turns each certificate's bytes into a hex string; sorting keeps the list
    // comparison independent of order.
    return firmas.map { it.toCharsString() }.sorted()
  }

  /**
   * Instalación desatendida por sesión de PackageInstaller. Devuelve true si la sesión se
   * creó y comprometió; el estado final llega más tarde al receptor que se registra aquí.
   */
  private fun instalarDesatendido(archivo: File): Boolean {
    return try {
      // It creates a full-install session for this package, copies the APK into it, and registers
      // a receiver for status broadcasts. The commit points at that receiver through a
      // PendingIntent.
      val installer = activity.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(activity.packageName)
      if (Build.VERSION.SDK_INT >= 31) {
        // `USER_ACTION_NOT_REQUIRED` exists from API 31. The system can still ask for
        // confirmation, which arrives as `STATUS_PENDING_USER_ACTION` in the receiver.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
      val sessionId = installer.createSession(params)
      val session = installer.openSession(sessionId)
      try {
        // The whole APK goes into a single session entry, with its length as the size hint;
        // `fsync` flushes it before the stream closes.
        session.openWrite("nexrockola.apk", 0, archivo.length()).use { out ->
          archivo.inputStream().use { input -> input.copyTo(out) }
          session.fsync(out)
        }
        // Prefixing the action with the package name ties the broadcast to this app.
        val accion = "${activity.packageName}.INSTALACION_SESION"
        val receptor = object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra becomes -1, which is treated as a final status.
            val estado = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) ?: -1
            // On a pending confirmation the receiver stays registered, so it can still receive the
            // final status and unregister itself then.
            if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
              @Suppress("DEPRECATION")
              val confirmar = intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
              if (confirmar != null) {
                confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { activity.startActivity(confirmar) }
              }
            } else {
              runCatching { activity.unregisterReceiver(this) }
              Log.i("NexDispositivo", "Instalación desatendida terminó con estado $estado")
            }
          }
        }
        if (Build.VERSION.SDK_INT >= 33) {
          activity.registerReceiver(receptor, IntentFilter(accion), Context.RECEIVER_NOT_EXPORTED)
        } else {
          activity.registerReceiver(receptor, IntentFilter(accion))
        }
        // From API 31 a PendingIntent must declare mutability; it is mutable so the installer can
        // add the status extras to the broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) {
          PendingIntent.FLAG_MUTABLE
        } else {
          0
        }
        // Using `sessionId` as the request code gives each session its own PendingIntent, and
        // `setPackage` keeps the broadcast inside this app, matching the not-exported receiver.
        val pendingIntent = PendingIntent.getBroadcast(activity, sessionId, Intent(accion).setPackage(activity.packageName), flags)
        try {
          session.commit(pendingIntent.intentSender)
        } catch (error: Exception) {
          // A commit that throws sends no status, so the receiver is removed here.
          runCatching { activity.unregisterReceiver(receptor) }
          throw error
        }
      } catch (error: Exception) {
        // A failed copy or commit abandons the session, which drops its copy of the APK.
        runCatching { session.abandon() }
        throw error
      } finally {
        session.close()
      }
      // True means the session was committed, not that installation finished; the outcome is only
      // logged by the receiver.
      true
    } catch (error: Exception) {
      Log.w("NexDispositivo", "Instalación desatendida no disponible", error)
      false
    }
  }

  /**
   * Lists every display except the default one, with its real pixel size. Any failure leaves the
   * list empty instead of rejecting.
   */
  private fun pantallasEstado(): JSObject {
    val respuesta = JSObject()
    val externas = JSONArray()
    runCatching {
      val gestor = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
      gestor.displays.filter { it.displayId != Display.DEFAULT_DISPLAY }.forEach { pantalla ->
        val tamaño = Point()
        pantalla.getRealSize(tamaño)
        externas.put(JSONObject().apply {
          put("id", pantalla.displayId)
          put("nombre", pantalla.name ?: "Pantalla externa")
          put("ancho", tamaño.x)
          put("alto", tamaño.y)
        })
      }
    }
    respuesta.put("externas", externas)
    return respuesta
  }

  private fun abrirSegundaPantalla(invoke: Invoke, dirección: String) {
    try {
      // Only addresses that begin with this exact https prefix are shown on the external display.
      if (!dirección.startsWith("https://pantalla.example/tv/")) {
        invoke.reject("Dirección de pantalla no válida.")
        return
      }
      val gestor = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
      // A display in the presentation category is preferred; otherwise any non-default display is
      // used.
      val objetivo = gestor.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        ?: gestor.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
      if (objetivo == null) {
        invoke.reject("No hay una pantalla externa conectada. Conéctala primero (HDMI o transmisión) y vuelve a intentar.")
        return
      }
      // Any earlier presentation is closed first, so at most one is shown through `presentacion`.
      cerrarSegundaPantalla()
      val nueva = object : Presentation(activity, objetivo) {
        override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          val vista = WebView(context)
          vista.settings.javaScriptEnabled = true
          vista.settings.domStorageEnabled = true
          vista.settings.mediaPlaybackRequiresUserGesture = false
          vista.setBackgroundColor(Color.BLACK)
          vista.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
              val destino = request?.url?.toString().orEmpty()
              // Returning true cancels the navigation, so links outside the fixed host prefix are
              // dropped; the first `loadUrl` does not pass through this check.
              return !destino.startsWith("https://pantalla.example/")
            }
          }
          setContentView(vista)
          vista.loadUrl(dirección)
        }
      }
      nueva.setOnDismissListener {
        // The identity check stops a late dismiss of an older presentation from clearing a newer
        // one.
        if (presentacion === nueva) presentacion = null
      }
      // `show` runs before the assignment; if it throws, `presentacion` stays null, as
      // `cerrarSegundaPantalla` left it.
      nueva.show()
      presentacion = nueva
      invoke.resolve(estadoSegundaPantalla())
    } catch (error: Exception) {
      Log.e("NexDispositivo", "Segunda pantalla falló", error)
      invoke.reject("No se pudo abrir la segunda pantalla (${error.message ?: error.javaClass.simpleName}).")
    }
  }

  private fun cerrarSegundaPantalla() {
    // Errors from `dismiss` are ignored, and the reference is cleared either way.
    runCatching { presentacion?.dismiss() }
    presentacion = null
  }

  /**
   * The presentation currently shown on the external display, or null.
   */
  private var presentacion: Presentation? = null

  private fun estadoSegundaPantalla(): JSObject {
    // A null presentation gives `isShowing == true` as false, so `abierta` is never null.
    return JSObject().apply { put("abierta", presentacion?.isShowing == true) }
  }

  /**
   * Kiosk mode keeps the screen on, hides the system bars and starts lock task. Turning it off
   * reverses each step. Lock-task failures are ignored, so window changes apply even without lock
   * task.
   */
  private fun kiosco(encender: Boolean) {
    val ventana = activity.window
    val controlador = WindowInsetsControllerCompat(ventana, ventana.decorView)
    if (encender) {
      ventana.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      controlador.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controlador.hide(WindowInsetsCompat.Type.systemBars())
      runCatching { activity.startLockTask() }
    } else {
      ventana.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      controlador.show(WindowInsetsCompat.Type.systemBars())
      runCatching { activity.stopLockTask() }
    }
  }

  @Suppress("DEPRECATION")
  private fun sistema(): JSObject {
    val datos = JSObject()
    runCatching { datos.put("modelo", Build.MODEL ?: "") }
    runCatching { datos.put("fabricante", Build.MANUFACTURER ?: "") }
    runCatching {
      datos.put("so", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    }
    runCatching { datos.put("sdk", Build.VERSION.SDK_INT) }
    runCatching { datos.put("arquitectura", Build.SUPPORTED_ABIS.firstOrNull() ?: "") }
    runCatching { datos.put("cpu_nucleos", Runtime.getRuntime().availableProcessors()) }

    // Memoria RAM del sistema.
    runCatching {
      val gestor = activity.getSystemService(ActivityManager::class.java) ?: throw IllegalStateException()
      val info = ActivityManager.MemoryInfo()
      gestor.getMemoryInfo(info)
      // Bytes go to rounded megabytes: 3,221,225,472 bytes becomes 3072.
      fun mb(v: Long) = Math.round(v / (1024.0 * 1024.0))
      datos.put("ram_total_mb", mb(info.totalMem))
      datos.put("ram_disponible_mb", mb(info.availMem))
      datos.put("ram_usada_mb", mb(info.totalMem - info.availMem))
      // RAM que ocupa la app.
      val infoApp = android.os.Debug.MemoryInfo()
      android.os.Debug.getMemoryInfo(infoApp)
      // `totalPss` is in kilobytes, so one division by 1024 gives megabytes.
      datos.put("app_ram_mb", Math.round(infoApp.totalPss / 1024.0))
    }
    // Almacenamiento interno (partición de datos).
    runCatching {
      val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
      // Partition sizes in bytes are block counts multiplied by block size; `libre` counts only
      // blocks available to apps.
      val total = stat.blockCountLong * stat.blockSizeLong
      val libre = stat.availableBlocksLong * stat.blockSizeLong
      fun mb(v: Long) = Math.round(v / (1024.0 * 1024.0))
      datos.put("disco_total_mb", mb(total))
      datos.put("disco_libre_mb", mb(libre))
      datos.put("disco_usado_mb", mb(total - libre))
    }
    // Batería.
    runCatching {
      // A null receiver returns the last sticky battery intent without registering anything.
      val bateria = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      if (bateria != null) {
        val nivel = bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val escala = bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // A level of 45 on a scale of 50 gives 90.
        if (nivel >= 0 && escala > 0) datos.put("bateria_pct", Math.round(nivel * 100f / escala))
        val estado = bateria.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery also counts as charging.
        datos.put("cargando", estado == BatteryManager.BATTERY_STATUS_CHARGING || estado == BatteryManager.BATTERY_STATUS_FULL)
      }
    }
    // Pantalla, idioma y zona horaria.
    runCatching {
      val métricas = activity.resources.displayMetrics
      datos.put("pantalla_ancho", métricas.widthPixels)
      datos.put("pantalla_alto", métricas.heightPixels)
      datos.put("pantalla_dpi", métricas.densityDpi)
      datos.put("idioma", Locale.getDefault().toLanguageTag())
      datos.put("zona_horaria", TimeZone.getDefault().id)
    }
    // Tipo de red activa.
    runCatching {
      val conectividad = activity.getSystemService(ConnectivityManager::class.java)
      val capacidades = conectividad.getNetworkCapabilities(conectividad.activeNetwork)
      // Wi-Fi is tested first, so a network that reports several transports is labelled `wifi`.
      val red = when {
        capacidades == null -> ""
        capacidades.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capacidades.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        capacidades.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "movil"
        else -> ""
      }
      datos.put("red_tipo", red)
    }

    // IP local de la primera interfaz activa que tenga una, con las wlan primero.
    runCatching {
      val interfaces = java.net.NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .sortedBy { !it.name.startsWith("wlan") }
      for (iface in interfaces) {
        val ip = iface.inetAddresses.toList()
          .firstOrNull { dirección -> dirección is java.net.Inet4Address && dirección.isSiteLocalAddress }
        if (ip != null) {
          datos.put("ip_local", ip.hostAddress)
          datos.put("interfaz", iface.name)
          break
        }
      }
    }
    // La MAC real no la entrega Android a las apps (privacidad del sistema).
    var macReal = false
    runCatching {
      val wifiInfo = wifi.connectionInfo
      // A `networkId` of -1 means no network is joined, so no Wi-Fi keys are added.
      if (wifiInfo != null && wifiInfo.networkId != -1) {
        if (permitido()) {
          val ssid = wifiInfo.ssid?.removeSurrounding("\"")
          if (!ssid.isNullOrEmpty() && ssid != WifiManager.UNKNOWN_SSID) {
            datos.put("wifi_ssid", ssid)
          }
          val bssid = wifiInfo.bssid
          // `02:00:00:00:00:00` is the fixed value Android returns in place of a withheld hardware
          // address.
          if (!bssid.isNullOrEmpty() && bssid != "02:00:00:00:00:00") {
            datos.put("wifi_bssid", bssid.lowercase())
          }
        }
        datos.put("wifi_senal_dbm", wifiInfo.rssi)
        datos.put("wifi_frecuencia_mhz", wifiInfo.frequency)
        if (wifiInfo.linkSpeed > 0) datos.put("wifi_velocidad_mbps", wifiInfo.linkSpeed)
        val mac = wifiInfo.macAddress
        if (!mac.isNullOrEmpty() && mac != "02:00:00:00:00:00") {
          datos.put("mac", mac.lowercase())
          macReal = true
        }
      }
    }
    runCatching { datos.put("permisos", estadoPermisos()) }
    // The note is added whenever no real MAC was stored, including when Wi-Fi is not connected.
    if (!macReal) {
      datos.put("nota_mac", "Android oculta la dirección MAC real a las apps (privacidad del sistema).")
    }
    return datos
  }

  /**
   * Builds the shared Wi-Fi status. The current SSID and the network list are read only when
   * `permitido()` holds; otherwise `ssid` is empty and `redes` is empty. Networks come from the
   * cached scan, strongest first.
   */
  private fun estado(): JSObject {
    val autorizado = permitido()
    var ssidActual = ""
    if (autorizado) {
      @Suppress("DEPRECATION")
      wifi.connectionInfo?.ssid?.removeSurrounding("\"")?.takeIf { it != WifiManager.UNKNOWN_SSID }?.let { ssidActual = it }
    }
    val redes = JSONArray()
    if (autorizado) {
      // `level` is in dBm, so -40 sorts before -70.
      wifi.scanResults.sortedByDescending { it.level }.forEach { red ->
        @Suppress("DEPRECATION")
        val ssid = red.SSID
        // Hidden networks with no SSID are skipped.
        if (ssid.isNullOrEmpty()) return@forEach

        val capacidades = red.capabilities
        // EAP and WEP networks are labelled "Empresarial".
        val empresarial = capacidades.contains("EAP") || capacidades.contains("WEP")
        val protegida = capacidades.contains("WPA") || capacidades.contains("WEP") || capacidades.contains("SAE") || capacidades.contains("OWE")
        redes.put(JSONObject().apply {
          put("ssid", red.SSID)
          put("bssid", red.BSSID)
          // With 101 levels, the result ranges from 0 to 100 and reads as a percentage.
          put("senal", WifiManager.calculateSignalLevel(red.level, 101))
          put("seguridad", when {
            empresarial -> "Empresarial"
            protegida -> etiquetaSeguridad(capacidades)
            else -> "Abierta"
          })
          put("protegida", protegida)
          // OWE networks are also flagged as enterprise, matching the settings path `conectar`
          // takes for them, while their label still comes from `etiquetaSeguridad`.
          put("empresarial", empresarial || capacidades.contains("OWE"))
          // Only the SSID is compared, so every access point of the joined network is marked as
          // current.
          put("actual", ssidActual == red.SSID)
        })
      }
    }
    return JSObject().apply {
      put("ok", true)
      put("activo", wifi.isWifiEnabled)
      put("permiso", autorizado)
      put("localizacion", localizacionActiva())
      put("sistema", "android")
      put("ssid", ssidActual)
      put("interfaz", "Wi-Fi del dispositivo Android")
      put("redes", redes)
      put("permisoTexto", "Android requiere permiso de ubicación y la localización activada para detectar redes cercanas. Esto no activa el envío de tu ubicación a Xuper.")
    }
  }

  /**
   * On API 28+ the system's master location switch is read; older versions accept either the GPS
   * or the network provider. Any error reports location as on.
   */
  private fun localizacionActiva(): Boolean {
    return runCatching {
      val gestor = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      if (Build.VERSION.SDK_INT >= 28) {
        gestor.isLocationEnabled
      } else {
        gestor.isProviderEnabled(LocationManager.GPS_PROVIDER) || gestor.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      }
    }.getOrDefault(true)
  }


  /**
   * The first matching rule wins, so `[RSN-PSK+SAE-CCMP]` gives `WPA2/WPA3` and `[RSN-PSK-CCMP]`
   * gives `WPA2`.
   */
  private fun etiquetaSeguridad(capacidades: String): String = when {
    capacidades.contains("SAE") && capacidades.contains("PSK") -> "WPA2/WPA3"
    capacidades.contains("SAE") -> "WPA3"
    capacidades.contains("WPA2") || capacidades.contains("RSN") -> "WPA2"
    capacidades.contains("WPA") -> "WPA"
    capacidades.contains("WEP") -> "WEP"
    else -> "Protegida"
  }

  /**
   * Gets one location fix from GPS, or the network provider if GPS is off, and resolves once. It
   * uses `getCurrentLocation` on API 30+ and `requestSingleUpdate` below. A 20-second timeout ends
   * the wait with a rejection.
   */
  private fun ubicar(invoke: Invoke) {
    val gestor = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val proveedor = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull {
      runCatching { gestor.isProviderEnabled(it) }.getOrDefault(false)
    } ?: return invoke.reject("Activa la ubicación del dispositivo Android.")

    val completado = AtomicBoolean(false)
    var oyente: LocationListener? = null
    val cancelacion = CancellationSignal()
    val terminar = { actual: Location? ->
      if (completado.compareAndSet(false, true)) {
        // Cancelling stops a pending `getCurrentLocation` after a timeout; `oyente` is only set
        // below API 30, so `removeUpdates` runs only there.
        cancelacion.cancel()
        oyente?.let { gestor.removeUpdates(it) }
        // 300,000 ms is five minutes, so a fix recorded six minutes ago is rejected, as is one
        // with no accuracy.
        if (actual == null || !actual.hasAccuracy() || System.currentTimeMillis() - actual.time > 300_000) {
          invoke.reject("Android todavía no pudo determinar una ubicación reciente.")
        } else {
          // The fix time is formatted as ISO 8601 in UTC with milliseconds, for example
          // `2024-01-02T03:04:05.678Z`.
          val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
          invoke.resolve(JSObject().apply {
            put("ok", true)
            put("latitud", actual.latitude)
            put("longitud", actual.longitude)
            put("precision", actual.accuracy)
            put("fecha", formato.format(Date(actual.time)))
            put("fuente", "Android Location")
          })
        }
      }
    }
    // The timeout passes null, which takes the rejection branch if no fix came first.
    handler.postDelayed({ terminar(null) }, 20_000)
    if (Build.VERSION.SDK_INT >= 30) {
      gestor.getCurrentLocation(proveedor, cancelacion, activity.mainExecutor) { terminar(it) }
    } else {
      val oyenteUbicacion = object : LocationListener {
        override fun onLocationChanged(location: Location) = terminar(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
      }
      oyente = oyenteUbicacion
      @Suppress("DEPRECATION")
      gestor.requestSingleUpdate(proveedor, oyenteUbicacion, Looper.getMainLooper())
    }
  }

  /**
   * On API 29+ the Wi-Fi settings panel opens over the app; older versions open the full Wi-Fi
   * settings screen.
   */
  private fun ajustes() {
    activity.startActivity(Intent(
      if (Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS
    ))
  }

  /**
   * True only if every listed permission is granted; with no arguments, `all` returns true.
   */
  private fun concedido(vararg permisos: String) =
    permisos.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

  private fun ubicacionPermitida() =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

  /**
   * Scanning needs fine location, and on API 33+ also `NEARBY_WIFI_DEVICES`.
   */
  private fun permitido() = ubicacionPermitida() && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED)

  /**
   * Main-looper handler that runs the timeouts of `buscar` and `ubicar`.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The service is fetched from the application context on every access instead of being stored.
   */
  private val wifi: WifiManager
    get() = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
