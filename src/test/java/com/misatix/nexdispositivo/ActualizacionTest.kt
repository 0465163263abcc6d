/*
 * Tests the update-install job through the harness. The installed app is set to version code 5
 * with signature a1b2. Each test registers, for the cached APK's path, the PackageInfo that a
 * download would parse to: package, version name, version code and signature. It then calls
 * ejecutar and checks either the rejection text or which install path was taken: the
 * unknown-sources screen, the system installer, or an install session. Robolectric builds a new
 * instance for every test, so each starts with a fresh Anfitrion, and install permission off.
 */
package com.misatix.nexdispositivo

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** `instalar_actualizacion`: each check on the APK, then the three ways it is installed. */
@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
  private val anfitrion = Anfitrion()
  private val activity = anfitrion.activity
  private val paquetes = shadowOf(activity.packageManager)
  /**
   * The folder must exist before writeText. The file's bytes do not matter, because the parsed
   * package info comes from setPackageArchiveInfo for this path.
   */
  private val apk = File(activity.cacheDir, "actualizaciones/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }

  /**
   * Code 5 and signature a1b2 on the installed app make descargado's defaults (code 6, same
   * signature) a valid, newer update.
   */
  init {
    paquetes.getInternalMutablePackageInfo(activity.packageName).apply {
      longVersionCode = 5
      signingInfo = firmado("a1b2")
    }
  }

  /**
   * Builds a SigningInfo holding one Signature through its shadow, since the public class offers
   * no setter.
   */
  private fun firmado(firma: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(firma))) }

  /**
   * The defaults describe an update that passes every check, so each test changes one argument to
   * reach one check. The info is keyed by the canonical path, so only a lookup with that same
   * string finds it.
   */
  private fun descargado(paquete: String = activity.packageName, nombre: String = "1.2", codigo: Long = 6, firma: String = "a1b2") =
    paquetes.setPackageArchiveInfo(apk.canonicalPath, PackageInfo().apply {
      packageName = paquete
      versionName = nombre
      longVersionCode = codigo
      signingInfo = firmado(firma)
    })

  /**
   * The announced version is always 1.2, so descargado's nombre is compared against it. silenciosa
   * is written as a bare JSON boolean.
   */
  private fun instalar(archivo: String = apk.path, silenciosa: Boolean = false) =
    anfitrion.ejecutar("""{"accion":"instalar_actualizacion","archivo":"$archivo","version":"1.2","silenciosa":$silenciosa}""")

  @Test
  fun rechazaElArchivoQueNoEsElApkVerificado() {
    descargado()
    val fuera = File(activity.cacheDir, "app.apk").apply { writeText("apk") }
    val texto = File(apk.parentFile, "app.txt").apply { writeText("apk") }
    // The four paths are a file outside the actualizaciones folder, a non-APK file inside it, a
    // missing file, and a ../ path that leaves the folder and names the outside file. The path is
    // the assertion's message, so a failure names it.
    for (archivo in listOf(fuera.path, texto.path, "${apk.parent}/falta.apk", "${apk.parent}/../app.apk")) {
      assertEquals(archivo, "El instalador verificado no está disponible.", instalar(archivo).error)
    }
  }

  @Test
  fun rechazaOtroPaqueteVersionCodigoOFirma() {
    // Each descargado call replaces the info for the same path, so only the named field differs
    // from the valid defaults.
    descargado(paquete = "com.otra.app")
    assertEquals("El instalador pertenece a otra aplicación.", instalar().error)
    descargado(nombre = "1.1")
    assertEquals("La versión descargada (1.1) no coincide con la anunciada (1.2). Comprueba y descarga de nuevo.", instalar().error)
    // Code 5 equals the installed code 5 and is still refused, so the download must be strictly
    // higher.
    descargado(codigo = 5)
    assertEquals("Esta actualización ya está instalada o es anterior a la versión de este equipo. Cierra y vuelve a abrir la app.", instalar().error)
    descargado(firma = "c3d4")
    assertEquals("El certificado del APK no coincide con el de la app instalada. Necesitas el instalador del mismo editor.", instalar().error)
  }

  @Test
  fun sinPermisoAbreLosAjustesDeOrigenes() {
    descargado()
    // Anfitrion's init turned install permission off, so the job reports permisoPendiente and
    // opens the unknown-sources screen for this package instead of installing.
    assertTrue(instalar().resultado!!.getBoolean("permisoPendiente"))
    val ajustes = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
    assertEquals("package:com.misatix.nexdispositivo", ajustes.dataString)
  }

  @Test
  fun conPermisoAbreElInstaladorDelSistema() {
    descargado()
    paquetes.setCanRequestPackageInstalls(true)
    // FileProvider keeps the roots of an earlier test's cache folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    assertTrue(instalar().resultado!!.getBoolean("instaladorAbierto"))
    val instalador = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, instalador.action)
    // The content URI uses the .updates authority and the file's path relative to the cache
    // folder.
    assertEquals("content://com.misatix.nexdispositivo.updates/actualizaciones/app.apk", instalador.dataString)
    assertEquals("application/vnd.android.package-archive", instalador.type)
    // Without the read grant, the installer could not open the content URI.
    assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun silenciosaInstalaPorSesion() {
    descargado()
    paquetes.setCanRequestPackageInstalls(true)
    // With silenciosa true, an install session is created for this package and no screen is
    // started.
    assertTrue(instalar(silenciosa = true).resultado!!.getBoolean("silenciosa"))
    val sesion = activity.packageManager.packageInstaller.allSessions.single()
    assertEquals(activity.packageName, sesion.appPackageName)
    assertNull(shadowOf(activity).nextStartedActivity)
    // The session's final status, as the system sends it, reaches the receiver, which then leaves.
    val accion = "com.misatix.nexdispositivo.INSTALACION_SESION"
    // Counts the registered receivers whose filter has the session action. It should be 1 while
    // the install runs and 0 once the status is handled.
    fun escuchando() = shadowOf(activity.application).registeredReceivers.count { it.intentFilter.hasAction(accion) }
    assertEquals(1, escuchando())
    activity.sendBroadcast(Intent(accion).setPackage(activity.packageName).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    // The broadcast is only delivered once the main looper runs.
    anfitrion.esperar(Duration.ZERO)
    assertEquals(0, escuchando())
  }
}
