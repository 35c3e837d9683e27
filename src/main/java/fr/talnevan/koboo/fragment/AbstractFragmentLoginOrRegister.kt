/*
 * Shows the login-or-register choice. Its two buttons hand control to the host activity, and a
 * terms line is styled and opens the terms page in a web screen. Subclasses can change only the
 * font used for the terms link.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.text.style.UnderlineSpan
import android.widget.Button
import android.widget.TextView

import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

import com.binaryfork.spanny.Spanny

import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityWeb
import fr.talnevan.koboo.model.CustomTypefaceSpan

abstract class AbstractFragmentLoginOrRegister : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_login_or_register

    private lateinit var buttonLogin: Button
    private lateinit var buttonRegister: Button
    private lateinit var textViewAcceptCGU: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Views are looked up here because onCreateView has already inflated the layout by this
        // point.
        buttonLogin = requireView().findViewById(R.id.buttonLogin)
        buttonRegister = requireView().findViewById(R.id.buttonRegister)
        textViewAcceptCGU = requireView().findViewById(R.id.textViewAcceptCGU)

        // The host must be an ActivityLoginOrRegister, or the cast throws on click.
        buttonLogin.setOnClickListener {
            (activity as ActivityLoginOrRegister).showLogin()
        }
        buttonRegister.setOnClickListener {
            (activity as ActivityLoginOrRegister).showRegister()
        }

        // The terms label is inserted into the format string, then the same label text is found
        // twice so underline and font land on the same range.
        textViewAcceptCGU.text = Spanny(getString(R.string.login_cgu_format, getString(R.string.login_cgu)))
                .findAndSpan(getString(R.string.login_cgu)) {
                    UnderlineSpan()
                }
                .findAndSpan(getString(R.string.login_cgu)) {
                    CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), getFontForCGU()))
                }
        // The whole TextView is clickable, not only the underlined label.
        textViewAcceptCGU.setOnClickListener {
            startActivity(
                ActivityWeb.getIntent(
                    context = requireContext(),
                    linkId = R.string.webview_url_cgu,
                    titleId = R.string.menu_cgu

                )
            )
        }
    }

    @FontRes
    open fun getFontForCGU(): Int {
        return R.font.quicksand_medium
    }
}
