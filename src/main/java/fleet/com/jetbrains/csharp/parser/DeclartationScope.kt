/*
 * Lists four declaration scopes, declared in order from File through Type and Body to Statement.
 */
package fleet.com.jetbrains.csharp.parser

enum class DeclartationScope {
  File,
  Type,
  Body,
  Statement
}
