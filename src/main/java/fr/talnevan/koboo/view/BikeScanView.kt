package fr.talnevan.koboo.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R

/**
 * Widget affichant le nom d'un vélo et son icône, colorée selon l'état de configuration.
 */
class BikeScanView : FrameLayout {

    private val textViewNameBike: TextView
    private val imageViewBike: ImageView

    private var startColor = ContextCompat.getColor(context, R.color.koboo_primary)
    private var endColor = ContextCompat.getColor(context, R.color.koboo_gray)

    private var colorAnimation: ValueAnimator? = null

    /**
     * Starts unconfigured, so a newly built view shows a gray icon and a disabled name.
     */
    private var currentState: StateBike = StateBike.NOT_CONFIGURE

    enum class StateBike {
        NOT_CONFIGURE,
        IN_CONFIGURATION,
        CONFIGURE
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Récupère les attributs personnalisé.

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BikeScanView)
        // Title is null when the attribute is absent, which leaves the name text empty.
        val title = typedArray.getString(R.styleable.BikeScanView_bikeTitle)

        typedArray.recycle()

        // The layout must be inflated into this view before the two findViewById calls below.
        inflate(context,R.layout.bike_scan_view, this)

        textViewNameBike = findViewById(R.id.textViewNameBike)
        imageViewBike = findViewById(R.id.imageViewBike)

        textViewNameBike.text = title

        initViewsWithConfiguration()
    }

    fun setConfigurationState(state : StateBike) {
        currentState = state
        initViewsWithConfiguration()
    }

    private fun initViewsWithConfiguration() {
        if(currentState == StateBike.NOT_CONFIGURE) {
            textViewNameBike.isEnabled = false

            // Mettre la vue en gris
            colorAnimation?.cancel()
            // The pulse is cancelled just before, so no later animation frame can overwrite this
            // gray filter.
            imageViewBike.setColorFilter(endColor)
        } else if(currentState == StateBike.IN_CONFIGURATION) {
            // While in configuration the icon pulses from primary to gray and back, 800 ms each
            // way, repeating until a later state change cancels it. A pulse already running is
            // cancelled first, so none is left behind.
            colorAnimation?.cancel()
            colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor)
            colorAnimation?.repeatCount = ValueAnimator.INFINITE
            colorAnimation?.repeatMode = ValueAnimator.REVERSE
            colorAnimation?.duration = 800

            colorAnimation?.addUpdateListener { animator -> imageViewBike.setColorFilter(animator.animatedValue as Int) }

            colorAnimation?.start()

            // Bouger la vue de gris à orange
            textViewNameBike.isEnabled = true
        } else if(currentState == StateBike.CONFIGURE) {
            // Mettre la vue en orange
            textViewNameBike.isEnabled = true

            colorAnimation?.cancel()
            // As in the gray state, the pulse is stopped before the fixed primary color is
            // applied.
            imageViewBike.setColorFilter(ContextCompat.getColor(context, R.color.koboo_primary))
        }

    }

}
