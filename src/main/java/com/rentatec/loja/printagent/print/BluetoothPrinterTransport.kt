/*
 * Sends raw byte payloads to bonded Bluetooth printers and lists the bonded devices as
 * BluetoothPrinter entries. Both public operations first check the connect permission and the
 * adapter, and they report problems as a failed Result instead of throwing. send then finds the
 * bonded device by address and opens a socket through up to three fallback strategies. It writes
 * and flushes the payload, waits a fixed delay and closes the socket.
 */
package com.rentatec.loja.printagent.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.rentatec.loja.printagent.model.BluetoothPrinter
import java.io.IOException
import java.util.UUID

class BluetoothPrinterTransport(
  private val context: Context
) {
  /**
   * This is null when the system has no BluetoothManager or the manager has no adapter.
   * isBluetoothAvailable reports exactly this, and listBondedPrinters and send fail early on it.
   */
  private val adapter: BluetoothAdapter? = context
    .getSystemService(BluetoothManager::class.java)
    ?.adapter
  /**
   * Both service-record socket attempts in connectSocket use this UUID.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  /**
   * send sleeps for this long after flushing, so the finally block does not close the socket right
   * after the write.
   */
  private val postWriteDelayMs: Long = 250

  fun isBluetoothAvailable(): Boolean =
    adapter != null

  fun isEnabled(): Boolean =
    runCatching { adapter?.isEnabled == true }.getOrDefault(false)

  fun listBondedPrinters(): Result<List<BluetoothPrinter>> {
    if (!hasConnectPermission()) {
      return Result.failure(SecurityException("Permissao Bluetooth nao concedida"))
    }

    val bluetoothAdapter = adapter
      ?: return Result.failure(IllegalStateException("Bluetooth nao suportado"))

    // A null bonded set counts as no devices, so the result is an empty list and not a failure.
    val bonded = bluetoothAdapter.bondedDevices ?: emptySet<BluetoothDevice>()
    // A missing name becomes "Sem nome" and a missing address becomes an empty string. The list is
    // sorted by that display name with plain String ordering.
    return Result.success(
      bonded
        .map { device ->
          BluetoothPrinter(
            name = device.name ?: "Sem nome",
            address = device.address ?: ""
          )
        }
        .sortedBy { it.name }
    )
  }

  fun send(address: String, payload: ByteArray): Result<Unit> {
    if (!hasConnectPermission()) {
      return Result.failure(SecurityException("Permissao Bluetooth nao concedida"))
    }

    val bluetoothAdapter = adapter
      ?: return Result.failure(IllegalStateException("Bluetooth nao suportado"))

    if (!bluetoothAdapter.isEnabled) {
      return Result.failure(IllegalStateException("Bluetooth esta desligado"))
    }

    // Only bonded devices are searched. The comparison ignores case, so an address written in
    // lowercase still matches the adapter's uppercase form.
    val device = bluetoothAdapter.bondedDevices.firstOrNull {
      it.address.equals(address, ignoreCase = true)
    } ?: return Result.failure(IllegalStateException("Dispositivo Bluetooth nao encontrado"))

    // Any exception from cancelling discovery, connecting, writing or sleeping becomes
    // Result.failure. The inner finally closes the socket whether or not the write succeeded.
    return runCatching {
      cancelDiscoveryIfAllowed(bluetoothAdapter)
      val socket = connectSocket(device)
      try {
        socket.outputStream.run {
          write(payload)
          flush()
        }
        Thread.sleep(postWriteDelayMs)
      } finally {
        // Errors while closing are ignored
        runCatching { socket.close() }
      }
    }
  }

  /**
   * Tries the three strategies in order and returns the first socket that connects. A socket whose
   * creation or connect throws is closed before the next strategy is tried. If all of them fail,
   * the last error is wrapped, so the message that send's caller sees comes from the channel-one
   * attempt, or from the fallback text when that error has no message.
   */
  private fun connectSocket(device: BluetoothDevice): BluetoothSocket {
    val attempts = listOf(
      { device.createRfcommSocketToServiceRecord(sppUuid) },
      { device.createInsecureRfcommSocketToServiceRecord(sppUuid) },
      { createChannelOneSocket(device) }
    )
    var lastError: Throwable? = null

    for (createSocket in attempts) {
      var socket: BluetoothSocket? = null
      try {
        socket = createSocket()
        socket.connect()
        return socket
      } catch (error: Throwable) {
        lastError = error
        runCatching { socket?.close() }
      }
    }

    throw IOException(
      lastError?.message ?: "Nao foi possivel conectar a impressora Bluetooth",
      lastError
    )
  }

  // Opens an RFCOMM socket on channel 1 through the hidden createRfcommSocket method
  private fun createChannelOneSocket(device: BluetoothDevice): BluetoothSocket {
    return device.javaClass
      .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
      .invoke(device, 1) as BluetoothSocket
  }

  private fun cancelDiscoveryIfAllowed(bluetoothAdapter: BluetoothAdapter) {
    // From API level S onward it returns without cancelling. Below S, any running discovery is
    // cancelled before the connection attempts begin.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return
    }

    bluetoothAdapter.cancelDiscovery()
  }

  private fun hasConnectPermission(): Boolean {
    // Below API level S no runtime check is made. From S onward the app must hold
    // BLUETOOTH_CONNECT, or both public operations return a SecurityException failure.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }

    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.BLUETOOTH_CONNECT
    ) == PackageManager.PERMISSION_GRANTED
  }
}
