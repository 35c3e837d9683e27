/*
 * Lets a renter report a problem by mail. Two spinners offer a fixed list of reasons and the
 * padlock labels of bikes in open rents, and the send button reads the last known location when it
 * can before building the message. The recipient is the stored site's mail address when one is
 * set, otherwise a default from resources. The mail is handed to a mail app for a result, and the
 * screen closes as soon as that app returns.
 */
package fr.talnevan.koboo.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import fr.talnevan.koboo.R
import fr.talnevan.koboo.adapter.AdapterSpinner
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_sos.*

class ActivitySos : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.title = getString(R.string.sos_title)
        initContent()
    }

    // Whatever result code the mail app returns, the report is treated as done and the screen
    // closes.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_EMAIL) {
            finish()
        }
    }

    private fun initContent() {
        //spinner avec motif d'email
        val motives = ArrayList<String>()
        motives.add(getString(R.string.sos_bike_broken))
        motives.add(getString(R.string.sos_bike_stolen))
        motives.add(getString(R.string.sos_tire_tire))
        motives.add(getString(R.string.sos_padlock_out_of_service))
        motives.add(getString(R.string.sos_other))
        val adapterSpinnerMotive = AdapterSpinner(this, motives)
        spinnerMotive.adapter = adapterSpinnerMotive

        //spinner avec les vélos
        val bikes = ArrayList<String>()
        // A rent counts as open when its end date is 0 or null. Sorting by start date puts the
        // oldest open rent first in the bike spinner.
        val rents = realm?.where(Rent::class.java)?.equalTo("end_date", 0L)?.or()?.isNull("end_date")?.sort("start_date")?.findAll()
        if (!rents.isNullOrEmpty()) {
            for (rent in rents) {
                // A rent whose bike is not in the local store adds no label, so the spinner can
                // list fewer bikes than there are open rents.
                val bikeDb = realm?.where(Bike::class.java)?.equalTo("id", rent.bike_id)?.findFirst()
                bikeDb?.let {
                    val label = getString(R.string.sos_bike_number_label, it.padlock_number)
                    bikes.add(label)
                }
            }
        }
        val adapterSpinnerBike = AdapterSpinner(this, bikes)
        spinnerBike.adapter = adapterSpinnerBike
        //envoi de l'email
        buttonSend.setOnClickListener { getLocation() }
    }

    private fun getLocation() {
        //si le gps est activé et qu'on a l'autorisation
        if (isGpsEnable()
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // Both checks must pass before asking for the last known fix; otherwise, or when the
            // fix cannot be read, the mail goes out without a location.
            LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnCompleteListener { sendEmail(if (it.isSuccessful) it.result else null) }
        } else {
            sendEmail()
        }
    }

    private fun sendEmail(location: Location? = null) {
        buttonSend.startAnimation()
        var mailTo = getString(R.string.sos_email)
        val idSite = PreferenceUtils.getRenterInfoID(this)
        // The renter info ID is looked up as a site id. The default address stays when that id is
        // absent, matches no stored site, or the site's mail is null or blank.
        if (idSite != null) {
            val site: Site? = realm?.where(Site::class.java)?.equalTo("id", idSite)?.findFirst()
            if (site?.email != null && !site.email!!.isBlank()) {
                mailTo = site.email!!
            }
        }
        val type = spinnerMotive.selectedItem.toString()
        //Si plusieurs vélo on permet de choisir à quel vélo le mail correspond
        // With no open rent or no stored bike the list is empty and the bike line stays blank.
        val bike = spinnerBike.selectedItem?.toString() ?: ""
        //Message du mail
        val message = edittextMessage.text.toString()

        //Mise en forme
        val sb = StringBuilder()
        // The bike label goes first, so when it is empty the message starts with a blank line.
        sb.append(bike).append("\n")
        sb.append(getString(R.string.sos_problem_motive)).append(" : ").append(type).append("\n")
        sb.append(getString(R.string.sos_message_title)).append(" : ").append(message).append("\n")

        if (location != null) {
            // %s on a Double uses its plain toString, so latitude 45.9 and longitude 6.1 give
            // loc:45.9,6.1 whatever the device locale.
            val geocode = String.format("https://www.google.com/maps?q=loc:%s,%s", location.latitude, location.longitude)
            sb.append(getString(R.string.sos_localisation)).append(geocode)
        }
        val subject = getString(R.string.sos_email_subject)
        //Pour obtenir uniquement les applis de mail
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // SENDTO with a bare mailto URI matches only mail apps. The recipient travels in
        // EXTRA_EMAIL rather than in the URI.
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo))
        // With no mail app installed, only a toast is shown and the screen stays open.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(emailIntent, REQUEST_CODE_EMAIL)
        } else {
            Toast.makeText(applicationContext, R.string.generic_no_application_for_action, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isGpsEnable(): Boolean {
        // Only the GPS provider is checked, so with GPS off the mail goes out without a location
        // even if other providers are on.
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sos
    }

    override fun getShowHomeAsUp(): Boolean {
        return true
    }

    companion object {
        private const val REQUEST_CODE_EMAIL = 1
    }
}
