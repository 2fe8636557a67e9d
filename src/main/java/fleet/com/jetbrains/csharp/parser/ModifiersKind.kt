/*
 * Lists three modifier states: none, possibly present, or plainly present.
 */
package fleet.com.jetbrains.csharp.parser

enum class ModifiersKind { NoModifiers, MayBeModifiers, ObviousModifiers }
