/*
 * Tests the second-screen jobs. Opening is refused while no external display exists. After a
 * 1920x1080 display is added, another address is refused and the given URL opens a presentation
 * whose content view is a WebView that loads it. estado then reports it open, and cerrar reports
 * it closed and dismisses the dialog.
 */
package com.misatix.nexdispositivo

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class SegundaPantallaTest {
  private val anfitrion = Anfitrion()

  @Test
  fun abreMuestraYCierra() {
    val url = "https://pantalla.example/tv/sala?modo=1"
    assertEquals("No hay una pantalla externa conectada. Conéctala primero (HDMI o transmisión) y vuelve a intentar.",
      anfitrion.ejecutar("""{"accion":"segunda_pantalla_abrir","url":"$url"}""").error)
    // The qualifier string sets the new display's size.
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
    assertEquals("Dirección de pantalla no válida.",
      anfitrion.ejecutar("""{"accion":"segunda_pantalla_abrir","url":"https://otra.example/tv/"}""").error)

    assertTrue(anfitrion.ejecutar("""{"accion":"segunda_pantalla_abrir","url":"$url"}""").resultado!!.getBoolean("abierta"))
    // The presentation is the latest dialog, and its content's first child is the WebView.
    val presentacion = ShadowDialog.getLatestDialog()
    val vista = presentacion.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    assertEquals(url, shadowOf(vista).lastLoadedUrl)
    assertTrue(anfitrion.ejecutar("""{"accion":"segunda_pantalla_estado"}""").resultado!!.getBoolean("abierta"))

    assertFalse(anfitrion.ejecutar("""{"accion":"segunda_pantalla_cerrar"}""").resultado!!.getBoolean("abierta"))
    // Closing must dismiss the dialog itself, not only change the reported state.
    assertFalse(presentacion.isShowing)
  }
}
