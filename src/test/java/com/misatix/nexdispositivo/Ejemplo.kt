/*
 * Runs one invoke taken from the solicitud property, or capacidades when it is unset. It grants
 * every permission asked for, answers any result screen with RESULT_OK, lets 21 seconds pass so
 * the timed waits end, then prints the answer.
 */
package com.misatix.nexdispositivo

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * The start: does the Tauri host's part for one call, `-Dsolicitud='{"accion":"sistema"}'`, on
 * Robolectric's bare device, answering as a user who accepts, and prints what the plug-in answers.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
  @Test
  fun ejecutar() {
    val anfitrion = Anfitrion().ejecutar(System.getProperty("solicitud") ?: """{"accion":"capacidades"}""")
    // Both answers do nothing when the call requested neither.
    anfitrion.responderPermisos(true).responderPantalla(Activity.RESULT_OK)
    // The scan and the location wait at most 8 and 20 seconds.
    anfitrion.esperar(Duration.ofSeconds(21))
    // toString(2) indents the JSON by two spaces.
    println(anfitrion.resultado?.toString(2) ?: "rechazado: ${anfitrion.error}")
  }
}
