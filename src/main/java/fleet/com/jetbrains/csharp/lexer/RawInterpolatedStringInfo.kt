/*
 * Immutable description of a raw interpolated string: its line form, dollar count and quote count.
 */
package fleet.com.jetbrains.csharp.lexer

internal data class RawInterpolatedStringInfo(val isMultiLine : Boolean,
                                              val dollarSignCount : Int,
                                              val quoteCount : Int)
