/*
 * Hosts the app's bottom-navigation screens and runs the rental flow between them, swapping
 * fragments in one container and launching the card list, bike scan and password activities for
 * results. Picking a tab clears the back stack and shows a root fragment, while detail screens are
 * pushed onto the back stack, which switches the toolbar up icon between the tinted home drawable
 * and the original navigation icon. The goTo methods keep booking data such as the book id, site
 * type, bike count and card token in fields, which are read back when a launched activity returns.
 * Long-time bookings are posted through MainViewModel, whose view state picks the success or
 * refused screen.
 */
package fr.talnevan.koboo.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.dialog.DialogEnablePasscode
import fr.talnevan.koboo.event.EventDialogEnablePasscode
import fr.talnevan.koboo.fragment.FragmentDiscover
import fr.talnevan.koboo.fragment.FragmentLongRentForm
import fr.talnevan.koboo.fragment.FragmentLongRentPaymentRefused
import fr.talnevan.koboo.fragment.FragmentLongRentPaymentSucces
import fr.talnevan.koboo.fragment.FragmentMenu
import fr.talnevan.koboo.fragment.FragmentMyRentsSwitch
import fr.talnevan.koboo.fragment.FragmentRent
import fr.talnevan.koboo.fragment.FragmentSearchDestination
import fr.talnevan.koboo.fragment.FragmentSummary
import fr.talnevan.koboo.fragment.FragmentTutoBluetoothLocalisation
import fr.talnevan.koboo.fragment.FragmentTutoScan
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.utils.PasscodeHolder
import fr.talnevan.koboo.viewmodel.MainViewModel
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.getDrawableCompat
import timber.log.Timber

class ActivityMain : AbstractActivity(), FragmentManager.OnBackStackChangedListener{

    companion object {

        /**
         * Request codes let onActivityResult tell apart the scan, password change, long-time card
         * and ordinary card results, so they must stay distinct.
         */
        const val REQUEST_SCAN = 2749
        private const val REQUEST_CHANGE_PASS = 3003
        const val REQUEST_CARDS_LONG = 2763
        const val REQUEST_CARDS = 2764
        /**
         * Intent extra holding the menu item id of the tab to open on a fresh launch.
         */
        const val KEY_MENU_ID = "KEY_MENU_ID"

        /**
         * Builds the launch intent; without a menu argument the rent tab opens.
         */
        fun getIntent(context: Context, menu: Int = R.id.menu_rent): Intent =
            Intent(context, ActivityMain::class.java)
                .apply { putExtra(KEY_MENU_ID, menu) }
    }

    /**
     * Toolbar navigation icon captured in onCreate and shown again while the back stack is
     * non-empty.
     */
    private var drawableUp: Drawable? = null

    private var cardToken: String? = null
    private var clientSecret: String? = null

    /**
     * Booking fields filled by goToBankCardList, goToSummary and goToScanBikesLLD, and read when
     * the card list or scanner is launched or returns; typeSite starts as a container site.
     */
    private var bookId = ""
    private var typeSite = SiteType.TYPE_CONTAINER.id
    private var idSite = ""
    private var stripeToken = ""
    private var voucherId: String? = null
    private var nbBikes = 0

    /**
     * Long-time booking body whose stripe_token is set from the chosen card before it is sent;
     * while it is null, a chosen card sends nothing.
     */
    private var postData: PostLongBookableBook? = null
    /**
     * Last tab picked, whose title is restored when the back stack empties.
     */
    private var selectedItem: MenuItem? = null

    private lateinit var viewModel: MainViewModel

    override fun getShowHomeAsUp(): Boolean = true

    override fun getLayoutId(): Int = R.layout.container_bottom_bar

    protected val kodeinInjector = KodeinInjector()

    /**
     * Resolved lazily from kodeinInjector, so it can only be read after inject runs in onCreate.
     */
    private val factory: ViewModelFactory by kodeinInjector.instance()
    /**
     * Caches the menu, map, discover and rent fragments by item id, so reselecting those tabs
     * reuses one instance; the my-rents tab is built anew each time.
     */
    private val fragments = mutableMapOf<Int, Fragment>()

    private val eventEnablePasscode: EventDialogEnablePasscode by injector.instance()

