/*
 * Parent-list element type for deconstruction definition lists, built on CsParentListNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsDeconstructionDefinitionListNode : CsParentListNode("cs:deconstruction-definition-list")
