/*
 * Lists the two outcomes that follow a skip: abort or continue.
 */
package fleet.com.jetbrains.csharp.parser

enum class PostSkipAction {
  Abort,
  Continue
}
