/*
 * List element type with debug name cs:block-list, built on CsListNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsBlockListNode : CsListNode("cs:block-list")
