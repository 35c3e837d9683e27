/*
 * Checks rules and small views of renting. It covers the time limiter built from opening hours,
 * long-rent start days, duration prices, time and price formatting, slot prices with vouchers, and
 * how the site store and site list behave after syncs. Most checks build model objects directly
 * and call their methods. The last two tests run ActivitySplash to sync sites from the test server
 * into Realm, then use ActivityChooseRenterInfo's searchable list.
 */
package fr.talnevan.koboo.rent

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.wdullaer.materialdatetimepicker.time.Timepoint
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.ext.getPrice
import fr.talnevan.koboo.fragment.FragmentContainerList
import fr.talnevan.koboo.ext.getTime
import fr.talnevan.koboo.model.RentDuration
import fr.talnevan.koboo.model.Schedule
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.Slot
import fr.talnevan.koboo.model.Voucher
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter.TimeRange
import fr.talnevan.koboo.view.SlotsView
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Calendar
import android.view.View

class RentRulesTest : AppTest() {

    /**
     * A Timepoint at h:m with zero seconds.
     */
    private fun t(h: Int, m: Int) = Timepoint(h, m, 0)

    @Test
    fun openingHoursLimitTheBookingTime() {
        // A day cut at noon: either half is allowed, bounds included; other times snap to a bound.
        val split = DoubleRangeTimePointLimiter(TimeRange(t(9, 0), t(12, 30)), TimeRange(t(14, 0), t(18, 30)))
        // 12:30, the end of the morning range, is allowed; 13:00, in the gap, is not.
        assertFalse(split.isOutOfRange(t(12, 30), 0, Timepoint.TYPE.MINUTE))
        assertTrue(split.isOutOfRange(t(13, 0), 0, Timepoint.TYPE.MINUTE))
        // 7:00 comes before both ranges and goes to 9:00, and 20:00 comes after both and goes to
        // 18:30. 13:00 goes to 12:30, 30 minutes away against 60 to 14:00. 15:00 is allowed and
        // stays.
        assertEquals(listOf(t(9, 0), t(18, 30), t(12, 30), t(15, 0)),
            listOf(t(7, 0), t(20, 0), t(13, 0), t(15, 0)).map { split.roundToNearest(it, null, Timepoint.TYPE.MINUTE) })
        // Overlapping ranges make one, a lone second range stands alone.
        assertFalse(DoubleRangeTimePointLimiter(TimeRange(t(10, 0), t(16, 0)), TimeRange(t(8, 0), t(12, 0))).isOutOfRange(t(9, 0), 0, Timepoint.TYPE.MINUTE))
        // With no first range, 6:00 rounds up to the second range's start, 8:00.
        assertEquals(t(8, 0), DoubleRangeTimePointLimiter(null, TimeRange(t(8, 0), t(12, 0))).roundToNearest(t(6, 0), null, Timepoint.TYPE.MINUTE))

        // A long-term site open on Mondays only offers the Mondays of the coming year as start days.
        val mondays = Site(business_hours = RealmList<Schedule>().apply { add(Schedule("h", day = 1, is_open = true)) }).longRentSelectableStartDaysWithinThisYear
        // One open schedule, day 1. A year holds 52 or 53 of any weekday, so the count is checked
        // as a range, and every date must be a Monday.
        assertTrue(mondays.size in 52..53 && mondays.all { it[Calendar.DAY_OF_WEEK] == Calendar.MONDAY })
        // A site with no business hours offers no start day.
        assertEquals(0, Site().longRentSelectableStartDaysWithinThisYear.size)
    }

