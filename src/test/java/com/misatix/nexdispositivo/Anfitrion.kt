/*
 * Gives the tests a host: a Robolectric ComponentActivity with a DispositivoPlugin on it. ejecutar
 * wraps a JSON string in an Invoke whose callback stores the answer in resultado or error, then
 * runs the main looper. A job that waits on a dialog or screen leaves both null until
 * responderPermisos or responderPantalla answers it. Every method returns this, so calls chain.
 */
package com.misatix.nexdispositivo

import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.activity.ComponentActivity
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Tauri host's part, under Robolectric: the activity, the plug-in, an invoke from JSON, and the
 * answers that the system dialogs and screens give.
 */
class Anfitrion {
  val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  val plugin = DispositivoPlugin(activity)
  /**
   * Reset on each ejecutar. The invoke's callback sets one of the two and leaves the other null.
   */
  var resultado: JSObject? = null
  var error: String? = null

  init {
    // A device's WifiManager lists no networks before a scan; Robolectric's answers null.
    shadowOf(activity.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
    // Robolectric keeps an earlier test's install permission.
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
  }

  fun ejecutar(argumentos: String): Anfitrion {
    // Cleared first, so an answer left from an earlier call is not read as this call's.
    resultado = null
    error = null
    plugin.ejecutar(Invoke(argumentos) { datos, mensaje -> resultado = datos; error = mensaje })
    // Runs the work that is due now, so a job that answers through the main looper has finished
    // before ejecutar returns.
    esperar(Duration.ZERO)
    return this
  }

  /** Answers the last permission dialog as the user would, granting or refusing all it asks. */
  fun responderPermisos(conceder: Boolean): Anfitrion {
    // Returns unchanged when nothing was requested, so a call that asked for nothing is not
    // affected.
    val pedido = shadowOf(activity).lastRequestedPermission ?: return this
    // Grants go into the shadow application before the callback runs, so checks the callback makes
    // already see them. A refusal grants nothing.
    if (conceder) shadowOf(activity.application).grantPermissions(*pedido.requestedPermissions)
    val respuesta = if (conceder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // One result entry per requested permission, all with the same answer.
    activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { respuesta })
    esperar(Duration.ZERO)
    return this
  }

  /** Answers the last screen started for a result with [codigo]. */
  fun responderPantalla(codigo: Int): Anfitrion {
    // Takes the queued request off the queue. When no screen was started for a result, nothing
    // happens.
    val pedido = shadowOf(activity).nextStartedActivityForResult ?: return this
    shadowOf(activity).receiveResult(pedido.intent, codigo, null)
    esperar(Duration.ZERO)
    return this
  }

  /** Lets [tiempo] pass on the main thread, running what is due. */
  fun esperar(tiempo: Duration) = shadowOf(Looper.getMainLooper()).idleFor(tiempo)
}
