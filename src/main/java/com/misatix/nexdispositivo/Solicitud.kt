/*
 * Mutable with a no-argument constructor, so a JSON mapper can fill it; a field the JSON leaves
 * out keeps its default, empty or null.
 */
package com.misatix.nexdispositivo

/**
 * The arguments of `ejecutar`: `accion` picks the job, the others are read by the jobs that use them.
 */
class Solicitud {
  var accion: String = ""
  var url: String? = null
  var permiso: String? = null
  var archivo: String? = null
  var version: String? = null
  var ssid: String? = null
  var bssid: String? = null
  var clave: String? = null
  var silenciosa: Boolean? = null
}
