package com.ixririo.imaquickrecord.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.databinding.ActivityImaLoginBinding
import com.ixririo.imaquickrecord.ima.ClipboardCredentialImport
import com.ixririo.imaquickrecord.ima.ImaCredentialsParser
import com.ixririo.imaquickrecord.ima.ImaKeyPageOpener
import com.ixririo.imaquickrecord.ima.KnowledgeBaseItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Guided login, started for a result from Settings: the guide panel leads to the key page (in
 * WeChat, the browser, the IMA app or the web panel); credentials come from the clipboard, then
 * the knowledge base is picked. Ends with RESULT_OK once credentials are saved.
 */
class ImaLoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImaLoginBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImaLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.btnOpenInWechat.setOnClickListener { openInWechat() }
        binding.btnOpenInWechatFromWeb.setOnClickListener { openInWechat() }
        binding.btnWebLoginSecondary.setOnClickListener { showWeb(true) }
        binding.btnHideWeb.setOnClickListener { showWeb(false) }
        binding.btnOpenLocalIma.setOnClickListener { openLocalIma() }
        binding.btnOpenKeyPage.setOnClickListener {
            if (ImaKeyPageOpener.open(this)) toast(getString(R.string.key_page_opened))
        }
        binding.btnClipboardFallback.setOnClickListener { importFromClipboard() }
        binding.btnClipboardInWeb.setOnClickListener { importFromClipboard() }

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                binding.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
    }

    private fun showWeb(show: Boolean) {
        binding.panelWeb.visibility = if (show) View.VISIBLE else View.GONE
        binding.panelGuide.visibility = if (show) View.GONE else View.VISIBLE
        if (show && binding.webView.url == null) binding.webView.loadUrl(ImaKeyPageOpener.KEY_PAGE_URL)
    }

    /** Copies the share text; WeChat opens when it is installed, where the link can be tapped. */
    private fun openInWechat() {
        val cm = getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("ima", getString(R.string.wechat_share_text)))
        val launch = packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE)
        if (launch != null) {
            startActivity(launch)
            toast(getString(R.string.wechat_share_opened))
        } else {
            toast(getString(R.string.wechat_not_installed))
        }
        binding.tvAfterWechatHint.visibility = View.VISIBLE
    }

    private fun openLocalIma() {
        val launch = packageManager.getLaunchIntentForPackage(IMA_PACKAGE)
        if (launch == null) {
            toast(getString(R.string.local_ima_not_found))
            return
        }
        startActivity(launch)
        toast(getString(R.string.local_ima_help))
    }

    private fun importFromClipboard() {
        when (val result = ClipboardCredentialImport.readAndParse(this)) {
            is ClipboardCredentialImport.Result.Success -> {
                ImaQuickRecordApp.instance.securePrefs.saveOpenApiCredentials(result.clientId, result.apiKey)
                toast(
                    getString(
                        R.string.clipboard_parsed_detail,
                        ImaCredentialsParser.mask(result.clientId),
                        ImaCredentialsParser.mask(result.apiKey),
                    ),
                )
                fetchAndPickKnowledgeBase()
            }
            ClipboardCredentialImport.Result.Empty,
            ClipboardCredentialImport.Result.ShareTextOnly -> toast(getString(R.string.clipboard_empty))
            ClipboardCredentialImport.Result.ParseFailed -> toast(getString(R.string.clipboard_need_both))
        }
    }

    private fun fetchAndPickKnowledgeBase() {
        val prefs = ImaQuickRecordApp.instance.securePrefs
        binding.progressBarGuide.visibility = View.VISIBLE
        binding.tvLoginHintGuide.setText(R.string.login_fetching_kb)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { SettingsActivity.fetchKnowledgeBases(prefs) }
            binding.progressBarGuide.visibility = View.GONE
            binding.tvLoginHintGuide.setText(R.string.login_hint)
            result.onSuccess { list ->
                if (list.isEmpty()) {
                    toast(getString(R.string.kb_empty))
                    done()
                    return@onSuccess
                }
                AlertDialog.Builder(this@ImaLoginActivity)
                    .setTitle(R.string.kb_picker_title)
                    .setItems(list.map { it.name }.toTypedArray()) { _, which -> choose(list[which]) }
                    .setOnCancelListener { done() }
                    .show()
            }.onFailure { e ->
                AlertDialog.Builder(this@ImaLoginActivity)
                    .setTitle(R.string.kb_error_title)
                    .setMessage(getString(R.string.kb_auth_failed_hint) + "\n\n" + (e.message ?: e.toString()))
                    .setPositiveButton(R.string.retry) { _, _ -> fetchAndPickKnowledgeBase() }
                    .setNegativeButton(R.string.kb_pick_later) { _, _ -> done() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    private fun choose(item: KnowledgeBaseItem) {
        val prefs = ImaQuickRecordApp.instance.securePrefs
        prefs.saveKnowledgeBase(item.id, item.name)
        // As in Settings, choosing a knowledge base also turns auto-upload on.
        prefs.autoUpload = true
        toast(getString(R.string.ima_connected))
        done()
    }

    private fun done() {
        setResult(RESULT_OK)
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val WECHAT_PACKAGE = "com.tencent.mm"
        private const val IMA_PACKAGE = "com.tencent.ima"
    }
}
