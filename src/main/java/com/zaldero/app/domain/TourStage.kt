/*
 * Names the three tour stages, declared in the order rooms, tasks, finish.
 */
package com.zaldero.app.domain

enum class TourStage { ROOMS, TASKS, FINISH }
