package com.tortafen.golfcar.business.repository

/**
 * A result that holds exactly one of two values.
 */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()
}
