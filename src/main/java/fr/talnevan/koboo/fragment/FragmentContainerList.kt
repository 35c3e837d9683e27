/*
 * Shows every Site stored in Realm, sorted by name, in a RecyclerView, and narrows the list as
 * search text arrives. onActivityCreated sets up the layout manager, a divider and the adapter,
 * whose click callback pushes the tapped site's id into Events.chooseRenterInfoEvents. It then
 * subscribes to Events.searchRenterInfoEvents and swaps the adapter's data for a case-insensitive
 * name match. The adapter binds each row's title, an availability text chosen by site type and
 * bike count, a title colour and a marker image chosen by availability. realm must be non-null
 * when the activity is created.
 */
package fr.talnevan.koboo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat.getColor
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType.TYPE_FREE_FLOATING
import fr.talnevan.koboo.model.SiteType.TYPE_LONG_TIME
import fr.talnevan.koboo.model.SiteType.TYPE_NO_LOCK
import fr.talnevan.koboo.model.drawableId
import fr.talnevan.koboo.model.unavailableDrawableId
import fr.talnevan.koboo.utils.SpanTextUtils.getSpanForTextAndColor
import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_container_list.*
import kotlinx.android.synthetic.main.item_container.view.*

class FragmentContainerList : AbstractFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_container_list
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerViewRenterInfo.layoutManager = LinearLayoutManager(context)
        // These are live Realm results, and the adapter is built with auto-update on, so rows
        // refresh when stored sites change.
        val containers: RealmResults<Site> =
            realm!!.where(Site::class.java).findAll().sort("name")
        recyclerViewRenterInfo.apply {
            addItemDecoration(
                DividerItemDecoration(this@FragmentContainerList.context, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(requireContext().getDrawableCompat(R.drawable.separator)!!)
                }
            )
            // The adapter uses this context only to resolve strings and colours while binding
            // rows.
            adapter = ContainerAdapter(containers, requireContext().applicationContext, listener = { containerUuid ->
                Events.chooseRenterInfoEvents.set(containerUuid)
            })
            invalidateItemDecorations()
        }
        // Each search text runs a fresh sorted query and replaces the adapter's collection.
        // Because the view and the cast are both nullable, an event that arrives after the view is
        // gone does nothing. The subscription is held in oneTimeDisposable.
        oneTimeDisposable.add(Events.searchRenterInfoEvents.obs.subscribe {
            val containerSearch: RealmResults<Site> =
                realm!!.where(Site::class.java).contains("name", it, Case.INSENSITIVE)
                    .findAll().sort("name")
            (recyclerViewRenterInfo?.adapter as ContainerAdapter?)?.updateData(containerSearch)
        })
    }

    class ContainerViewHolder(view: View) : RecyclerView.ViewHolder(view)


    // The true passed to the superclass turns on auto-updates. A null listener leaves row clicks
    // with no effect.
    class ContainerAdapter(
        containers: RealmResults<Site>,
        val context: Context,
        val listener: ((containerUuid: String) -> Unit)? = null
    ) : RealmRecyclerViewAdapter<Site, ContainerViewHolder>(containers, true) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContainerViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_container, parent, false)
            return ContainerViewHolder(itemView)
        }

        /**
         * A null item falls through every type check below, so it gets the "none" text, the
         * primary title colour, the generic unavailable marker and an empty id.
         */
        override fun onBindViewHolder(holder: ContainerViewHolder, position: Int) {
            // recherche du Model
            val container = getItem(position)

            // Nom du container
            holder.itemView.textViewContainerTitle.text = container?.name

            // Description du container
            if (container?.siteType == TYPE_LONG_TIME) holder.itemView.textViewBikeInfos.gone() else {
                // Long-time sites hide the description. Every other type shows it, and the
                // branches below pick its text.
                holder.itemView.textViewBikeInfos.show()
                // For no-lock sites the count picks the text. 0 gives the no-bike message coloured
                // through a span, more than 1 gives the plural format with the count, and any
                // other count, such as 1, gives the singular text.
                if (container?.siteType == TYPE_NO_LOCK) {
                    if (container.nb_bike_available == 0) holder.itemView.textViewBikeInfos.text =
                        getSpanForTextAndColor(
                            context.getString(R.string.container_no_bike_available),
                            getColor(context, R.color.koboo_primary)
                        )
                    else if (container.nb_bike_available > 1) holder.itemView.textViewBikeInfos.text =
                        context.getString(
                            R.string.container_nb_free_bike_plurial_format,
                            container.nb_bike_available
                        )
                    else holder.itemView.textViewBikeInfos.text =
                        context.getString(R.string.container_nb_free_bike_single)
                } else if (container?.siteType == TYPE_FREE_FLOATING) {
                    // This is the same three-way choice as the no-lock branch.
                    if (container.nb_bike_available == 0) holder.itemView.textViewBikeInfos.text =
                        getSpanForTextAndColor(
                            context.getString(R.string.container_no_bike_available),
                            getColor(context, R.color.koboo_primary)
                        )
                    else if (container.nb_bike_available > 1) holder.itemView.textViewBikeInfos.text =
                        context.getString(
                            R.string.container_nb_free_bike_plurial_format,
                            container.nb_bike_available
                        )
                    else holder.itemView.textViewBikeInfos.text =
                        context.getString(R.string.container_nb_free_bike_single)
                } else if ((container?.nb_bike_available ?: 0) >= 1) {
                    // Other site types with at least one bike show bikes and stands, e.g. 3 bikes
                    // and 10 stands feed 3 and 10 into the format.
                    holder.itemView.textViewBikeInfos.text =
                        context.getString(
                            R.string.container_nb_free_bike_plurial_format_with_nb_stands,
                            container?.nb_bike_available ?: 0,
                            container?.nb_stands ?: 1
                        )
                } else {
                    // Reached when another type has no bikes (count 0) or when the item is null.
                    holder.itemView.textViewBikeInfos.text =
                        context.getString(R.string.container_nb_free_bike_none)
                }
            }

            // This check runs after the description is set, so an unavailable site's text is
            // always replaced by the unavailable message, whatever its type, and its title turns
            // grey. A null item does not match, because null == false is false.
            if (container?.is_available == false) {
                holder.itemView.textViewContainerTitle.setTextColor(getColor(context, R.color.grey_font))
                holder.itemView.textViewBikeInfos.text = context.getString(R.string.container_unavailable)
            } else
                holder.itemView.textViewContainerTitle.setTextColor(getColor(context, R.color.koboo_primary))

            // Image du container
            val drawableId = when {
                // A non-null site takes its marker from its type, using the normal or the
                // unavailable variant depending on is_available.
                container == null -> R.drawable.marker_site_unavailable_resgen
                container.is_available -> container.siteType.drawableId
                else -> container.siteType.unavailableDrawableId
            }

            holder.itemView.markerStyleSiteImageView.setImageResource(drawableId)

            // A null item yields an empty id, so a click on it still calls the listener, with "".
            val uuid = container?.id ?: ""
            holder.itemView.setOnClickListener( { listener?.invoke(uuid) } )
        }
    }
}
