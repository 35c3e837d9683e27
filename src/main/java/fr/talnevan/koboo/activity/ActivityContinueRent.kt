package fr.talnevan.koboo.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.velnerel.kotlintools.ext.getColorCompat

/**
 * Opened by the end-of-location push (extras ARG_ID_SITE, ARG_ID_RENT): shows the rent's bike and
 * leads to My rents, where the rent is continued or ended.
 */
class ActivityContinueRent : AbstractActivity() {

    override fun getLayoutId(): Int = R.layout.dialog_happy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown ARG_ID_RENT leaves rent null, which ends in bike 0 below.
        val rent = realm?.where(Rent::class.java)?.equalTo("id", intent.getStringExtra("ARG_ID_RENT"))?.findFirst()
        // A rent or bike not stored yet shows bike 0, as the My rents list does.
        val bikeNumber = realm?.where(Bike::class.java)?.equalTo("id", rent?.bike_id)?.findFirst()?.number ?: 0
        findViewById<TextView>(R.id.textViewHappy).text = SpanTextUtils.getSpanForTextAndColor(
            getString(R.string.my_rent_bike_number_label, bikeNumber), getColorCompat(R.color.koboo_primary))
        findViewById<Button>(R.id.buttonValidate).setOnClickListener {
            // Opens the main screen on the My rents tab; finishing takes this dialog off the back
            // stack.
            startActivity(ActivityMain.getIntent(this, R.id.menu_my_rent))
            finish()
        }
        // Closing only finishes, without going anywhere.
        findViewById<ImageView>(R.id.imageViewClose).setOnClickListener { finish() }
    }
}
