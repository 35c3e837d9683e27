/*
 * Enumerates three route choices: safer, recommended and faster, in that declared order.
 */
package fr.talnevan.koboo.model.geovelo

enum class ROUTE_TYPE {
    SAFER, RECOMMENDED, FASTER
}
