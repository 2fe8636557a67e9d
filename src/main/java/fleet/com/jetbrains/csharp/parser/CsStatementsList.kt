/*
 * Element type for a list of statements. It is built on CsListNode with a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsStatementsList : CsListNode(debugName = "cs:statements-list")
