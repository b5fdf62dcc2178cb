/*
 * Lets the user start and stop the VPN service and switch two proxy options, keeping the controls
 * in step with the service's state. Start goes through VpnService.prepare, which may ask the user
 * for consent; onActivityResult then sends a cmdSTART intent to XNetService, while stop sends
 * cmdSTOP. The service reports back through a local broadcast, and the receiver clears the waiting
 * flag and refreshes the controls. The receiver is registered in onCreate and unregistered in
 * onDestroy, and onResume syncs the buttons again from XNetService.isRunning().
 */
package com.teldenix.medical

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService

class MainActivity : AppCompatActivity() {
    /**
     * Set from the moment cmdSTART is sent until a started or stopped broadcast arrives; while it
     * is set, enableButton keeps the stop button disabled.
     */
    private var waitingForVPNStart = false

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (XNetService.BROADCAST_VPN_STATE == intent.action) {
                if (intent.getBooleanExtra("started", false)) {
                    waitingForVPNStart = false
                    Log.d(TAG, "vpn started")
                } else if (intent.getBooleanExtra("stopped", false)) {
                    waitingForVPNStart = false
                    Log.d(TAG, "vpn stopped")
                }
                // The controls follow the service's reported running state, not the broadcast
                // extras, and are refreshed only after the waiting flag has been cleared.
                enableButton(!XNetService.isRunning())
            }
        }
    }

    private lateinit var serviceIntent : Intent

    private lateinit var startButton : Button
    private lateinit var stopButton : Button
    private lateinit var jumpButton: Button
    private lateinit var checkAllSites : CheckBox
    private lateinit var checkGlobalIP : CheckBox
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val textStr = resources.getString(R.string.hello)
        // Fills the placeholder in the hello string with the version text shown on screen.
        val finalStr = String.format(textStr,"2.0.1")
        findViewById<TextView>(R.id.sample_text).text = finalStr

        startButton = findViewById(R.id.start)
        stopButton = findViewById(R.id.stop)
        jumpButton = findViewById(R.id.jump)
        checkAllSites = findViewById(R.id.checkBoxAllSites)
        checkGlobalIP = findViewById(R.id.checkBoxGlobalIP)

        startButton.setOnClickListener{
            startVPN()
        }

        stopButton.setOnClickListener{
            stopVPN()
        }

        jumpButton.setOnClickListener{
            jumpto()
        }

        // Each checkbox starts from the current XNetConf value and writes back on every click;
        // enableButton locks both while the service is running.
        checkAllSites.isChecked = XNetConf.proxyAllSites
        checkAllSites.setOnClickListener{
            XNetConf.proxyAllSites = checkAllSites.isChecked
        }

        checkGlobalIP.isChecked = XNetConf.proxyGlobalIP
        checkGlobalIP.setOnClickListener{
            XNetConf.proxyGlobalIP = checkGlobalIP.isChecked
        }

        // A single intent is reused for start and stop, and setAction replaces its action on each
        // use.
        serviceIntent = Intent(this@MainActivity, XNetService::class.java)

        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, IntentFilter(XNetService.BROADCAST_VPN_STATE))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver)
        super.onDestroy()
    }

    private fun startVPN() {
        // A non-null intent means the user has not yet granted VPN consent; null means consent
        // already exists, so the result handler runs directly as if the user had approved.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null)
        }
    }

    private fun jumpto() {
        val jumpIntent = Intent()
        jumpIntent.setClass(this, MyFlutterActivity::class.java)
        startActivity(jumpIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user refuses the consent dialog, the result is not RESULT_OK and nothing is
        // started.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            waitingForVPNStart = true
            Log.d(TAG, "waiting vpn start")
            // On API 26 and later the service is started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent.setAction("cmdSTART"))
            } else {
                startService(serviceIntent.setAction("cmdSTART"))
            }
        }
    }

    private fun stopVPN() {
        // Stopping is sent as a command that the service itself handles, rather than through
        // stopService.
        startService(serviceIntent.setAction("cmdSTOP"))
    }

    override fun onResume() {
        super.onResume()
        enableButton(!XNetService.isRunning())
    }

    /**
     * Example: while the service is running, enable is false, so start and both checkboxes are
     * disabled and stop is enabled; the proxy options can only change while the service is
     * stopped.
     */
    private fun enableButton(enable: Boolean) {
        if (enable) {
            startButton.isEnabled = true
            stopButton.isEnabled = false
            checkAllSites.isEnabled = true
            checkGlobalIP.isEnabled = true
        }
        else
        {
            startButton.isEnabled = false
            stopButton.isEnabled = true
            checkAllSites.isEnabled = false
            checkGlobalIP.isEnabled = false

        }
        // This overrides the branches above: during a pending start, stop stays disabled even if
        // isRunning already reports true.
        if (waitingForVPNStart) {
            stopButton.isEnabled = false
        }
    }

    companion object {
        /**
         * Matches the consent dialog's result in onActivityResult.
         */
        private var VPN_REQUEST_CODE = 0x0F
        private val TAG = MainActivity::class.java.simpleName
    }
}
