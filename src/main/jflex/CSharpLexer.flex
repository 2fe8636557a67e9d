/*
 * JFlex spec of the C# lexer. It generates _CSharpLexer; __CSharpLexer extends it and CSharpLexer wraps that.
 *
 * The whole range [start, end) given to reset() is copied into the scanner buffer at once, so hand-written
 * scanning reads the original CharSequence at absolute offsets and moves the scanner with token()/extendTo().
 * Token offsets are buffer offsets: myStart + yychar.
 *
 * Lexical states: YYINITIAL behaves like CODE, the state CSharpLexer.start begins in.
 */
package fleet.com.jetbrains.csharp.lexer;

import java.util.ArrayList;
import java.util.HashSet;

import fleet.com.intellij.psi.TokenType;
import fleet.com.intellij.psi.tree.IElementType;

import static fleet.com.jetbrains.csharp.parser.CSharpTokenType.*;
import static fleet.com.jetbrains.csharp.lexer.InterpolatedStringStackItem.*;

%%

%public
%class _CSharpLexer
%implements fleet.com.intellij.lexer.FlexLexer
%function advance
%type IElementType
%unicode
%char

%xstate DIRECTIVE_NAME, IF_EXPRESSION, SYMBOL_ARGUMENT, MESSAGE_ARGUMENT, LINE_ARGUMENTS, CODE
%xstate PRAGMA_ARGUMENTS, NULLABLE_ARGUMENTS, DIRECTIVE_END, SKIPPED_LINES, RAW_INTERPOLATION_TEXT

