/*
 * Refreshes the local store of bookable books from the server after a long rent payment, and looks
 * up a book's date and site in that store. One Realm instance, opened when the view model is
 * built, serves both methods. onCleared closes it and drops the reference, after which lookups
 * return null. fetchBooks reports a finished refresh by setting booksUptated to true.
 */
package fr.talnevan.koboo.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import timber.log.Timber

class LongRentPaymentSuccessViewModel(
    private var kobooApiLogged: KobooApiLogged
) : ViewModel() {

    private var realm: Realm? = Realm.getDefaultInstance()

    protected var oneTimeDisposable: CompositeDisposable = CompositeDisposable()

    val booksUptated = MutableLiveData(false)

    fun fetchBooks(context: Context) {
        val renterId = context.getString(R.string.renter_id_velnerel)
        val disposable = kobooApiLogged.getBookableBooks(renterId)
            .fromIOToMain()
            .subscribe({
                val list = it?.response()?.body()
                // Nothing is written when the body is null or the result is flagged as an error,
                // so the stored books stay as they were.
                if (list != null && !it.isError) {
                    // Delete and insert run in one transaction, so the stored list is replaced as
                    // a whole and books the server no longer returns disappear.
                    realm?.executeTransaction { realm ->
                        realm.where(BookableBook::class.java).findAll().deleteAllFromRealm()
                        realm.insertOrUpdate(list)
                        booksUptated.postValue(true)
                    }
                }
            }, {
                Timber.e("Error queryMyBooks $it")
            })
        oneTimeDisposable.add(disposable)
    }

    fun getBookDateAndSite(bookId: String): Pair<Long, Site?>? {
        val book = realm?.where(BookableBook::class.java)?.equalTo("id", bookId)?.findFirst()
        val site = realm?.where(Site::class.java)?.equalTo("id", book?.site_id)?.findFirst()
        // A book that isn't found still gives a pair, with date 0L.
        if (realm != null) {
            return (book?.date ?: 0L) to site
        }
        return null
    }

    override fun onCleared() {
        super.onCleared()
        realm?.close()
        realm = null
    }
}
