package app.beacon

import app.beacon.core.api.models.Badge

import kotlin.comparisons.compareValues

/** Orders badges by their shown-order. */
internal val byShownOrder: Comparator<Badge> =
    Comparator { a, b -> compareValues(a.shownOrder, b.shownOrder) }
