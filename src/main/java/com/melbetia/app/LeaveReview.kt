/*
 * Wraps a review-leaving callback and its fixed arguments into a plain no-argument function.
 */
package com.melbetia.app

import androidx.compose.runtime.MutableState

// Binds the review-leaving action to the view model and the screen state it updates.
private class LeaveReview(private val vm: CatcherViewModel,
                          private val reviewFromLibraryState: MutableState<Boolean>,
                          private val screenState: MutableState<Screen>,
                          private val leaveReview: (CatcherViewModel, MutableState<Boolean>,
                                                    MutableState<Screen>) -> Unit) : () -> Unit {
    /**
     * Every call passes the same captured view model and state holders to the stored callback.
     */
    override fun invoke() = leaveReview(vm, reviewFromLibraryState, screenState)
}
