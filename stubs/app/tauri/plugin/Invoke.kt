// Stand-in for the Tauri host's Invoke (no registry here serves it): the JSON arguments of one
// command call, and the way its answer goes back to whoever made the call.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val argumentos: String, private val responder: (resultado: JSObject?, error: String?) -> Unit) {
  fun <T> parseArgs(clase: Class<T>): T = lector.readValue(argumentos, clase)

  fun resolve(datos: JSObject) = responder(datos, null)

  fun reject(mensaje: String) = responder(null, mensaje)

  private companion object {
    val lector: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
