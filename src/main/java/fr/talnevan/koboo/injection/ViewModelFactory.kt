/*
 * Creates ViewModels for ViewModelProvider by matching the requested class and passing in the API
 * clients that model needs. The factory keeps the three clients it was given and hands them to the
 * ViewModels it creates. A class that isn't listed still yields a GeoVeloViewModel.
 */
package fr.talnevan.koboo.injection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fr.talnevan.koboo.rest.GeoVeloApi
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.viewmodel.DestinationViewModel
import fr.talnevan.koboo.viewmodel.GeoVeloViewModel
import fr.talnevan.koboo.viewmodel.LongRentPaymentSuccessViewModel
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel
import fr.talnevan.koboo.viewmodel.LongTimeRentViewModel
import fr.talnevan.koboo.viewmodel.MainViewModel

class ViewModelFactory(private val api: GeoVeloApi, private val kobooApi: KobooApi,
                       private val kobooApiLogged: KobooApiLogged) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The when compares Class objects by equality, so only the exact listed classes match; a
        // subclass falls to the else branch.
        return when (modelClass) {
            // DestinationViewModel takes no API client.
            DestinationViewModel::class.java -> DestinationViewModel() as T
            GeoVeloViewModel::class.java -> GeoVeloViewModel(api) as T
            LongTimeRentViewModel::class.java -> LongTimeRentViewModel(kobooApi) as T
            // Only this model receives both the plain and the logged-in Koboo API.
            LongRentRequestViewModel::class.java -> LongRentRequestViewModel(kobooApi, kobooApiLogged) as T
            LongRentPaymentSuccessViewModel::class.java -> LongRentPaymentSuccessViewModel(kobooApiLogged) as T
            MainViewModel::class.java -> MainViewModel(kobooApiLogged) as T
            else -> GeoVeloViewModel(api) as T
        }
    }
}
