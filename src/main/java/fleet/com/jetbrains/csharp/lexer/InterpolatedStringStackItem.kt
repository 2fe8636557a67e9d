/*
 * Lists the bracket and interpolated-string kinds a nesting stack can record.
 */
package fleet.com.jetbrains.csharp.lexer

enum class InterpolatedStringStackItem {
  Brace,
  Bracket,
  Parenth,
  RegularInterpolatedString,
  VerbatimInterpolatedString,
  RawInterpolatedString
}
