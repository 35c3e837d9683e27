/*
 * Shows the page given by the KEY_URL argument in a WebView with JavaScript enabled. A progress
 * bar is shown while each page loads and hidden when it finishes. If the argument is missing,
 * nothing is loaded.
 */
package fr.talnevan.koboo.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import fr.talnevan.koboo.R
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import kotlinx.android.synthetic.main.fragment_web.*

class FragmentWeb : AbstractFragment() {

    //region Lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val url = arguments?.getString("KEY_URL")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Loads tapped links in this same WebView, so navigation stays in the fragment.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // progressBar is reached with ?. because the synthetic view can be null once the
                // fragment's view is gone.
                progressBar?.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar?.gone()
            }
        }

        url?.let { webView.loadUrl(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the WebView's resources when the view hierarchy is torn down.
        webView.destroy()
    }
    //endregion

    //region Methods
    override fun getLayoutId(): Int = R.layout.fragment_web
    //endregion
}