%{
  private CharSequence myBuffer = "";
  private int myStart;
  private int myEnd;

  /** Open interpolated strings, each with the braces, brackets and parentheses opened in its current hole above it. */
  private final ArrayList<InterpolatedStringStackItem> myStack = new ArrayList<>();
  /** One entry for each RawInterpolatedString on myStack, in the same order. */
  private final ArrayList<RawInterpolatedStringInfo> myRawInfos = new ArrayList<>();

  /** Symbols set by #define and cleared by #undef in the code lexed so far. */
  private final HashSet<String> myDefinedSymbols = new HashSet<>();
  /** One entry per #if open in code that is not skipped: whether one of its branches has been taken. */
  private final ArrayList<Boolean> myConditions = new ArrayList<>();
  /** Depth of the #if directives nested inside the skipped lines. */
  private int mySkippedDepth;
  /** The state that the line break ending the current directive line switches to. */
  private int myStateAfterDirective = CODE;
  private boolean myDefining;
  /** End offset of the piece computed by skippedLinePiece(). */
  private int myPieceEnd;
  private int myEvalPos;
  private int myEvalEnd;

  @Override
  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myBuffer = buffer == null ? "" : buffer;
    myStart = buffer == null ? 0 : start;
    myEnd = buffer == null ? 0 : end;
    char[] chars = new char[myEnd - myStart + 1];
    for (int i = myStart; i < myEnd; i++) chars[i - myStart] = myBuffer.charAt(i);
    zzReader = java.io.Reader.nullReader();
    zzBuffer = chars;
    yyResetPosition();
    zzEndRead = myEnd - myStart;
    zzEOFDone = false;
    zzLexicalState = initialState;
    myDefinedSymbols.clear();
    myConditions.clear();
    mySkippedDepth = 0;
    myStateAfterDirective = CODE;
    clearStack();
  }

  @Override
  public int getTokenStart() {
    return myStart + (int) yychar;
  }

  @Override
  public int getTokenEnd() {
    return getTokenStart() + yylength();
  }

  protected void clearStack() {
    myStack.clear();
    myRawInfos.clear();
  }

  // ---- moving the scanner ----

  /** The offset where the next token starts. */
  private int position() {
    return myStart + (int) yychar + (zzMarkedPos - zzStartRead);
  }

  /** Between tokens: makes [position(), end) the current token, of the given type. */
  private IElementType token(IElementType type, int end) {
    yychar += zzMarkedPos - zzStartRead;
    zzStartRead = zzMarkedPos;
    zzMarkedPos = zzStartRead + (end - getTokenStart());
    zzCurrentPos = zzMarkedPos;
    return type;
  }

  /** In an action: makes the current token end at the given offset. */
  private IElementType extendTo(IElementType type, int end) {
    zzMarkedPos = zzStartRead + (end - getTokenStart());
    return type;
  }

  // ---- characters ----

  private char charAt(int i) {
    return i >= myStart && i < myEnd ? myBuffer.charAt(i) : '\0';
  }

  private static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r' || c == '\u0085' || c == '\u2028' || c == '\u2029';
  }

  private static boolean isBlank(char c) {
    return c == '\t' || c == '\f' || c == '\u000B' || Character.getType(c) == Character.SPACE_SEPARATOR;
  }

  private int lineEnd(int i) {
    while (i < myEnd && !isLineBreak(myBuffer.charAt(i))) i++;
    return i;
  }

  private boolean restOfLineBlank(int i) {
    for (; i < myEnd && !isLineBreak(myBuffer.charAt(i)); i++) {
      if (!isBlank(myBuffer.charAt(i))) return false;
    }
    return true;
  }

  private boolean onlyBlanksBefore(int p) {
    for (int i = p - 1; i >= myStart && !isLineBreak(myBuffer.charAt(i)); i--) {
      if (!isBlank(myBuffer.charAt(i))) return false;
    }
    return true;
  }

  /** Length of the run of c starting at i. */
  private int run(int i, char c) {
    int j = i;
    while (j < myEnd && myBuffer.charAt(j) == c) j++;
    return j - i;
  }

  // ---- identifiers and keywords ----

  /** Length of the identifier character at i (a surrogate pair, a \\uXXXX or \\UXXXXXXXX escape), 0 if there is none. */
  private int identifierCharLength(int i, boolean first) {
    if (i >= myEnd) return 0;
    char c = myBuffer.charAt(i);
    int codePoint = c;
    int length = 1;
    if (c == '\\') {
      char u = charAt(i + 1);
      int digits = u == 'u' ? 4 : u == 'U' ? 8 : 0;
      if (digits == 0 || i + 2 + digits > myEnd) return 0;
      long value = 0;
      for (int k = 0; k < digits; k++) {
        int d = Character.digit(myBuffer.charAt(i + 2 + k), 16);
        if (d < 0) return 0;
        value = value * 16 + d;
      }
      if (value > Character.MAX_CODE_POINT) return 0;
      codePoint = (int) value;
      length = 2 + digits;
    }
    else if (Character.isHighSurrogate(c) && Character.isLowSurrogate(charAt(i + 1))) {
      codePoint = Character.toCodePoint(c, charAt(i + 1));
      length = 2;
    }
    if (codePoint == '_') return length;
    switch (Character.getType(codePoint)) {
      case Character.UPPERCASE_LETTER, Character.LOWERCASE_LETTER, Character.TITLECASE_LETTER,
           Character.MODIFIER_LETTER, Character.OTHER_LETTER, Character.LETTER_NUMBER:
        return length;
      case Character.DECIMAL_DIGIT_NUMBER, Character.CONNECTOR_PUNCTUATION, Character.NON_SPACING_MARK,
           Character.COMBINING_SPACING_MARK, Character.FORMAT:
        return first ? 0 : length;
      default:
        return 0;
    }
  }

  /** End of the identifier (with an optional @ prefix) starting at p, or -1. */
  private int identifierEnd(int p, boolean allowAt) {
    int i = allowAt && charAt(p) == '@' ? p + 1 : p;
    int n = identifierCharLength(i, true);
    if (n == 0) return -1;
    do {
      i += n;
    } while ((n = identifierCharLength(i, false)) > 0);
    return i;
  }

  private IElementType identifierType(int start, int end) {
    if (myBuffer.charAt(start) == '@') return IDENTIFIER;
    IElementType keyword = CSharpKeywordsMap.findKeyword(myBuffer, start, end);
    return keyword != null ? keyword : IDENTIFIER;
  }

  /** In code, an identifier: the reserved keyword that CSharpKeywordsMap finds for its text, else IDENTIFIER. */
  protected IElementType tryHandleIdentifier() {
    if (yystate() != CODE && yystate() != YYINITIAL) return null;
    int p = position();
    int end = identifierEnd(p, true);
    return end < 0 ? null : token(identifierType(p, end), end);
  }

  // ---- preprocessor ----

  private boolean inCode() {
    return yystate() == CODE || yystate() == YYINITIAL;
  }

  private IElementType beginDirective() {
    myStateAfterDirective = CODE;
    yybegin(DIRECTIVE_NAME);
    return PP_SHARP;
  }

  /**
   * In code, '#' as the first non-blank character of its line gives PP_SHARP and starts a directive line.
   * In skipped lines it gives the line as one PP_SKIPPED_LINE (a line after a line break comes with that break, from
   * skippedLineBreak()), except the #elif, #else or #endif that ends the skipped branch: that line is lexed as a
   * directive (its leading blanks as WHITE_SPACE).
   */
  protected IElementType tryHandleNumberSign() {
    int p = position();
    if (p >= myEnd) return null;
    char c = myBuffer.charAt(p);
    if (yystate() == SKIPPED_LINES) {
      if (isLineBreak(c)) return null;
      IElementType type = skippedLinePiece(p);
      return token(type, myPieceEnd);
    }
    if (c == '#' && inCode() && onlyBlanksBefore(p)) {
      return token(beginDirective(), p + 1);
    }
    return null;
  }

  /**
   * In skipped lines, the offset of the '#' of the line at p if that line is the #elif, #else or #endif that ends
   * the skipped branch, else -1; a line with an #if nested in the branch, or with its #endif, counts the nesting depth.
   */
  private int branchEnd(int p) {
    int lineEnd = lineEnd(p);
    int sharp = p;
    while (sharp < lineEnd && isBlank(myBuffer.charAt(sharp))) sharp++;
    if (sharp < lineEnd && myBuffer.charAt(sharp) == '#') {
      int wordStart = sharp + 1;
      while (wordStart < lineEnd && isBlank(myBuffer.charAt(wordStart))) wordStart++;
      int wordEnd = identifierEnd(wordStart, false);
      String word = wordEnd < 0 ? "" : myBuffer.subSequence(wordStart, wordEnd).toString();
      boolean endsBranch = false;
      switch (word) {
        case "if" -> mySkippedDepth++;
        case "endif" -> {
          if (mySkippedDepth == 0) endsBranch = true;
          else mySkippedDepth--;
        }
        case "elif", "else" -> endsBranch = mySkippedDepth == 0;
        default -> { }
      }
      if (endsBranch) return sharp;
    }
    return -1;
  }

  /** The token at p (not a line break) in skipped lines; its end goes to myPieceEnd. */
  private IElementType skippedLinePiece(int p) {
    int sharp = branchEnd(p);
    if (sharp < 0) {
      myPieceEnd = lineEnd(p);
      return PP_SKIPPED_LINE;
    }
    if (p < sharp) {
      myPieceEnd = sharp;
      return TokenType.WHITE_SPACE;
    }
    myPieceEnd = p + 1;
    return beginDirective();
  }

  /**
   * A line break in skipped lines: one PP_SKIPPED_LINE with the line after it, so that the directive node that
   * opens the branch holds its lines; NEW_LINE before the line that ends the branch and at the end of the text.
   */
  private IElementType skippedLineBreak() {
    int next = getTokenEnd();
    return next == myEnd || branchEnd(next) >= 0 ? NEW_LINE : extendTo(PP_SKIPPED_LINE, lineEnd(next));
  }

  /** After a directive, '//' starts an END_OF_LINE_COMMENT (not after #region, #error and the like: that is message text). */
  protected IElementType tryHandleCommentAfterDirective() {
    int state = yystate();
    if (state != DIRECTIVE_NAME && state != IF_EXPRESSION && state != SYMBOL_ARGUMENT && state != LINE_ARGUMENTS
        && state != PRAGMA_ARGUMENTS && state != NULLABLE_ARGUMENTS && state != DIRECTIVE_END) {
      return null;
    }
    int p = position();
    if (charAt(p) != '/' || charAt(p + 1) != '/') return null;
    return token(END_OF_LINE_COMMENT, lineEnd(p));
  }

  private void enterBranch(boolean taken) {
    myStateAfterDirective = taken ? CODE : SKIPPED_LINES;
    mySkippedDepth = 0;
  }

  private IElementType directiveName(String name) {
    int last = myConditions.size() - 1;
    switch (name) {
      case "define", "undef":
        myDefining = name.equals("define");
        yybegin(SYMBOL_ARGUMENT);
        return myDefining ? PP_DEFINE_DECLARATION : PP_UNDEF_DECLARATION;
      case "if": {
        boolean value = evaluate(getTokenEnd());
        myConditions.add(value);
        enterBranch(value);
        yybegin(IF_EXPRESSION);
        return PP_IF_SECTION;
      }
      case "elif": {
        if (last >= 0) {
          boolean value = !myConditions.get(last) && evaluate(getTokenEnd());
          enterBranch(value);
          if (value) myConditions.set(last, true);
        }
        yybegin(IF_EXPRESSION);
        return PP_ELIF_SECTION;
      }
      case "else":
        if (last >= 0) {
          enterBranch(!myConditions.get(last));
          myConditions.set(last, true);
        }
        yybegin(DIRECTIVE_END);
        return PP_ELSE_SECTION;
      case "endif":
        if (last >= 0) myConditions.remove(last);
        yybegin(DIRECTIVE_END);
        return PP_ENDIF;
      case "region":
        yybegin(MESSAGE_ARGUMENT);
        return PP_START_REGION;
      case "endregion":
        yybegin(MESSAGE_ARGUMENT);
        return PP_END_REGION;
      case "error":
        yybegin(MESSAGE_ARGUMENT);
        return PP_ERROR_DIAGNOSTIC;
      case "warning":
        yybegin(MESSAGE_ARGUMENT);
        return PP_WARNING_DIAGNOSTIC;
      case "line":
        yybegin(LINE_ARGUMENTS);
        return PP_LINE;
      case "pragma":
        yybegin(PRAGMA_ARGUMENTS);
        return PP_PRAGMA;
      case "nullable":
        yybegin(NULLABLE_ARGUMENTS);
        return PP_NULLABLE;
      default:
        yybegin(DIRECTIVE_END);
        return PP_BAD_DIRECTIVE;
    }
  }

  /** Evaluates the #if / #elif expression that starts at `from`, up to the end of its line or a // comment. */
  private boolean evaluate(int from) {
    myEvalPos = from;
    myEvalEnd = lineEnd(from);
    return evalOr();
  }

  private boolean evalEat(String s) {
    while (myEvalPos < myEvalEnd && isBlank(myBuffer.charAt(myEvalPos))) myEvalPos++;
    if (charAt(myEvalPos) == '/' && charAt(myEvalPos + 1) == '/') myEvalPos = myEvalEnd;
    if (myEvalPos + s.length() > myEvalEnd) return false;
    for (int k = 0; k < s.length(); k++) {
      if (myBuffer.charAt(myEvalPos + k) != s.charAt(k)) return false;
    }
    myEvalPos += s.length();
    return true;
  }

  private boolean evalOr() {
    boolean value = evalAnd();
    while (evalEat("||")) value |= evalAnd();
    return value;
  }

  private boolean evalAnd() {
    boolean value = evalEquality();
    while (evalEat("&&")) value &= evalEquality();
    return value;
  }

  private boolean evalEquality() {
    boolean value = evalUnary();
    while (true) {
      if (evalEat("==")) value = value == evalUnary();
      else if (evalEat("!=")) value = value != evalUnary();
      else return value;
    }
  }

  private boolean evalUnary() {
    if (evalEat("!")) return !evalUnary();
    if (evalEat("(")) {
      boolean value = evalOr();
      evalEat(")");
      return value;
    }
    evalEat(""); // skips blanks
    int end = identifierEnd(myEvalPos, false);
    if (end < 0 || end > myEvalEnd) return false;
    String symbol = myBuffer.subSequence(myEvalPos, end).toString();
    myEvalPos = end;
    return symbol.equals("true") || !symbol.equals("false") && myDefinedSymbols.contains(symbol);
  }

  // ---- comments and strings ----

  private int commentEnd(int from) {
    for (int i = from; i + 1 < myEnd; i++) {
      if (myBuffer.charAt(i) == '*' && myBuffer.charAt(i + 1) == '/') return i + 2;
    }
    return myEnd;
  }

  /** """...""" : the closing run has at least as many quotes as the opening one. */
  private IElementType rawStringLiteral() {
    int quotes = yylength();
    int i = getTokenStart() + quotes;
    boolean multiLine = restOfLineBlank(i);
    while (i < myEnd) {
      char c = myBuffer.charAt(i);
      if (c == '"') {
        int n = run(i, '"');
        i += n;
        if (n >= quotes) break;
      }
      else if (!multiLine && isLineBreak(c)) break;
      else i++;
    }
    return extendTo(multiLine ? MULTI_LINE_RAW_STRING_LITERAL : SINGLE_LINE_RAW_STRING_LITERAL, i);
  }

  /** $"  $$"  $""" ... */
  private IElementType dollarString() {
    int dollars = yylength() - 1;
    int quoteStart = getTokenStart() + dollars;
    int quotes = run(quoteStart, '"');
    if (quotes >= 3) {
      int end = quoteStart + quotes;
      boolean multiLine = restOfLineBlank(end);
      myStack.add(RawInterpolatedString);
      myRawInfos.add(new RawInterpolatedStringInfo(multiLine, dollars, quotes));
      yybegin(RAW_INTERPOLATION_TEXT);
      return extendTo(multiLine ? INTERPOLATED_STRING_RAW_MULTI_LINE_START : INTERPOLATED_STRING_RAW_SINGLE_LINE_START, end);
    }
    return interpolatedText(getTokenEnd(), false, true);
  }

  /**
   * The text of a regular or verbatim interpolated string from `from` (after its opening or after the '}' that
   * closes a hole) up to and including the '{' that opens the next hole or the closing quote.
   */
  private IElementType interpolatedText(int from, boolean verbatim, boolean opening) {
    int i = from;
    boolean hole = false;
    while (i < myEnd) {
      char c = myBuffer.charAt(i);
      char next = charAt(i + 1);
      if (c == '"') {
        if (verbatim && next == '"') { i += 2; continue; }
        i++;
        break;
      }
      if (c == '{') {
        if (next == '{') { i += 2; continue; }
        i++;
        hole = true;
        break;
      }
      if (c == '}' && next == '}') { i += 2; continue; }
      if (!verbatim && isLineBreak(c)) break;
      i += !verbatim && c == '\\' && !isLineBreak(next) ? 2 : 1;
    }
    IElementType type;
    if (opening) {
      if (hole) {
        myStack.add(verbatim ? VerbatimInterpolatedString : RegularInterpolatedString);
        type = verbatim ? INTERPOLATED_STRING_VERBATIM_START : INTERPOLATED_STRING_REGULAR_START;
      }
      else {
        type = verbatim ? INTERPOLATED_STRING_VERBATIM : INTERPOLATED_STRING_REGULAR;
      }
    }
    else if (hole) {
      type = verbatim ? INTERPOLATED_STRING_VERBATIM_MIDDLE : INTERPOLATED_STRING_REGULAR_MIDDLE;
    }
    else {
      popString();
      type = verbatim ? INTERPOLATED_STRING_VERBATIM_END : INTERPOLATED_STRING_REGULAR_END;
    }
    return extendTo(type, Math.min(i, myEnd));
  }

  private InterpolatedStringStackItem top() {
    return myStack.isEmpty() ? null : myStack.get(myStack.size() - 1);
  }

  private void popString() {
    if (myStack.remove(myStack.size() - 1) == RawInterpolatedString) myRawInfos.remove(myRawInfos.size() - 1);
  }

  private RawInterpolatedStringInfo rawInfo() {
    return myRawInfos.get(myRawInfos.size() - 1);
  }

  private IElementType open(InterpolatedStringStackItem item, IElementType type) {
    if (!myStack.isEmpty()) myStack.add(item);
    return type;
  }

  private IElementType close(InterpolatedStringStackItem item, IElementType type) {
    if (top() == item) myStack.remove(myStack.size() - 1);
    return type;
  }

  /** '}' in code: closes a brace, or the hole of the interpolated string on the top of the stack. */
  private IElementType closeBrace() {
    while (top() == Parenth || top() == Bracket) myStack.remove(myStack.size() - 1);
    InterpolatedStringStackItem top = top();
    if (top == null) return RBRACE;
    if (top == Brace) return close(Brace, RBRACE);
    if (top == RawInterpolatedString) {
      int dollars = rawInfo().getDollarSignCount();
      if (run(getTokenStart(), '}') < dollars) return RBRACE;
      yybegin(RAW_INTERPOLATION_TEXT);
      return extendTo(INTERPOLATED_STRING_RAW_INSERT_END, getTokenStart() + dollars);
    }
    return interpolatedText(getTokenStart() + 1, top == VerbatimInterpolatedString, false);
  }

  /** ':' in code: at the top level of a hole it starts the format specifier, which runs up to the '}'. */
  private IElementType colon() {
    InterpolatedStringStackItem top = top();
    if (top != RegularInterpolatedString && top != VerbatimInterpolatedString && top != RawInterpolatedString) return COLON;
    int i = getTokenStart() + 1;
    while (i < myEnd) {
      char c = myBuffer.charAt(i);
      if (c == '}') break;
      if (top == VerbatimInterpolatedString) {
        if (c == '"') {
          if (charAt(i + 1) != '"') break;
          i++;
        }
      }
      else if (isLineBreak(c) && (top == RegularInterpolatedString || !rawInfo().isMultiLine())) break;
      else if (top == RegularInterpolatedString) {
        if (c == '"') break;
        if (c == '\\' && !isLineBreak(charAt(i + 1))) i++;
      }
      i++;
    }
    IElementType type = top == RegularInterpolatedString ? INTERPOLATED_FORMAT_SPECIFIER_REGULAR
      : top == VerbatimInterpolatedString ? INTERPOLATED_FORMAT_SPECIFIER_VERBATIM : INTERPOLATED_FORMAT_SPECIFIER_RAW;
    return extendTo(type, Math.min(i, myEnd));
  }

  /** The token at the start of the text of a raw interpolated string: text, the opening braces of a hole, or the end. */
  private IElementType rawInterpolationPiece() {
    if (top() != RawInterpolatedString) {
      yybegin(CODE);
      return TokenType.BAD_CHARACTER;
    }
    RawInterpolatedStringInfo info = rawInfo();
    int dollars = info.getDollarSignCount();
    int start = getTokenStart();
    int i = start;
    while (i < myEnd) {
      char c = myBuffer.charAt(i);
      if (c == '{') {
        int n = run(i, '{');
        if (n >= dollars) {
          i += n - dollars;
          break;
        }
        i += n;
      }
      else if (c == '"') {
        int n = run(i, '"');
        if (n >= info.getQuoteCount()) break;
        i += n;
      }
      else if (!info.isMultiLine() && isLineBreak(c)) break;
      else i++;
    }
    if (i > start) return extendTo(INTERPOLATED_STRING_RAW_TEXT, i);
    char c = myBuffer.charAt(start);
    yybegin(CODE);
    if (c == '{') return extendTo(INTERPOLATED_STRING_RAW_INSERT_START, start + dollars);
    popString();
    if (c == '"') return extendTo(INTERPOLATED_STRING_RAW_END, start + run(start, '"'));
    // a line break ends an unclosed single-line string: lex it again in code
    yypushback(yylength());
    return null;
  }
