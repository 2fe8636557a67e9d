/*
 * Extension functions on PsiBuilder that a C# parser uses for lookahead, contextual keywords,
 * token consumption and marker bookkeeping. Lookahead works in two ways: peeks based on rawLookup
 * scan raw tokens without moving the builder, while peeks based on mark and advanceLexer step
 * forward and then call rollbackTo. The tryRemap helpers turn an IDENTIFIER whose text equals a
 * keyword's text into that keyword type. The parse family wraps an action in a marker and closes
 * it as a node only when the raw token index moved; otherwise it drops the marker or rolls back.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType

fun PsiBuilder.forcePsiCachesWorkaround() {
  // Only the access matters; the value itself is not used.
  tokenType
}

/**
 * Delegates to peekToken(step), so step counts significant tokens and 0 means the current token;
 * running past the end yields null, which never equals the given token.
 */
fun PsiBuilder.nextIs(token: IElementType, step: Int = 1): Boolean {
  return peekToken(step) == token
}

fun PsiBuilder.currentIsContextual(token: CSharpKeywordTokenNodeType): Boolean {
  // Contextual keywords come from the lexer as IDENTIFIER, so the match is on text; a token
  // already remapped to the keyword type fails this check.
  return tokenType == CSharpTokenType.IDENTIFIER && tokenText == token.text
}

fun PsiBuilder.nextIsContextual(token: CSharpKeywordTokenNodeType, step: Int = 1): Boolean {
  val marker = this.mark()

  if (step < 0) throw Exception()
  // With step 2 the lexer advances twice and the third builder token is tested; step 0 tests the
  // current one.
  for (i in 0..<step) {
    this.advanceLexer()
  }

  val res = this.currentIsContextual(token)
  marker.rollbackTo()

  return res
}

/**
 * Walks rawLookup backward from offset -1 over whitespace and comments and returns null once the
 * lookup runs past the start.
 */
fun PsiBuilder.previousToken(): IElementType? {
  var offset = 0

  var token: IElementType?
  do {
    --offset
    token = this.rawLookup(offset)
    if (token == null) return null
  } while (this.isWhitespaceOrComment(token))

  return token
}

fun PsiBuilder.tryEatAnyToken(vararg tokens: IElementType): Boolean {
  return if (tokens.contains(this.tokenType)) {
    this.advanceLexer()
    true
  } else {
    false
  }
}

/**
 * Unlike tryEatAnyToken, this consumes a whole run: with COMMA given and input ", , x" it eats
 * both commas and returns true.
 */
fun PsiBuilder.tryEatAllTokens(vararg tokens: IElementType): Boolean {
  var count = 0
  while (tokens.contains(this.tokenType)) {
    this.advanceLexer()
    ++count
  }

  return count > 0
}

fun PsiBuilder.tryEatRemapToken(contextualTokenType: CSharpKeywordTokenNodeType): Boolean {
  // Accepts a token already remapped earlier as well as a matching IDENTIFIER, so repeated
  // attempts over the same token still succeed.
  return if (this.tokenType == contextualTokenType || this.tryRemap(contextualTokenType)) {
    this.advanceLexer()
    true
  } else {
    false
  }
}

private fun PsiBuilder.tryRemap(contextualTokenType: CSharpKeywordTokenNodeType): Boolean {
  if (this.tokenType != CSharpTokenType.IDENTIFIER) return false
  if (this.tokenText != contextualTokenType.text) return false
  this.remapCurrentToken(contextualTokenType)
  return true
}

/**
 * The first key in argument order whose text matches wins and is returned so that callers can
 * branch on it.
 */
fun PsiBuilder.tryRemap(vararg contextualTokenTypes: CSharpKeywordTokenNodeType): CSharpKeywordTokenNodeType? {
  if (this.tokenType != CSharpTokenType.IDENTIFIER) return null

  for (key in contextualTokenTypes) {
    if (this.tokenText == key.text) {
      this.remapCurrentToken(key)
      return key
    }
  }

  return null
}

fun PsiBuilder.tryEatToken(token: IElementType): Boolean {
  return if (this.tokenType == token) {
    this.advanceLexer()
    true
  } else {
    false
  }
}

/**
 * Returns the type just consumed, or null at end of input.
 */
fun PsiBuilder.eatToken(): IElementType? {
  val token = this.tokenType
  this.advanceLexer()
  return token
}

fun PsiBuilder.eatUntilAny(vararg tokenTypes: IElementType) {
  // Stops on the first listed token and leaves it current, or stops at end of input.
  while (this.tokenType != null && !tokenTypes.contains(this.tokenType)) {
    this.advanceLexer()
  }
}

fun PsiBuilder.eatToNewLine() {
  var i = 0

  // Counts raw tokens ahead up to the first NEW_LINE or the end; the newline itself is excluded
  // from i.
  while (true) {
    val token = this.rawLookup(i)
    if (token == null) break
    if (token == CSharpTokenType.NEW_LINE) break
    ++i
  }

  // With the current raw index at 10 and the newline 3 raw tokens ahead, endIndex is 13; the check
  // uses < because one advanceLexer call can skip several raw tokens.
  val endIndex = this.rawTokenIndex() + i
  while (!this.eof() && this.rawTokenIndex() < endIndex) {
    advanceLexer()
  }
}