    /**
     * Read when the my-rents tab is built: true opens the rents page and false the books page,
     * unless the intent carries a rent to rate.
     */
    var selectBookScreenNextTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the ViewModelProvider call below, which reads factory.
        kodeinInjector.inject(appKodein())

        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)

        // Only the outcome of sendBookRequest is handled here; other states are ignored.
        viewModel.viewState.observe(this) {
            when (it) {

                is MainViewModel.ViewState.RequestFailed -> goToLongRentPaymentRefused()
                is MainViewModel.ViewState.RequestSucced -> {
                    // Stored before navigating because the success screen takes bookId as its
                    // argument.
                    bookId = it.bookId
                    goToLongRentPaymentSuccess()
                }
            }
        }

        // Captured before the home indicator is replaced below, so onBackStackChanged can put the
        // original icon back.
        drawableUp = (findViewById<View>(R.id.toolbar) as Toolbar).navigationIcon

        getDrawableCompat(R.drawable.home_koboo_2_resgen)?.let { drawable ->
            DrawableCompat.wrap(drawable).let {
                DrawableCompat.setTint(it, getColorCompat(R.color.koboo_arrow_toolbar))
                supportActionBar?.setHomeAsUpIndicator(it)
            }
        }

        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener {
            // Any tab switch drops pushed detail screens, so the tab fragment becomes the root.
            clearBackStack()
            selectedItem = it
            Timber.d("menu " + it.title + " " + it.isChecked)
            // Unknown item ids yield null and change no fragment, yet the listener still returns
            // true.
            val fragment = when (it.itemId) {
                R.id.menu_my_rent -> FragmentMyRentsSwitch().apply {
                    val arguments = Bundle()
                    // A rent to rate forces the rents page and is removed from the intent, so
                    // later selections of this tab fall back to selectBookScreenNextTime.
                    intent.getStringExtra("ARG_ID_RENT_TO_RATE")?.let { rentToRate ->
                        arguments.putInt("ARG_PAGER_INDEX_KEY", FragmentMyRentsSwitch.ARG_PAGER_INDEX_MY_RENTS)
                        arguments.putString("ARG_ID_RENT_TO_RATE", rentToRate)
                        arguments.putString("ARG_OPINION", intent.getStringExtra("ARG_OPINION"))
                        intent.removeExtra("ARG_OPINION")
                        intent.removeExtra("ARG_ID_RENT_TO_RATE")
                    } ?: run {
                        arguments.putInt("ARG_PAGER_INDEX_KEY", if (selectBookScreenNextTime) FragmentMyRentsSwitch.ARG_PAGER_INDEX_MY_RENTS else FragmentMyRentsSwitch.ARG_PAGER_INDEX_MY_BOOKS)
                    }
                    this.arguments = arguments
                }
                R.id.menu_menu -> fragments.getOrPut(it.itemId){ FragmentMenu()}
                R.id.menu_map -> fragments.getOrPut(it.itemId){FragmentSearchDestination()}
                R.id.menu_discover -> fragments.getOrPut(it.itemId){FragmentDiscover()}
                R.id.menu_rent ->fragments.getOrPut(it.itemId){FragmentRent()}

                else -> null
            }?.let { fgm ->
                supportActionBar?.title = it.title.toString()
                switchFragment(fgm)
            }
            true
        }

        // Runs only on a fresh launch; after recreation no tab is clicked here.
        if (savedInstanceState == null) {
            val extraMenu = intent.getIntExtra(KEY_MENU_ID, R.id.menu_rent)
            selectedItem = findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(extraMenu)
            goToMenu(extraMenu)
        }

        // The passcode dialog's answer: true opens the password screen, whose result then ends the
        // rent, and false ends the rent at once.
        disposables.add(eventEnablePasscode.obs.subscribe {
            if (it)
                startActivityForResult(
                    Intent(applicationContext, ActivityChangePassword::class.java),
                    REQUEST_CHANGE_PASS,
                    ActivityOptionsCompat.makeCustomAnimation(
                        applicationContext,
                        R.anim.slide_in_up,
                        R.anim.slide_out_up
                    ).toBundle()
                )
            else onRentComplete()
        })

        // From here on, the toolbar icon and title follow every push and pop.
        supportFragmentManager.addOnBackStackChangedListener(this)

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // After a successful scan, the passcode prompt appears only if PasscodeHolder has no
            // record of asking; that record is stored before the dialog shows, so later scans go
            // straight to the my-rents tab.
            REQUEST_SCAN -> {
                clearBackStack()
                if (resultCode == Activity.RESULT_OK) {
                    if (!PasscodeHolder.hasAskedForPasscode(applicationContext)) {
                        PasscodeHolder.storeHasAskedPasscode(applicationContext)
                        val dialog = DialogEnablePasscode()
                        dialog.show(supportFragmentManager, "enablePasscode")
                    } else {
                        onRentComplete()
                    }
                }
            }

            // Reached from the password screen whatever its result code, and always ends on the
            // my-rents tab.
            REQUEST_CHANGE_PASS -> {
                onRentComplete()
            }

            // A result with no card id shows the success screen directly; with a card id the saved
            // postData is sent, and the view state observer picks success or refusal.
            REQUEST_CARDS_LONG -> {
                clearBackStack()
                if (resultCode == Activity.RESULT_OK ) {
                    val cardId = data?.getStringExtra("ARG_CARD_ID")

                    if (cardId == null){

                        goToLongRentPaymentSuccess()

                    }else{

                        postData?.apply {

                            this.stripe_token = cardId
                            viewModel.sendBookRequest(this)

                        }
                    }

                }
            }

            REQUEST_CARDS -> {
                clearBackStack()
                // Overwritten before the result check, so a result without the extra leaves the
                // token null.
                cardToken = data?.getStringExtra("ARG_STRIPE_TOKEN")
                if (
                    resultCode == Activity.RESULT_OK
                ) {

                    // With camera permission, container sites and sites with Bluetooth on go to
                    // the scanner and other sites to the Bluetooth tutorial; without the
                    // permission the scan tutorial is shown first.
                    if (
                        ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) {

                        if ((typeSite == SiteType.TYPE_CONTAINER.id) || PadlockManagerProxy.isBluetoothEnable(
                                this
                            )
                        ) {
                            goToScanBikes()
                        } else{
                            goToTutoBluetoothLocalisation()
                            }
                    } else {
                        goToTutoScan()
                    }
                }
            }
        }
    }

    /**
     * With pushed screens the arrow pops one; at a tab root it goes to the declared parent
     * activity, and does nothing if there is none.
     */
    override fun onArrowPressed() {
        if (supportFragmentManager.backStackEntryCount > 0)
            onBackPressed()
        else {
            val upIntent = NavUtils.getParentActivityIntent(this)
            if (upIntent != null) {
                // Test whether this action should be implemented by creating a new task for the parent
                // Normally this is implied by the parent <activity> entry having no taskAffinity.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task when
                    // navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                        // Navigate up to the closest parent
                        .startActivities()
                } else {
                    // Navigate up signaling that the app's current task's parent should be finished
                    // if it's no longer needed to maintain a correct back stack. Let the parent
                    // activity determine that policy.
                    NavUtils.navigateUpTo(this, upIntent)
                }
            }
        }
    }


    /**
     * A non-empty stack shows the original navigation icon; an empty one restores the tinted home
     * icon and the current tab's title, replacing any title set by showFragmentWithTitle.
     */
    override fun onBackStackChanged() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportActionBar?.setHomeAsUpIndicator(drawableUp)
        } else {

            getDrawableCompat(R.drawable.home_koboo_2_resgen)?.let { drawable ->
                DrawableCompat.wrap(drawable).let {
                    DrawableCompat.setTint(it, getColorCompat(R.color.koboo_arrow_toolbar))
                    supportActionBar?.setHomeAsUpIndicator(it)
                }
            }
            supportActionBar?.title = selectedItem?.title


        }
    }

    private fun clearBackStack(immediate: Boolean = true) {
        val fm = supportFragmentManager
        // The count is read once, so three entries give three pops and zero entries give the empty
        // range 0..-1; non-immediate pops are only scheduled.
        for (i in 0..(fm.backStackEntryCount - 1)) {
            if (immediate) {
                fm.popBackStackImmediate()
            } else {
                fm.popBackStack()
            }
        }
    }

    /**
     * Pushes the fragment, then sets the title; popping back to the root brings back the tab
     * title.
     */
    fun showFragmentWithTitle(fragment: Fragment, title: String) {
        switchFragmentWithBackStack(fragment)
        supportActionBar?.title = title
    }

    private fun switchFragmentWithBackStack(fragment: Fragment) {
        setHomeAsUp()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container_framelayout, fragment)
        // Every detail screen is pushed under the same name, and clearBackStack removes them one
        // entry at a time.
        transaction.addToBackStack("cards")
        transaction.commit()
    }

    fun switchFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Replaces without adding to the back stack, so tab roots are never popped.
        transaction.replace(R.id.container_framelayout, fragment, "main")
        transaction.commit()
    }

    /**
     *  @selectBookScreenNextTime : gère l'affiche du ID ou liste de locations dans l'écran mes locations
     */
    fun goToMenu(menu: Int, selectBookScreenNextTime: Boolean? = null, rentToRateID : String? =null) {
        // The flag is stored before the click, so the my rents fragment built by this click
        // reads the new value.
        selectBookScreenNextTime?.let { this.selectBookScreenNextTime = it }
        // Clicks the item view inside the bottom bar so the selection listener runs as if tapped;
        // if no view has that id, nothing happens.
        val menuItem = findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(menu)
        menuItem?.performClick()

    }

    /**
     * Saves the booking data for the scanner and returnToBankCardList; a null siteType keeps the
     * previous typeSite, which picks the request code: long-time sites report to
     * REQUEST_CARDS_LONG and all others to REQUEST_CARDS.
     */
    fun goToBankCardList(
        bookId: String,
        voucherId: String?,
        clientSecret: String?,
        nbBikes: Int,
        idSite: String,
        stripeToken: String,
        siteType: SiteType? = null,
        postData: PostLongBookableBook? = null

    ) {
        this.bookId = bookId
        this.voucherId = voucherId
        this.nbBikes = nbBikes
        this.idSite = idSite
        this.clientSecret = clientSecret
        this.stripeToken = stripeToken
        this.postData = postData
        siteType?.let { this.typeSite = it.id }
        startActivityForResult(
            ActivityListCards.getIntent(this, nbBikes, this.bookId, this.clientSecret, this.stripeToken),
            if (typeSite == SiteType.TYPE_LONG_TIME.id) REQUEST_CARDS_LONG else REQUEST_CARDS
        )
    }

    /**
     * Relaunches the card list with the fields saved by the last goToBankCardList or goToSummary
     * call.
     */
    fun returnToBankCardList() {
        startActivityForResult(
            ActivityListCards.getIntent(this, nbBikes, bookId, clientSecret, stripeToken),
            if (typeSite == SiteType.TYPE_LONG_TIME.id) REQUEST_CARDS_LONG else REQUEST_CARDS
        )
    }

    /**
     * Resets voucherId and bookId so values from an earlier booking are not passed to the card
     * list or scanner.
     */
    fun goToSummary(nbBikes: Int, uuidSite: String, typeSite: Int) {
        this.typeSite = typeSite
        this.nbBikes = nbBikes
        this.voucherId = null
        this.bookId = ""
        switchFragmentWithBackStack(FragmentSummary.newInstance(nbBikes, uuidSite))
    }

    fun goToScanBikes() {
        // A missing card token is passed as an empty string.
        startActivityForResult(
            ActivityScanBike.getIntent(
                applicationContext,
                cardToken ?: "",
                bookId,
                nbBikes,
                typeSite,
                voucherId,
                idSite
            ), REQUEST_SCAN
        )
    }

    /**
     * Forces the long-time site type and a single bike; idSite is passed straight through and not
     * stored.
     */
    fun goToScanBikesLLD(bookId: String, idSite: String) {
        this.bookId = bookId
        this.typeSite = SiteType.TYPE_LONG_TIME.id
        startActivityForResult(
            ActivityScanBike.getIntent(
                applicationContext,
                cardToken ?: "",
                bookId,
                1,
                typeSite,
                voucherId,
                idSite
            ), REQUEST_SCAN
        )
    }

    private fun goToTutoScan() {
        switchFragmentWithBackStack(FragmentTutoScan.newInstance(nbBikes, bookId))
    }

    fun goToTutoBluetoothLocalisation() {
        // Container sites skip the tutorial and scan at once, matching the check in the
        // REQUEST_CARDS branch.
        if (typeSite != SiteType.TYPE_CONTAINER.id)
            switchFragmentWithBackStack(
                FragmentTutoBluetoothLocalisation.newInstance(
                    nbBikes,
                    bookId
                )
            )
        else
            goToScanBikes()
    }


    fun goToLongRentForm(request: LongTimeBookRequest) {
        switchFragmentWithBackStack(FragmentLongRentForm.getInstance(request))
    }

    private fun goToLongRentPaymentSuccess(){
        switchFragmentWithBackStack(FragmentLongRentPaymentSucces().apply {
            arguments =  FragmentLongRentPaymentSucces.getBundle(bookId)
        })
    }

    private fun goToLongRentPaymentRefused(){
        switchFragmentWithBackStack(FragmentLongRentPaymentRefused())
    }


    /**
     * Every finished rent lands on the my-rents tab, whose page follows selectBookScreenNextTime.
     */
    private fun onRentComplete() {
        goToMenu(R.id.menu_my_rent)
    }
}
