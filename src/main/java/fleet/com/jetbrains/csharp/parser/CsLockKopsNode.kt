/*
 * A CsKopsNode kind with no members of its own, built with the name cs:lock-kops-statement.
 */
package fleet.com.jetbrains.csharp.parser

class CsLockKopsNode : CsKopsNode("cs:lock-kops-statement")