%}

LineBreak = \r\n | [\r\n\u0085\u2028\u2029]
LineChar = [^\r\n\u0085\u2028\u2029]
Blank = [\t\f\u000B\p{Zs}]
NotBlank = [^\t\f\u000B\p{Zs}\r\n\u0085\u2028\u2029]

DecDigits = [0-9] ([0-9_]* [0-9])?
HexDigits = [0-9a-fA-F] ([0-9a-fA-F_]* [0-9a-fA-F])?
BinDigits = [01] ([01_]* [01])?
IntegerSuffix = [uU][lL]? | [lL][uU]?
Integer = ({DecDigits} | 0[xX] _* {HexDigits} | 0[bB] _* {BinDigits}) {IntegerSuffix}?
Exponent = [eE] [+-]? {DecDigits}
RealSuffix = [fFdDmM]
Float = {DecDigits} "." {DecDigits} {Exponent}? {RealSuffix}?
      | "." {DecDigits} {Exponent}? {RealSuffix}?
      | {DecDigits} {Exponent} {RealSuffix}?
      | {DecDigits} {RealSuffix}

Character = \' ([^\'\\\r\n\u0085\u2028\u2029] | \\ {LineChar})* \'?
RegularString = \" ([^\"\\\r\n\u0085\u2028\u2029] | \\ {LineChar})* \"?
VerbatimString = @\" ([^\"] | \"\")* \"?

