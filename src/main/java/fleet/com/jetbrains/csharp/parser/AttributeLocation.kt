/*
 * Attribute targets, with None used when there is no target.
 */
package fleet.com.jetbrains.csharp.parser

enum class AttributeLocation {
  Assembly,
  Module,

  Type,
  Return,
  Method,
  Field,
  Event,
  Parameter,
  Property,
  TypeParameter,
  None
}
