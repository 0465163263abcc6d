package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * Receiver registration with the export flag that API 33+ asks for.
 */
object d0 {
  /** A broadcast that the system sends, such as the Wi-Fi scan results. */
  fun i(context: Context, receptor: BroadcastReceiver, filtro: IntentFilter) =
    context.registerReceiver(receptor, filtro, Context.RECEIVER_EXPORTED)

  /** A broadcast of the app's own, such as the install session's status. */
  fun j(context: Context, receptor: BroadcastReceiver, filtro: IntentFilter) =
    context.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED)
}