PpSymbol = [\p{L}\p{Nl}_] [\p{L}\p{Nl}\p{Nd}\p{Pc}\p{Mn}\p{Mc}\p{Cf}]*

%%

<YYINITIAL, CODE> {
  {LineBreak}         { return NEW_LINE; }
  {Blank}+            { return TokenType.WHITE_SPACE; }
  "//" {LineChar}*    { return END_OF_LINE_COMMENT; }
  "/*"                { return extendTo(C_STYLE_COMMENT, commentEnd(getTokenStart() + 2)); }

  {Integer}           { return INTEGER_LITERAL; }
  {Float}             { return FLOAT_LITERAL; }
  {Character}         { return CHARACTER_LITERAL; }

  {RegularString}     { return STRING_LITERAL_REGULAR; }
  {VerbatimString}    { return STRING_LITERAL_VERBATIM; }
  \"\"\"+             { return rawStringLiteral(); }
  \$+ \"              { return dollarString(); }
  "$@\"" | "@$\""     { return interpolatedText(getTokenEnd(), true, true); }

  "#"                 { return onlyBlanksBefore(getTokenStart()) ? beginDirective() : TokenType.BAD_CHARACTER; }

  "{"                 { return open(Brace, LBRACE); }
  "}"                 { return closeBrace(); }
  "("                 { return open(Parenth, LPARENTH); }
  ")"                 { return close(Parenth, RPARENTH); }
  "["                 { return open(Bracket, LBRACKET); }
  "]"                 { return close(Bracket, RBRACKET); }
  ":"                 { return colon(); }

  ";"                 { return SEMICOLON; }
  ","                 { return COMMA; }
  "."                 { return DOT; }
  ".."                { return DOTDOT; }
  "::"                { return DOUBLE_COLON; }
  "="                 { return EQ; }
  "=="                { return EQEQ; }
  "=>"                { return LAMBDA_ARROW; }
  "!"                 { return EXCL; }
  "!="                { return NE; }
  "~"                 { return TILDE; }
  "?"                 { return QUEST; }
  "??"                { return DOUBLE_QUEST; }
  "??="               { return DOUBLE_QUEST_EQ; }
  // every '>' is its own GT, so that the parser can end nested type argument lists; ">=" is GE
  ">"                 { return GT; }
  ">="                { return GE; }
  "<"                 { return LT; }
  "<="                { return LE; }
  "<<"                { return LTLT; }
  "<<="               { return LTLTEQ; }
  "+"                 { return PLUS; }
  "+="                { return PLUSEQ; }
  "++"                { return PLUSPLUS; }
  "-"                 { return MINUS; }
  "-="                { return MINUSEQ; }
  "--"                { return MINUSMINUS; }
  "->"                { return ARROW; }
  "*"                 { return ASTERISK; }
  "*="                { return ASTERISKEQ; }
  "/"                 { return DIV; }
  "/="                { return DIVEQ; }
  "%"                 { return PERC; }
  "%="                { return PERCEQ; }
  "&"                 { return AND; }
  "&="                { return ANDEQ; }
  "&&"                { return ANDAND; }
  "|"                 { return OR; }
  "|="                { return OREQ; }
  "||"                { return OROR; }
  "^"                 { return XOR; }
  "^="                { return XOREQ; }

  // identifiers come from tryHandleIdentifier(); this covers direct use of _CSharpLexer
  [^]                 {
                        int end = identifierEnd(getTokenStart(), true);
                        return end < 0 ? TokenType.BAD_CHARACTER : extendTo(identifierType(getTokenStart(), end), end);
                      }
}

