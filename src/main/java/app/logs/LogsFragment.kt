/*
 * Lists log files and lets the user open one in a WebView overlay or share it. setupViews loads
 * the entries on the IO dispatcher, then switches to Main to attach the adapter and the back
 * button. Tapping an item calls openLog, which shows the overlay, reads the file on IO and loads
 * its text on Main. hideLogsOrGoBack closes that overlay first and navigates back only when the
 * overlay is already hidden.
 */
package app.logs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import bl.FragmentLogsBinding
import com.telriro.premiumhelper.PremiumHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sl.LogRepository
import tl.LogListAdapter
import wl.LogModel

class LogsFragment: Fragment() {

  /**
   * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var binding: FragmentLogsBinding

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment manager adds the returned root to the container
    // itself.
    binding = FragmentLogsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews()
  }

  private fun setupViews() {
    // When the fragment is detached nothing is loaded, so the list stays empty.
    context?.let { context ->
      lifecycleScope.launch(Dispatchers.IO) {
        val logList = LogRepository.getLogs(context)
        val listAdapter = LogListAdapter(logList, object :
          LogListAdapter.OnItemClickListener {
          override fun onItemClick(item: LogModel) {
            openLog(item)
          }
        })
        // Views may only be touched on the main thread, so the loaded list is handed back here.
        withContext(Dispatchers.Main) {
          binding.rvList.layoutManager = LinearLayoutManager(
            binding.rvList.context,
            LinearLayoutManager.VERTICAL,
            false
          )
          binding.rvList.adapter = listAdapter

          // Set inside the coroutine, so the back button has no listener until the logs finish
          // loading.
          binding.ivBack.setOnClickListener { hideLogsOrGoBack() }
        }
      }
    }
  }


  // Closes the open log view if it is shown, otherwise navigates back.
  fun hideLogsOrGoBack() {
    if (binding.logsOpenLayout.isVisible) {
      binding.logsOpenLayout.isVisible = false
      binding.ivShareLog.isVisible = false
      // Clearing history and loading a blank page drops the previous log's text from the WebView.
      binding.wvLogData.clearHistory()
      binding.wvLogData.loadUrl("about:blank")
    } else {
      activity?.onBackPressedDispatcher?.onBackPressed()
    }
  }



  private fun openLog(item: LogModel) {
    binding.ivShareLog.isVisible = true
    binding.logsOpenLayout.isVisible = true
    // Set again on each open, so sharing always targets the log opened last.
    binding.ivShareLog.setOnClickListener { shareLogFile(item.path) }

    lifecycleScope.launch(Dispatchers.IO) {
      val log = readLogText(item.path)
      withContext(Dispatchers.Main) {
        // Content is loaded as plain text, so the log is shown as written, one row per line.
        binding.wvLogData.loadDataWithBaseURL(null, log, "text/plain", "UTF-8", null)
      }
    }
  }


  /**
   * Returns an empty string when detached from a context or when reading fails. readLine strips
   * line breaks, so each line gets its break back.
   */
  private suspend fun readLogText(logPath: String): String {
    if (context == null) return ""
    val file = File(logPath)
    val text = StringBuilder()
    try {
      val br = BufferedReader(FileReader(file))
      var line: String?
      while (br.readLine().also { line = it } != null) {
        text.append(line).append('\n')
      }
      br.close()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return text.toString()
  }

  private fun shareLogFile(logPath: String) {
    context?.let { context ->
      val authority = context.packageName + ".com.telriro.premiumhelper.share"
      // The authority must match a FileProvider declared for the app, or getUriForFile throws
      // IllegalArgumentException.
      val fileUri: Uri = FileProvider.getUriForFile(
        context,
        authority,
        File(logPath)
      )
      val shareIntent = Intent(Intent.ACTION_SEND)
      shareIntent.type = "text/plain"
      // EXTRA_STREAM passes the file as a content URI rather than as inline text.
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
      val chooser = Intent.createChooser(shareIntent, "Share Logs File")

      // The check uses the send intent, not the chooser; when no app can handle it, a toast is
      // shown instead.
      if (shareIntent.resolveActivity(context.packageManager) != null) {
        PremiumHelper.getInstance().ignoreNextAppStart()
        startActivity(chooser)
      } else {
        Toast.makeText(
          context,
          "No app available to handle this action",
          Toast.LENGTH_SHORT
        ).show()
      }
    }
  }

}
