/*
 * Shows bookable books in a list that is refreshed from the API into Realm and then drawn from
 * Realm. On each resume it shows a loading view and, when there is network, fetches the books and
 * replaces every stored BookableBook with the response. It then builds the adapter, and live Realm
 * flowables feed it books and sites. Tapping a book checks its date, requests the book, and passes
 * the returned client secret and site details to the activity's bank card screen. The second
 * adapter action goes straight to bike scanning.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.adapter.AdapterMyBooks
import fr.talnevan.koboo.dialog.AbstractDialog
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentErrorTooEarly
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentLoading
import fr.talnevan.koboo.dialog.DialogErrorNoContainerFound
import fr.talnevan.koboo.dialog.DialogErrorNotEnoughBike
import fr.talnevan.koboo.dialog.DialogErrorRent
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.model.ResponseBookableBook
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.rxkotlin.addTo
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_my_books.*
import timber.log.Timber
import java.net.HttpURLConnection

class FragmentMyBooks : AbstractFragmentLogged() {

    override fun getLayoutId(): Int = R.layout.fragment_my_books

    /**
     * Injected under the "stripetoken" tag and passed unchanged to goToBankCardList.
     */
    private val stripeToken: String by kodeinInjector.instance("stripetoken")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // Fetching here reloads the list each time the fragment comes back to the foreground, not
        // only on first creation.
        fetchData()
    }

    /**
     * Without network the API is skipped, and the list is built from whatever Realm already holds.
     */
    private fun fetchData() {
        showProgress()
        if (activity?.hasNetwork == true) {
            queryMyBooks()
        } else {
            initAdapter()
        }
    }

    private fun setListeners() {
        swipeRefreshLayoutBooks.setOnRefreshListener {
            if (activity?.hasNetwork == true) {
                queryMyBooks()
            } else {
                // An offline pull-to-refresh only stops the spinner and reloads nothing.
                swipeRefreshLayoutBooks.isRefreshing = false
            }
        }
    }

    private fun showProgress() {
        recyclerViewMyBook?.hide()
        loadingView.setLoading()
        loadingView.show()
    }

    /**
     * The safe cast means nothing is refreshed if the adapter is missing or of another type, but
     * the list is still shown and the loader hidden.
     */
    private fun showList(list: RealmResults<BookableBook>) {
        (recyclerViewMyBook?.adapter as? AdapterMyBooks)?.refreshData(list)
        recyclerViewMyBook?.show()
        loadingView.gone()
    }

    private fun queryMyBooks() {
        val renterId = getString(R.string.renter_id_velnerel)
        oneTimeDisposable.add(
            kobooApiLogged
                .getBookableBooks(renterId)
                .fromIOToMain()
                .subscribe({ result: retrofit2.adapter.rxjava2.Result<List<BookableBook>>? ->
                    result?.response()?.body()?.let {
                        // The data is stored only when there is both a body and a non-error
                        // result. Deleting all books and then inserting in one transaction makes
                        // the store match the server's list exactly, so books the server no longer
                        // returns are dropped.
                        if (result.isError.not()) {
                            realm?.executeTransaction { transactionRealm ->
                                transactionRealm.where(BookableBook::class.java).findAll().deleteAllFromRealm()
                                transactionRealm.insertOrUpdate(it)
                            }
                        }
                    }
                    // initAdapter runs on success, on an empty or error response and on failure,
                    // so the loading state always ends and cached data is shown.
                    initAdapter()
                }, {
                    Timber.e("Error queryMyBooks $it")
                    initAdapter()
                })
        )
    }

    private fun initAdapter() {
        swipeRefreshLayoutBooks.isRefreshing = false
        recyclerViewMyBook?.layoutManager = LinearLayoutManager(context)

        //query
        val queryBooksFlowable = realm!!.where(BookableBook::class.java).sort(
            "date",
            Sort.ASCENDING
        ).greaterThan("date", 0L).findAll().asFlowable()
        // Only books with a date above 0 are kept, sorted by date ascending. Both queries are live
        // flowables, so later Realm writes such as queryMyBooks' transaction make them emit again.
        val queryStationsFlowable = realm!!.where(Site::class.java).findAll().asFlowable()
        recyclerViewMyBook?.let {
            // The adapter starts with empty lists that the subscriptions below fill. The first
            // callback looks the book up by id and requests it only if the date check passes.
            it.adapter = AdapterMyBooks(arrayListOf(),
                arrayListOf(),
                { id ->
                    val realBook = realm!!.where(BookableBook::class.java).equalTo("id", id).findFirst()

                    val startRent = checkIfWeCanStartRent(realBook)

                    if (startRent) {
                        getBook(id)
                    }
                }, { idBook, idStation ->
                    getBookLLD(idBook, idStation)
                })
        }

        queryBooksFlowable.subscribe({
            // When no dated books are left, the activity switches to FragmentMyRents instead of
            // showing an empty list.
            if (it.size == 0) {
                (activity as? ActivityMain)?.switchFragment(
                    FragmentMyRents()
                )
            } else {
                showList(it)
            }
        }, {
            Timber.e(it)
        }).addTo(oneTimeDisposable)

        queryStationsFlowable.subscribe({
            (recyclerViewMyBook?.adapter as? AdapterMyBooks)?.refreshSites(it)
        }, {
            Timber.e(it)
        }).addTo(oneTimeDisposable)
    }

    private fun checkIfWeCanStartRent(realBook: BookableBook?): Boolean {
        var ok = false

        realBook?.let {
            // Times are compared in seconds. For example, with now at 1000 and a date of 1600, the
            // too-early dialog opens and false is returned. A null date counts as 0 and passes,
            // and a null book returns false with no dialog.
            val currentTime = System.currentTimeMillis() / 1000
            if (currentTime < (it.date ?: 0)) {
                childFragmentManager.beginTransaction().add(
                    DialogBikeRentBookableRentErrorTooEarly.newInstance(it.date ?: 0),
                    "dialog_bike_rent_bookable_rent_error_too_early"
                ).commitAllowingStateLoss()
            } else {
                ok = true
            }
        }

        return ok
    }


    private fun getBook(idBook: String) {
        val dialog = showDialogLoading()

        // The loading dialog is dismissed on both the success and the error path.
        startQuery(kobooApiLogged.getBookableBook(idBook), object : NetworkRequestCallback<ResponseBookableBook> {

            override fun onSuccess(result: ResponseBookableBook) {
                dialog.dismiss()

                // The site is matched locally by site_id. If none matches, a null siteType is
                // passed, and a null nb_bikes or site_id falls back to 0 or "".
                val site = realm!!.where(Site::class.java).findAll().firstOrNull { it.id == result.book.site_id }

                (activity as ActivityMain).goToBankCardList(
                    idBook,
                    null,
                    result.client_secret,
                    result.book.nb_bikes ?: 0,
                    result.book.site_id ?: "",
                    stripeToken,
                    site?.siteType
                )
            }

            override fun onError(result: retrofit2.adapter.rxjava2.Result<ResponseBookableBook>) {
                dialog.dismiss()

                // A 404 shows the no-container dialog and a 400 shows not-enough-bikes. Any other
                // code, including no response at all, shows the generic dialog with the error
                // message.
                when (result.response()?.code()) {
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        showDialogNoContainerFound()
                    }
                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                        showDialogErrorNotEnough()
                    }
                    else -> {
                        Timber.e(result.error())
                        showDialogGenericError(result.error()?.message ?: "")
                    }
                }
            }
        })
    }

    /**
     * Unlike getBook, this path does no date check and no server request.
     */
    private fun getBookLLD(idBook: String, idSite: String) {
        (activity as ActivityMain).goToScanBikesLLD(idBook, idSite)
    }

    private fun showDialogLoading(): AbstractDialog {
        val dialog = DialogBikeRentBookableRentLoading()
        // commitAllowingStateLoss lets the dialog be added even after the fragment's state is
        // saved, though it can then be lost on restore.
        childFragmentManager.beginTransaction().add(dialog, "dialog_loading").commitAllowingStateLoss()
        return dialog
    }

    private fun showDialogNoContainerFound() {
        childFragmentManager.beginTransaction().add(DialogErrorNoContainerFound(), "dialog_no_container_found").commitAllowingStateLoss()
    }

    private fun showDialogErrorNotEnough() {
        childFragmentManager.beginTransaction().add(DialogErrorNotEnoughBike(), "dialog_error_not_enough").commitAllowingStateLoss()
    }

    private fun showDialogGenericError(errorMessage: String) {
        childFragmentManager.beginTransaction().add(
            DialogErrorRent.getDialog(errorMessage),
            "dialog_generic_error"
        ).commitAllowingStateLoss()
    }
}