<RAW_INTERPOLATION_TEXT> {
  [^]                 { IElementType type = rawInterpolationPiece(); if (type != null) return type; }
}

<SKIPPED_LINES> {
  {LineBreak}         { return skippedLineBreak(); }
  [^]                 { IElementType type = skippedLinePiece(getTokenStart()); return extendTo(type, myPieceEnd); }
}

<DIRECTIVE_NAME> {
  {PpSymbol}          { return directiveName(yytext()); }
}

<IF_EXPRESSION> {
  "true"              { return PP_TRUE; }
  "false"             { return PP_FALSE; }
  {PpSymbol}          { return PP_CONDITIONAL_SYMBOL; }
  "!"                 { return PP_NOT; }
  "=="                { return PP_EQU; }
  "!="                { return PP_NEQ; }
  "&&"                { return PP_AND; }
  "||"                { return PP_OR; }
  "("                 { return PP_LPAR; }
  ")"                 { return PP_RPAR; }
}

<SYMBOL_ARGUMENT> {
  {PpSymbol}          {
                        if (myDefining) myDefinedSymbols.add(yytext()); else myDefinedSymbols.remove(yytext());
                        yybegin(DIRECTIVE_END);
                        return PP_CONDITIONAL_SYMBOL;
                      }
}

<MESSAGE_ARGUMENT> {
  {NotBlank} {LineChar}* { return PP_MESSAGE; }
}

