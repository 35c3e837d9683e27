/*
 * Shows a SquareLoading indicator above a text, switching between a loading state and an empty
 * state. Both texts come from the loadingText and emptyText XML attributes or from the setters.
 * setLoading and setEmpty show or hide the indicator and copy the matching stored text into the
 * text view.
 */
package fr.talnevan.koboo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import fr.talnevan.koboo.R
import io.github.yuweiguocn.lib.squareloading.SquareLoading

/**
 * Un widget qui grouppe à la fois un SquareLoading au centre et un texte associé en dessous du SquareLoading
 */
class LoadingView : LinearLayout {

    private var loadingText: String? = null
    private var emptyText: String? = null

    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int = 0) {
        orientation = VERTICAL

        LinearLayout.inflate(context, R.layout.loading_view, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyle, 0)

        loadingText = typedArray.getString(R.styleable.LoadingView_loadingText)
        emptyText = typedArray.getString(R.styleable.LoadingView_emptyText)

        typedArray.recycle()

        // A view starts in the loading state, its texts empty when built in code.
        setLoading()
    }

    /**
     * The setters only store the text; it appears at the next setLoading or setEmpty call.
     */
    fun setEmptyText(text: String) {
        emptyText = text
    }

    fun setEmptyText(text: Int) {
        emptyText = resources.getString(text)
    }

    fun setLoadingText(text: String) {
        loadingText = text
    }
    fun setLoadingText(text: Int) {
        loadingText = resources.getString(text)
    }

    /**
     * Looks up the views by id on each call, so it works at any time after init has inflated the
     * layout.
     */
    fun setLoading() {
        findViewById<SquareLoading>(R.id.loadingProgressBar).visibility = View.VISIBLE
        this.setText(loadingText)
    }

    /**
     * GONE rather than INVISIBLE, so the indicator takes no layout space.
     */
    fun setEmpty() {
        findViewById<SquareLoading>(R.id.loadingProgressBar).visibility = View.GONE
        this.setText(emptyText)
    }

    private fun setText(text: String?) {
        findViewById<TextView>(R.id.loadingTextView).text = text
    }
    private fun setText(text: Int) {
        findViewById<TextView>(R.id.loadingTextView).setText(text)
    }

}
