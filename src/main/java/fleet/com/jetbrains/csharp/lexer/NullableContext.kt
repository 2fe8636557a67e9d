/*
 * Three-valued setting for the nullable context: Default, Enabled or Disabled.
 */
package fleet.com.jetbrains.csharp.lexer

internal enum class NullableContext {
  Default,
  Enabled,
  Disabled
}