<LINE_ARGUMENTS> {
  [0-9]+              { return PP_DEC_DIGITS; }
  "default"           { return PP_DEFAULT; }
  "hidden"            { return PP_HIDDEN; }
  \" [^\"\r\n\u0085\u2028\u2029]* \"? { return PP_FILENAME; }
}

<PRAGMA_ARGUMENTS> {
  [0-9]+              { return PP_DEC_DIGITS; }
  ","                 { return PP_COMMA; }
  "warning"           { return PP_WARNING_DIAGNOSTIC; }
  "disable"           { return PP_NULLABLE_DISABLE; }
  "restore"           { return PP_NULLABLE_RESTORE; }
  "enable"            { return PP_NULLABLE_ENABLE; }
  {PpSymbol}          { return PP_CONDITIONAL_SYMBOL; }
  \" [^\"\r\n\u0085\u2028\u2029]* \"? { return PP_FILENAME; }
}

<NULLABLE_ARGUMENTS> {
  "enable"            { return PP_NULLABLE_ENABLE; }
  "disable"           { return PP_NULLABLE_DISABLE; }
  "restore"           { return PP_NULLABLE_RESTORE; }
  "annotations"       { return PP_NULLABLE_ANNOTATIONS; }
  "warnings"          { return PP_NULLABLE_WARNINGS; }
}

<DIRECTIVE_NAME, IF_EXPRESSION, SYMBOL_ARGUMENT, LINE_ARGUMENTS, PRAGMA_ARGUMENTS, NULLABLE_ARGUMENTS, DIRECTIVE_END> {
  // comments come from tryHandleCommentAfterDirective(); this covers direct use of _CSharpLexer
  "//" {LineChar}*    { return END_OF_LINE_COMMENT; }
}

<DIRECTIVE_NAME, IF_EXPRESSION, SYMBOL_ARGUMENT, MESSAGE_ARGUMENT, LINE_ARGUMENTS, PRAGMA_ARGUMENTS, NULLABLE_ARGUMENTS, DIRECTIVE_END> {
  {LineBreak}         { yybegin(myStateAfterDirective); return yystate() == SKIPPED_LINES ? skippedLineBreak() : NEW_LINE; }
  {Blank}+            { return TokenType.WHITE_SPACE; }
  [^]                 { return PP_BAD_CHARACTER; }
}
