// Does the editor host's part, which is not published: builds the stand-in PsiBuilder over a C# file
// with CSharpFleetParser's lexer, whitespace and comment sets, parses it and prints the tree.
package fleet.com.jetbrains.csharp.example

import fleet.com.intellij.lang.ASTNode
import fleet.com.intellij.lang.PsiBuilderImpl
import fleet.com.jetbrains.csharp.CSharpFleetParser
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  if (args.isEmpty()) {
    System.err.println("usage: mvn -q -B compile exec:java -Dexec.args=path/to/File.cs")
    exitProcess(1)
  }
  val parser = CSharpFleetParser()
  val builder = PsiBuilderImpl(parser.lexer, parser.whitespaces, parser.comments, File(args[0]).readText())
  parser.parse(builder)
  printNode(builder.treeBuilt, 0)
}

private fun printNode(node: ASTNode, depth: Int) {
  val text = if (node.isLeaf) " \"" + node.text.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"" else ""
  println("  ".repeat(depth) + node.elementType + text)
  node.children.forEach { printNode(it, depth + 1) }
}
