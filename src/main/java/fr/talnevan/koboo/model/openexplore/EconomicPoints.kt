/*
 * Wraps a list of Point objects under the economicPoints property.
 */
package fr.talnevan.koboo.model.openexplore

class EconomicPoints(val economicPoints: List<Point>)
