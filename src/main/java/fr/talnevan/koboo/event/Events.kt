/*
 * Holds one shared instance of each event, created when the object is first accessed. Senders call
 * set and receivers subscribe to obs on the same instance, which is how the dialogs and screens
 * exchange values. Only trailsAndPointsGotEvents replays its latest value to new subscribers. All
 * the others drop values sent while nobody is subscribed.
 */
package fr.talnevan.koboo.event

object Events {

    val trailsAndPointsGotEvents: EventTrailAndPointGot = EventTrailAndPointGot()
    val dialogCancelRentEvents: EventDialogCancelRent = EventDialogCancelRent()
    val renterInfoChoseEvents: EventDialogChooseRenterInfo = EventDialogChooseRenterInfo()
    val searchRenterInfoEvents: EventRenterInfoSearch = EventRenterInfoSearch()
    val chooseRenterInfoEvents: EventRenterInfoChoose = EventRenterInfoChoose()
    val eventBikeNumberType = EventBikeNumberType()
    val eventRentBike = EventRentBike()
    val eventRetrySendRent = EventRetrySendRent()
    val eventRetrySendEndRent = EventRetrySendRentEnd()
    val eventErrorLocationValidate = EventErrorLocationValidate()
    val eventEnableGps = EventEnableGps()
    val eventCancelConnect = EventCancelConnect()
    val eventRetryUnlock = EventRetryUnlock()
    val eventNbTryForDiscoverServiceIsOut = EventNbTryForDiscoverServiceIsOut()
    val eventClickClose = EventClickClose()
    /**
     * The waiting dialog's home button sets true here.
     */
    val dialogWaitingUserEvent = EventWaitingUser()
    val dialogUserFeedbackEvents = EventUserFeedback()
}
