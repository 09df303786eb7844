/*
 * Shows a dialog that downloads the VPNGate server list as CSV text, turns each usable row into a
 * VPNGateServer, and lets the user import one server's embedded OpenVPN config as a saved profile
 * and start it. onCreateDialog assigns the lateinit views and builds an adapter over the shared
 * servers list, then launches loadServers. loadServers fetches and parses off the main thread,
 * then swaps the list contents on Main and refreshes the adapter. A double tap on a row runs
 * importAndConnect, which decodes and parses the config, adjusts its ciphers, picks a free name,
 * saves it through ProfileManager, and then starts the VPN and closes the dialog.
 */
package de.blinkt.openvpn.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.R
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.vpngate.VPNGateServer

import java.io.IOException
import java.io.StringReader
import java.util.Locale

import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class VPNGateServerListDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): VPNGateServerListDialog = VPNGateServerListDialog()
    }

    /**
     * Backing list handed to the ArrayAdapter by reference, so it is changed only on the main
     * thread, by clearing and refilling it in loadServers followed by notifyDataSetChanged.
     */
    private val servers = mutableListOf<VPNGateServer>()

    private lateinit var listView: ListView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView

    /**
     * -1 means no earlier tap; list positions start at 0, so the first tap can never count as the
     * second half of a double tap.
     */
    private var lastClickPosition: Int = -1
    private var lastClickTime: Long = 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.vpngate_server_list_dialog, null)

        listView = view.findViewById(R.id.vpngate_list)
        progressBar = view.findViewById(R.id.vpngate_progress)
        emptyView = view.findViewById(R.id.vpngate_empty)
        listView.emptyView = emptyView

        val adapter = object : ArrayAdapter<VPNGateServer>(
            requireContext(),
            android.R.layout.simple_list_item_2,
            android.R.id.text1,
            servers
        ) {
            // super.getView inflates or reuses the two-line row and fills text1 from the item,
            // which is then overwritten; null items or fields become empty strings rather than the
            // text "null".
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val itemView = super.getView(position, convertView, parent)
                val item = getItem(position)
                itemView.findViewById<TextView>(android.R.id.text1).text =
                    "${item?.countryShort.orEmpty()} ${item?.hostName.orEmpty()}"
                itemView.findViewById<TextView>(android.R.id.text2).text = getString(
                    R.string.vpngate_item_subtitle,
                    item?.ip.orEmpty(),
                    item?.ping.orEmpty(),
                    formatSpeed(item?.speed),
                    item?.sessions.orEmpty()
                )
                return itemView
            }
        }
        listView.adapter = adapter

        // A second tap on the same row within 500 ms imports and connects
        listView.setOnItemClickListener { _, _, position, _ ->
            val now = System.currentTimeMillis()
            // Example: row 3 tapped at 1000 ms and again at 1400 ms gives 400 < 500, so it
            // imports; a second tap at 1600 ms gives 600, which only records the new time and
            // shows the hint again. Tapping a different row also restarts the count.
            if (position == lastClickPosition && now - lastClickTime < 500) {
                importAndConnect(servers[position])
            } else {
                lastClickPosition = position
                lastClickTime = now
                Toast.makeText(requireContext(), R.string.vpngate_double_tap_hint, Toast.LENGTH_SHORT).show()
            }
        }

        // Launched only after the views above are assigned, because loadServers touches them;
        // lifecycleScope ties the work to this fragment's lifecycle.
        lifecycleScope.launch {
            loadServers(adapter)
        }

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.import_from_vpngate)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private suspend fun loadServers(adapter: ArrayAdapter<VPNGateServer>) {
        withContext(Dispatchers.Main) {
            progressBar.visibility = View.VISIBLE
            emptyView.text = getString(R.string.vpngate_loading)
        }

        // Starts the retry chain at attempt 0; the result is a Result, so no exception reaches
        // this method.
        val fetchResult = loadServersWithRetry(0)
        withContext(Dispatchers.Main) {
            progressBar.visibility = View.GONE
            fetchResult.onSuccess { loaded ->
                servers.clear()
                servers.addAll(loaded)
                adapter.notifyDataSetChanged()
                if (servers.isEmpty()) {
                    emptyView.text = getString(R.string.vpngate_empty_list)
                }
            }.onFailure {
                emptyView.text = getString(R.string.vpngate_load_failed, it.localizedMessage ?: "unknown error")
            }
        }
    }

    /**
     * Each failed attempt below maxRetries waits and then recurses with attempt + 1, so attempts 0
     * to 5 allow up to six requests. The waits are 100, 200, 400, 800 and 1600 ms. Any Exception,
     * including a CSV parse error, triggers a retry. The URL comes from a system property, falling
     * back to the VPNGate API address.
     */
    private suspend fun loadServersWithRetry(attempt: Int): Result<List<VPNGateServer>> {
        val maxRetries = 5
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(System.getProperty("vpngate.api.url", "https://www.vpngate.net/api/iphone/"))
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    // The response is closed before throwing so its connection is released.
                    response.close()
                    throw IOException("HTTP ${response.code}")
                }

                // string() reads the whole body into memory and closes it.
                val content = response.body?.string() ?: throw IOException("Empty response")
                return@withContext Result.success(parseCSV(content))
            } catch (e: Exception) {
                if (attempt >= maxRetries) {
                    return@withContext Result.failure(e)
                }
                // Exponential backoff before the next attempt
                delay((2.0.pow(attempt) * 100).toLong())
            }
            loadServersWithRetry(attempt + 1)
        }
    }

    /**
     * Splits on "\n" and drops blank lines and lines starting with "*" or "#". A row with fewer
     * than 15 comma-separated columns is skipped without error. Columns 0 to 7 and column 14 go to
     * the constructor in that order.
     */
    private fun parseCSV(content: String): List<VPNGateServer> {
        val result = mutableListOf<VPNGateServer>()
        content.split("\n")
            .filter { it.isNotBlank() && !it.startsWith("*") && !it.startsWith("#") }
            .forEach { line ->
                val cols = line.split(",")
                if (cols.size >= 15) {
                    result.add(
                        VPNGateServer(
                            cols[0],
                            cols[1],
                            cols[2],
                            cols[3],
                            cols[4],
                            cols[5],
                            cols[6],
                            cols[7],
                            cols[14]
                        )
                    )
                }
            }
        return result
    }

    /**
     * Treats the value as bytes per second and converts to megabits. Examples: "5000000" gives 40
     * Mbps, shown as "40.0 Mbps"; "200000000" gives 1600 Mbps, shown as "1.6 Gbps"; "50000" gives
     * 0.4 Mbps, shown as "400 Kbps". Zero, negative or blank input gives "", and non-numeric text
     * is returned unchanged.
     */
    private fun formatSpeed(rawSpeed: String?): String {
        if (rawSpeed.isNullOrBlank()) return ""
        return try {
            val bytesPerSecond = rawSpeed.toDouble()
            if (bytesPerSecond <= 0) return ""
            val mbps = (bytesPerSecond * 8) / 1_000_000.0
            when {
                mbps >= 1000 -> String.format(Locale.getDefault(), "%.1f Gbps", mbps / 1000.0)
                mbps >= 1 -> String.format(Locale.getDefault(), "%.1f Mbps", mbps)
                else -> String.format(Locale.getDefault(), "%.0f Kbps", mbps * 1000.0)
            }
        } catch (_: NumberFormatException) {
            rawSpeed
        }
    }

    private fun importAndConnect(server: VPNGateServer) {
        lifecycleScope.launch {
            // Context is captured on the main thread before switching to IO.
            val context = requireContext()

            val profileResult = withContext(Dispatchers.IO) {
                try {
                    val ovpnContent = String(
                        Base64.decode(server.openVPNConfigBase64, Base64.DEFAULT),
                        Charsets.UTF_8
                    )
                    val cp = ConfigParser()
                    cp.parseConfig(StringReader(ovpnContent))
                    val profile = cp.convertProfile()
                    ensureDefaultCipher(profile)
                    // The name is chosen before addProfile, so the lookup cannot match the profile
                    // being added.
                    profile.name = getUniqueProfileName(context, profile, server)
                    val pm = ProfileManager.getInstance(context)
                    // The profile is registered with the manager, saved on its own, and then the
                    // profile list is saved, in that order.
                    pm.addProfile(profile)
                    profile.addChangeLogEntry("Profile imported from VPNGate")
                    ProfileManager.saveProfile(context, profile)
                    pm.saveProfiles(context)
                    Result.success(profile)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

            // Starting, the toast and dismiss run only after the profile has been saved.
            profileResult.onSuccess { profile ->
                startVPN(context, profile)
                Toast.makeText(context, R.string.vpngate_import_success, Toast.LENGTH_SHORT).show()
                dismiss()
            }.onFailure { e ->
                Toast.makeText(
                    context,
                    getString(R.string.vpngate_import_failed, e.localizedMessage ?: "unknown"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Makes sure AES-128-CBC is among the data ciphers. A blank list gives "DEFAULT:AES-128-CBC",
     * "AES-256-GCM" gives "AES-256-GCM:AES-128-CBC", and "aes-128-cbc:X" is left unchanged because
     * the check ignores case.
     */
    private fun ensureDefaultCipher(profile: VpnProfile) {
        val rawCipherList = profile.mDataCiphers ?: ""
        val normalized = if (rawCipherList.isBlank()) {
            "DEFAULT:AES-128-CBC"
        } else if (rawCipherList.split(":").none { it.equals("AES-128-CBC", ignoreCase = true) }) {
            "$rawCipherList:AES-128-CBC"
        } else {
            rawCipherList
        }
        profile.mDataCiphers = normalized
    }

    /**
     * Tries the base name first, then "base #2", "base #3" and so on until ProfileManager finds no
     * profile with that name. i is incremented before its first use, so suffixes start at 2.
     */
    private fun getUniqueProfileName(c: Context, profile: VpnProfile, server: VPNGateServer): String {
        val pm = ProfileManager.getInstance(c)
        val baseName = "${server.countryShort}-${server.hostName}".ifBlank { profile.name ?: "VPNGate" }
        var name = baseName
        var i = 1
        while (pm.getProfileByName(name) != null) {
            i++
            name = "$baseName #$i"
        }
        return name
    }

    private fun startVPN(c: Context, profile: VpnProfile) {
        val startVpnIntent = Intent(c, LaunchVPN::class.java).apply {
            // The profile is identified by its UUID string, with "vpngate" given as the start
            // reason.
            putExtra(LaunchVPN.EXTRA_KEY, profile.uuid.toString())
            putExtra(LaunchVPN.EXTRA_START_REASON, "vpngate")
            action = Intent.ACTION_MAIN
        }
        c.startActivity(startVpnIntent)
    }
}
