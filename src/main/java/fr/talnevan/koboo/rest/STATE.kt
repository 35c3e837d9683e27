/*
 * Five plain constants with no data; nothing here restricts transitions between them.
 */
package fr.talnevan.koboo.rest

enum class STATE {
    NOT_STARTED,
    STARTED,
    ERROR,
    CAN_CONTINUE,
    COMPLETE;

}
