// Stand-in for the Tauri host's Plugin base class (no registry here serves it). Permission
// requests and activities started for a result go through the activity's ActivityResultRegistry
// (the host's activity is a ComponentActivity); the answer calls the callback method that the
// plug-in names, with the invoke (and the ActivityResult).
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {
  fun requestPermissionForAlias(alias: String, invoke: Invoke, callback: String) =
    requestPermissionForAliases(arrayOf(alias), invoke, callback)

  fun requestPermissionForAliases(aliases: Array<String>, invoke: Invoke, callback: String) {
    val permisos = javaClass.getAnnotation(TauriPlugin::class.java).permissions
      .filter { it.alias in aliases }.flatMap { it.strings.asList() }.toTypedArray()
    lanzar(ActivityResultContracts.RequestMultiplePermissions(), permisos) {
      javaClass.getMethod(callback, Invoke::class.java).invoke(this, invoke)
    }
  }

  fun startActivityForResult(invoke: Invoke, intent: Intent, callback: String) =
    lanzar(ActivityResultContracts.StartActivityForResult(), intent) {
      javaClass.getMethod(callback, Invoke::class.java, ActivityResult::class.java).invoke(this, invoke, it)
    }

  private fun <I, O> lanzar(contrato: ActivityResultContract<I, O>, entrada: I, respuesta: (O) -> Unit) {
    var lanzador: ActivityResultLauncher<I>? = null
    lanzador = (activity as ComponentActivity).activityResultRegistry.register("tauri-${siguiente++}", contrato) {
      lanzador?.unregister()
      respuesta(it)
    }
    lanzador.launch(entrada)
  }

  private companion object {
    var siguiente = 0
  }
}
