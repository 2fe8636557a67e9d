// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lang

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/** Lexes the whole [text] at once, then lets a parser walk its tokens and close markers over them. */
class PsiBuilderImpl(lexer: Lexer, private val whitespaces: TokenSet, private val comments: TokenSet, private val text: CharSequence) : PsiBuilder {
  private val types = ArrayList<IElementType>()
  private val starts = ArrayList<Int>()
  private var current = 0
  /** Each marker once as its start; a done marker stands again later as its end. */
  private val events = ArrayList<MarkerImpl>()
  private val open = ArrayList<MarkerImpl>()

  init {
    lexer.start(text, 0, text.length, 0)
    while (true) {
      types.add(lexer.tokenType ?: break)
      starts.add(lexer.tokenStart)
      lexer.advance()
    }
    starts.add(text.length)
    skipWhitespace()
  }

  private fun skipWhitespace() {
    while (current < types.size && isWhitespaceOrComment(types[current])) current++
  }

  override val tokenType: IElementType? get() = types.getOrNull(current)
  override val tokenText: String? get() = if (eof()) null else text.substring(starts[current], starts[current + 1])
  override val currentOffset: Int get() = starts[current]

  override fun advanceLexer() {
    if (eof()) return
    current++
    skipWhitespace()
  }

  override fun eof(): Boolean = current >= types.size
  override fun rawTokenIndex(): Int = current
  override fun rawLookup(steps: Int): IElementType? = types.getOrNull(current + steps)

  override fun remapCurrentToken(type: IElementType) {
    if (!eof()) types[current] = type
  }

  override fun isWhitespaceOrComment(type: IElementType): Boolean = type in whitespaces || type in comments

  override fun mark(): PsiBuilder.Marker = MarkerImpl(current, events.size).also { events.add(it); open.add(it) }

  private inner class MarkerImpl(val start: Int, val event: Int) : PsiBuilder.Marker {
    var type: IElementType? = null
    var end = 0

    override fun done(type: IElementType) {
      check(open.lastOrNull() === this) { "marker closed as $type while one opened inside it is still open" }
      open.removeAt(open.size - 1)
      this.type = type
      end = current
      // whitespace and comments at the end belong to the node around this one
      while (end > start && isWhitespaceOrComment(types[end - 1])) end--
      events.add(this)
    }

    override fun drop() {
      val at = open.lastIndexOf(this)
      check(at >= 0) { "marker is not open" }
      open.removeAt(at)
    }

    override fun rollbackTo() {
      val at = open.lastIndexOf(this)
      check(at >= 0) { "marker is not open" }
      while (open.size > at) open.removeAt(open.size - 1)
      while (events.size > event) events.removeAt(events.size - 1)
      current = start
    }
  }

  /** Every token once as a leaf, in order, under the nodes of the done markers; the outermost spans the text. */
  override val treeBuilt: ASTNode
    get() {
      check(open.isEmpty()) { "a marker is still open" }
      val stack = ArrayList<Pair<Int, ArrayList<ASTNode>>>()
      var emitted = 0
      fun emitTo(index: Int) {
        while (emitted < index) {
          stack.last().second.add(ASTNode(types[emitted], text.substring(starts[emitted], starts[emitted + 1]), true, emptyList()))
          emitted++
        }
      }
      var root: ASTNode? = null
      for ((index, marker) in events.withIndex()) {
        val type = marker.type ?: continue
        if (index == marker.event) {
          check(root == null) { "more than one outermost node" }
          if (stack.isNotEmpty()) emitTo(marker.start)
          stack.add(Pair(emitted, ArrayList()))
        } else {
          emitTo(if (stack.size == 1) types.size else maxOf(marker.end, emitted))
          val (start, children) = stack.removeAt(stack.size - 1)
          val node = ASTNode(type, text.substring(starts[start], starts[emitted]), false, children)
          if (stack.isEmpty()) root = node else stack.last().second.add(node)
        }
      }
      return root ?: error("no node was built")
    }
}
