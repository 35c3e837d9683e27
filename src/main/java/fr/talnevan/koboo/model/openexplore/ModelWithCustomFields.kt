package fr.talnevan.koboo.model.openexplore

/**
 * Marks a model which has custom fields.
 */
interface ModelWithCustomFields
