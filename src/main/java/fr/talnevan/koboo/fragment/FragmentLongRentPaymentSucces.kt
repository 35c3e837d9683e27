/*
 * Shows the confirmation screen after a long-term rental payment. Once the view model reports its
 * books as updated, the fragment looks up the pickup date and site for the book id from its
 * arguments, then fills a highlighted recap and a contract reminder. fetchBooks runs last, after
 * the observer is attached, and the end button returns to the rentals menu of ActivityMain.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.viewmodel.LongRentPaymentSuccessViewModel
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.toMillis
import java.text.SimpleDateFormat
import java.util.Date

class FragmentLongRentPaymentSucces : AbstractFragmentLogged() {

    private val factory by kodeinInjector.instance<ViewModelFactory>()
    private lateinit var viewModel: LongRentPaymentSuccessViewModel

    companion object {
        /**
         * This key must match the one read in the observer; if the argument is missing, the lookup
         * gets an empty string as the id.
         */
        fun getBundle(bookId: String) = Bundle().apply { putString("ARG_ID_BOOK", bookId) }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_long_rent_payment_succes
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, factory).get(LongRentPaymentSuccessViewModel::class.java)

        requireView().findViewById<Button>(R.id.buttonEnd).setOnClickListener {
            (activity as ActivityMain).goToMenu(R.id.menu_my_rent)
        }

        viewModel.booksUptated.observe(viewLifecycleOwner, Observer {
            // Only a true value fills the texts. A false update, or a null pair from
            // getBookDateAndSite, leaves the layout as inflated.
            if (it) {
                // No locale is passed, so the day and month names come from the device's default
                // locale.
                val dateFormatter = SimpleDateFormat("EEEE dd MMMM yyyy")
                val idBook = arguments?.getString("ARG_ID_BOOK") ?: ""

                viewModel.getBookDateAndSite(idBook)?.let {
                    val date = it.first
                    val infoSite = it.second

                    // If the site is null, the recap uses empty strings for its name and address,
                    // and the whole text is passed with the primary colour to the span helper.
                    requireView().findViewById<TextView>(R.id.recap).text = SpanTextUtils.getSpanForTextAndColor(
                            getString(
                                R.string.payment_success_payment_retrive_bike,
                                dateFormatter.format(Date(date.toMillis())),
                                infoSite?.name ?: "",
                                infoSite?.address ?: ""
                            ),
                            requireContext().getColorCompat(R.color.koboo_primary)
                    )

                    requireView().findViewById<TextView>(R.id.message).text = getString(
                            R.string.payment_success_dont_forget_contract,
                            infoSite?.validation_delivery_text ?: ""
                    )
                }
            }
        })

        viewModel.fetchBooks(requireContext())
    }
}
