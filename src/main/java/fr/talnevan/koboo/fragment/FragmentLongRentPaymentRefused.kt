package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain

class FragmentLongRentPaymentRefused : AbstractFragmentLogged() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_long_rent_payment_refused
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the host to be ActivityMain. Any other host, or no host at all, makes
        // the click throw.
        view.findViewById<Button>(R.id.buttonChooseAnotherCard).setOnClickListener {
            (activity as ActivityMain).returnToBankCardList()
        }
    }


}
