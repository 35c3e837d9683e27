package fr.velnerel.rxtools.ext

import android.graphics.Point
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Extensions of [Observable]
 */

fun <T : Any> Observable<T>.fromComputation(): Observable<T> = this.subscribeOn(Schedulers.computation())

fun <T : Any> Observable<T>.toComputation(): Observable<T> = this.observeOn(Schedulers.computation())

fun <T : Any> Observable<T>.fromIO(): Observable<T> = this.subscribeOn(Schedulers.io())

fun <T : Any> Observable<T>.toIO(): Observable<T> = this.observeOn(Schedulers.io())

fun <T : Any> Observable<T>.toMainThread(): Observable<T> = this.observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.fromIOToMain(): Observable<T> = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * An [Observable] that emits a notification about keyboard visibility changes.
 *
 * With a threshold set to 100dp, we can filter out small changes in layout size which may not be keyboard
 * events.
 */
@SuppressWarnings("all") fun AppCompatActivity.keyboardVisibilityChanges(): Observable<Boolean> {
    // Starts as hidden, so a keyboard already open at subscription is reported on the first layout
    // pass.
    var actualSate = false
    val notifier = BehaviorSubject.create<Boolean>()
    // 100dp in pixels; at density 3.0 this is 300px, so smaller height losses are not counted as a
    // keyboard.
    val threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics)
    val display = windowManager.defaultDisplay
    val screenSize = Point()
    display.getSize(screenSize)
    val screenHeight = screenSize.y
    val r = Rect()
    var viewTreeObserver: ViewTreeObserver? = window.decorView.viewTreeObserver

    val onGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
        window.decorView.getWindowVisibleDisplayFrame(r)
        // Screen height minus visible frame height, e.g. 1920 - 1100 = 820px, which is over a
        // 300px threshold.
        val keyboardHeight = screenHeight - (r.bottom - r.top)
        val isShow = keyboardHeight >= threshold
        // Emits only on a change of state, so repeated layout passes with the keyboard still open
        // send nothing.
        if (actualSate xor isShow) {
            actualSate = isShow
            notifier.onNext(isShow)
        }
    }

    val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY) fun clear() {
            // The observer taken before the decor view was attached is dead now, its listener on
            // the current one.
            viewTreeObserver = window.decorView.viewTreeObserver
            // A dead ViewTreeObserver throws when used, so removal is done only while it is alive.
            if (viewTreeObserver!!.isAlive) {
                viewTreeObserver!!.removeOnGlobalLayoutListener(onGlobalListener)
            }
            lifecycle.removeObserver(this)
            // Completing lets subscribers end when the activity is destroyed, and the observer is
            // removed so it is not kept.
            notifier.onComplete()
        }
    }

    // A stored observer may have died since it was fetched; a fresh one is taken from the decor
    // view.
    if (!viewTreeObserver!!.isAlive) {
        viewTreeObserver = window.decorView.viewTreeObserver
    }

    viewTreeObserver!!.addOnGlobalLayoutListener(onGlobalListener)
    lifecycle.addObserver(lifecycleObserver)

    // Disposing the last subscriber removes both listeners (replay(1).refCount() shares them and
    // gives a later subscriber the current state); onTerminateDetach drops references held by the
    // chain, and hide() keeps callers from reaching the subject.
    return notifier.doOnDispose {
        viewTreeObserver = window.decorView.viewTreeObserver
        if (viewTreeObserver!!.isAlive) {
            viewTreeObserver!!.removeOnGlobalLayoutListener(onGlobalListener)
        }
        lifecycle.removeObserver(lifecycleObserver)
    }.replay(1).refCount().onTerminateDetach().hide()

}
