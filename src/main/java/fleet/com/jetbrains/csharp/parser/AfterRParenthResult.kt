/*
 * Classifies what a closing parenthesis ended: a cast, a lambda, a deconstruction assignment or an
 * unknown case.
 */
package fleet.com.jetbrains.csharp.parser

enum class AfterRParenthResult {
  ExplicitCast,
  Lambda,
  Unknown,
  DeconstructionAssignment
}
