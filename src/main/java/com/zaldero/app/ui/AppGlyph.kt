package com.zaldero.app.ui

/**
 * AboutAction uses STAR, INFO and LOCK; renaming them breaks it.
 */
enum class AppGlyph {
    SEARCH, TRASH, TIMER, PLAY, PAUSE, CLOSE, RIGHT, LEFT, PLUS, CHECK, HOME, ROOMS, CHART, STAR,
    ENERGY, TROPHY, CALENDAR, BULB, CLEAN, BED, SOFA, FRIDGE, WASHER, PLANT, BATH, BOX, LAYERS,
    SETTINGS, BELL, LOCK, INFO, MAIL, SORT, PROFILE, LANGUAGE
}
