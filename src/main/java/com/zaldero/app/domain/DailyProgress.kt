package com.zaldero.app.domain

data class DailyProgress(val completed: Int, val available: Int) {
    val total = completed + available
    /**
     * A zero total gives 0 instead of NaN; 3 completed and 1 available gives 0.75.
     */
    val fraction = if (total == 0) 0f else completed.toFloat() / total
}
