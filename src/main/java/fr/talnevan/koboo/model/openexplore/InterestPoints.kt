/*
 * Wraps a list of Point objects under the interestPoints property.
 */
package fr.talnevan.koboo.model.openexplore

class InterestPoints(val interestPoints: List<Point>)