fun PsiBuilder.peekTokenText(): String? {
  val marker = this.mark()
  this.advanceLexer()
  val text = this.tokenText
  marker.rollbackTo()
  return text
}

fun PsiBuilder.peekTokenText(step: Int): String? {
  val marker = this.mark()

  if (step < 0) throw Exception()
  for (i in 0..<step) {
    this.advanceLexer()
  }

  val text = this.tokenText
  marker.rollbackTo()
  return text
}

/**
 * Returns the next significant token after the current one, skipping whitespaces and comments.
 * Uses raw lookup instead of backtracking.
 */
fun PsiBuilder.peekToken(): IElementType? {
  var offset = 0

  var token: IElementType?
  do {
    ++offset
    token = this.rawLookup(offset)
    if (token == null) return null
  } while (this.isWhitespaceOrComment(token))

  return token
}

/**
 * Returns the significant token [step] positions ahead, skipping whitespaces and comments.
 * Uses raw lookup instead of backtracking.
 */
fun PsiBuilder.peekToken(step: Int): IElementType? {
  // Step 0 short-circuits to the current token, because the loop always reads at least one token
  // ahead.
  if (step == 0) return this.tokenType

  var offset = 0
  var read = 0

  var token: IElementType?
  do {
    ++offset
    token = this.rawLookup(offset)
    if (token == null) return null
    // Only significant tokens count. For step 2 over [ws, A, comment, B] read reaches 2 at B,
    // which is returned.
    if (!this.isWhitespaceOrComment(token)) ++read
  } while (read < step)

  return token
}

inline fun <T> PsiBuilder.checkAhead(look: PsiBuilder.() -> T): T {
  val point = this.mark()
  val result = look(this)
  point.rollbackTo()
  return result
}

inline fun PsiBuilder.whileMakingProgress(action: (PsiBuilder) -> Boolean) {
  var position = this.currentOffset

  // Stops when action returns false or consumed nothing, so an action that keeps returning true
  // without advancing cannot loop forever.
  while (action(this) && position != this.currentOffset) {
    position = this.currentOffset
  }
}

inline fun PsiBuilder.isProgressMade(action: () -> Unit): Boolean {
  val position = this.currentOffset
  action()
  return this.currentOffset > position
}

inline fun PsiBuilder.parse(nodeType: IElementType, action: PsiBuilder.() -> Unit): Boolean {
  val position = this.rawTokenIndex()
  val mark = this.mark()

  action(this)

  // When nothing was consumed the marker is dropped, so no empty node is produced.
  if (position == this.rawTokenIndex()) {
    mark.drop()
    return false
  }

  mark.done(nodeType)
  return true
}

inline fun PsiBuilder.parseEvenEmpty(nodeType: IElementType, action: (PsiBuilder) -> Unit) {
  val mark = this.mark()

  action(this)

  // Always closes the node, even when action consumed nothing.
  mark.done(nodeType)
}

inline fun PsiBuilder.parse(action: () -> IElementType?): Boolean {
  val mark = this.mark()
  val positionBefore = this.rawTokenIndex()

  val elementType = action()

  // A null type drops the marker but still reports progress, which leaves any consumed tokens
  // unwrapped.
  if (elementType == null) {
    mark.drop()
    return positionBefore != this.rawTokenIndex()
  }

  if (positionBefore != this.rawTokenIndex()) {
    mark.done(elementType)
    return true
  } else {
    mark.drop()
    return false
  }
}

inline fun PsiBuilder.tryParse(type: IElementType, action: () -> Boolean): Boolean {
  val mark = this.mark()
  val positionBefore = this.rawTokenIndex()

  if (!action()) {
    // On failure the marker is dropped, not rolled back, so the tokens already consumed stay
    // consumed.
    mark.drop()
    return false
  }

  if (positionBefore != this.rawTokenIndex()) {
    mark.done(type)
    return true
  } else {
    mark.drop()
    return false
  }
}

inline fun PsiBuilder.parseOrRollback(nodeType: IElementType, action: () -> Boolean): Boolean {
  val mark = this.mark()
  val positionBefore = this.rawTokenIndex()

  if (!action()) {
    // Rolling back restores the position and discards markers opened by action.
    mark.rollbackTo()
    return false
  }

  if (positionBefore != this.rawTokenIndex()) {
    mark.done(nodeType)
    return true
  } else {
    mark.drop()
    return false
  }
}

inline fun PsiBuilder.parseOrRollback(action: () -> IElementType?): Boolean {
  val mark = this.mark()
  val positionBefore = this.rawTokenIndex()

  val result = action()
  if (result == null) {
    mark.rollbackTo()
    return false
  }

  if (positionBefore != this.rawTokenIndex()) {
    mark.done(result)
    return true
  } else {
    mark.drop()
    return false
  }
}

inline fun PsiBuilder.scanOrRollback(action: () -> Boolean): Boolean {
  val mark = this.mark()
  val positionBefore = this.rawTokenIndex()

  if (!action()) {
    mark.rollbackTo()
    return false
  }

  // No node is made; the result tells whether the successful scan consumed anything.
  mark.drop()
  return positionBefore != this.rawTokenIndex()
}
