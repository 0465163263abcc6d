// Stand-in for the Tauri host's JSObject (no registry here serves it): a JSONObject.
package app.tauri.plugin

import org.json.JSONObject

open class JSObject : JSONObject()