    @Test
    fun pricesAndDurations() {
        val year = RentDuration("d", "year", 2, can_be_paid_monthly = true, mechanical_price = 48000, electric_price = 72000)
        // Two years gives 24 months. price(true) is the whole electric price, 72000, and
        // price(false, true) is the mechanical price paid monthly: 48000 / 24 = 2000.
        assertEquals(listOf(24, 72000, 2000), listOf(year.monthCount(), year.price(true), year.price(false, true)))
        // Not payable monthly, so there is no monthly price.
        assertNull(RentDuration("m", "month", 1, mechanical_price = 4000).price(false, true))
        // No electric price is set, so the electric price is null.
        assertNull(RentDuration("m", "month", 1, mechanical_price = 4000).price(true))
        // Minutes to text: 45 gives "45 min", 65 gives "1h5" with unpadded minutes, and 120 gives
        // "2h".
        assertEquals(listOf("45 min", "1h5", "2h"), listOf(45, 65, 120).map { it.getTime() })
        // 0 shows the free label, 12.5 keeps two decimals, and a whole 12 shows none.
        assertEquals(listOf(app.getString(R.string.container_price_free), "12.50€", "12€"), listOf(0f, 12.5f, 12f).map { it.getPrice(app) })

        // The slots' cumulated prices for 2 bikes, less a one-shot voucher slot by slot, or a percentage.
        val slots = listOf(Slot(0, 30, 100), Slot(1, 30, 100), Slot(2, 60, 150))
        val view = SlotsView(app)
        // Reads the price text of the first three rows of the timeline.
        fun prices() = (0 until 3).map { view.findViewById<android.view.ViewGroup>(R.id.linearLayoutTimeline).getChildAt(it).findViewById<TextView>(R.id.textViewPrice).text.toString() }
        view.initWithSlots(slots, 2, -1)
        // Cumulative prices for 2 bikes: 2 × 100 = 200 shows 2€, 200 + 200 = 400 shows 4€, and 400
        // + 2 × 150 = 700 shows 7€.
        assertEquals(listOf("2€", "4€", "7€"), prices())
        view.initWithSlots(slots, 2, -1, Voucher(type = Voucher.VoucherType.ONE_SHOT.ordinal, value = 150))
        // Each total, less the smaller of 150 and one bike's running price: 200 − 100, 400 − 150
        // and 700 − 150.
        assertEquals(listOf("1€", "2.50€", "5.50€"), prices())
        view.initWithSlots(slots, 2, -1, Voucher(type = Voucher.VoucherType.SUBSCRIPTION.ordinal, percent = 20f))
        // 20% off each total: 80% of 200, 400 and 700.
        assertEquals(listOf("1.60€", "3.20€", "5.60€"), prices())
    }

    @Test
    fun theStoreReplacesSitesByIdAndSearchesThemIgnoringCaseSorted() {
        // Two syncs at two starts, the server renaming a site in between: the site is replaced.
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        // Consumes the activity the splash started, so the next run's start is read separately.
        nextStarted()
        // The server renames s-blois before the second sync.
        server.sites.first { it["id"].asString == "s-blois" }.addProperty("name", "Tours Nord")
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        nextStarted()
        Realm.getDefaultInstance().use { realm ->
            assertEquals(server.sites.size.toLong(), realm.where(Site::class.java).count())
            assertEquals("Tours Nord", realm.where(Site::class.java).equalTo("id", "s-blois").findFirst()!!.name)
        }

        val choose = Robolectric.buildActivity(ActivityChooseRenterInfo::class.java).setup().get()
        val item = choose.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        // The search view exists only once the search item is expanded.
        item.expandActionView()
        waitUntil { choose.findViewById<RecyclerView>(R.id.recyclerViewRenterInfo)?.childCount ?: 0 > 0 }
        (item.actionView as SearchView).setQuery("tours", false)
        val list = choose.findViewById<RecyclerView>(R.id.recyclerViewRenterInfo)
        fun names() = (0 until list.adapter!!.itemCount).map { (list.adapter as FragmentContainerList.ContainerAdapter).getItem(it)!!.name }
        // Waits until the first row is no longer Amboise Plage, a sign the filter has been
        // applied.
        waitUntil { names().first() != "Amboise Plage" }
        // "tours" matches ignoring case and anywhere in the name, Joué-lès-Tours included, sorted
        // by name, with the renamed site among them.
        assertEquals(listOf("Joué-lès-Tours", "Tours Gare", "Tours Guinguette", "Tours Halles", "Tours Nord"), names())
    }

    @Test
    fun aSiteRowReusedAfterALongTermSiteShowsItsBikes() {
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        nextStarted()
        val choose = Robolectric.buildActivity(ActivityChooseRenterInfo::class.java).setup().get()
        choose.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).expandActionView()
        waitUntil { choose.findViewById<RecyclerView>(R.id.recyclerViewRenterInfo)?.adapter != null }
        val list = choose.findViewById<RecyclerView>(R.id.recyclerViewRenterInfo)
        val adapter = list.adapter as FragmentContainerList.ContainerAdapter
        fun position(id: String) = (0 until adapter.itemCount).first { adapter.getItem(it)!!.id == id }
        // One view holder is bound to s-avertin, then to s-gare, as RecyclerView reuse would. The
        // bike info must be visible again after the second bind.
        val row = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(row, position("s-avertin"))
        adapter.onBindViewHolder(row, position("s-gare"))
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.textViewBikeInfos).visibility)
    }
}
