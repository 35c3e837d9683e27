/*
 * Posts a long-term booking through KobooApiLogged and reports the outcome to observers of
 * viewState: either the new book's id or a failure. The request goes through fromIOToMain and is
 * held in oneTimeDisposable. That container is cleared in onCleared, so a request still running
 * when the ViewModel ends is disposed.
 */
package fr.talnevan.koboo.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class MainViewModel(
    private val kobooApiLogged: KobooApiLogged
) : ViewModel() {

    val viewState = MutableLiveData<ViewState>()

    private val oneTimeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        oneTimeDisposable.clear()
    }

    /**
     * Books a monthly long-term rent with the card chosen in the card list.
     */
    fun sendBookRequest(postData: PostLongBookableBook) {
        kobooApiLogged.postLongBookableBook(postData)
            .fromIOToMain()
            .subscribe({
                val book = it.response()?.body()
                // Success needs both a Result that is not an error and a body. An error result, or
                // an empty body, posts RequestFailed.
                if (!it.isError && book != null) {
                    viewState.postValue(ViewState.RequestSucced(book.book.id))
                } else {
                    viewState.postValue(ViewState.RequestFailed)
                }
            }, {
                // Errors raised by the stream itself are logged and then reported the same way as
                // failed responses.
                Timber.e(it)
                viewState.postValue(ViewState.RequestFailed)
            })
            .addTo(oneTimeDisposable)
    }

    sealed class ViewState {
        object RequestFailed : ViewState()
        data class RequestSucced(val bookId: String) : ViewState()
    }
}
