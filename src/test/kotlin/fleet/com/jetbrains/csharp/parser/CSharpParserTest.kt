/*
 * Runs the C# parser over source strings with the same lexer, whitespace and comment sets and
 * builder that the host uses, then compares a compact rendering of the tree against expected
 * strings. parse also checks that the built tree gives back the input text, so every test checks
 * this as well. nodes renders only inner nodes as name(children), and methodBody wraps statements
 * in a class and method, then strips the fixed outer rendering so statement tests compare just the
 * block's contents. Other tests read the token types left on leaves through typesOf to see how
 * contextual words were typed, and check broken input, the depth guard and the root check.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.ASTNode
import fleet.com.intellij.lang.PsiBuilderImpl
import fleet.com.jetbrains.csharp.CSharpFleetParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CSharpParserTest {
  /** Parses [text] as the host does and checks that the tree gives the text back. */
  private fun parse(text: String): ASTNode {
    // Each call builds its own parser and builder, so no test input shares a builder with another.
    val parser = CSharpFleetParser()
    // PsiBuilderImpl lexes the whole text in its constructor and skips leading whitespace and
    // comments, so parse starts on the first significant token.
    val builder = PsiBuilderImpl(parser.lexer, parser.whitespaces, parser.comments, text)
    parser.parse(builder)
    // treeBuilt throws when a marker is still open, when none was done, or when two outermost
    // nodes were done. Reaching the comparison therefore means exactly one root was closed, and
    // the comparison confirms that this root spans the whole input.
    return builder.treeBuilt.also { assertEquals(text, it.text) }
  }

  /** The nodes of the tree, leaves left out, as `name(child child)` without the `cs:` prefix. */
  private fun nodes(node: ASTNode): String {
    // Leaves are dropped before recursing, so "class C {}" renders as class-declaration(id-role
    // block-list) with no token text in it.
    val children = node.children.filter { !it.isLeaf }.map { nodes(it) }
    // removePrefix leaves names without the prefix, such as the root's CSharpFile, unchanged.
    val name = node.elementType.toString().removePrefix("cs:")
    // A node with no inner children prints as a bare name, e.g. block-list rather than
    // block-list().
    return if (children.isEmpty()) name else name + "(" + children.joinToString(" ") + ")"
  }

  private fun nodes(text: String) = nodes(parse(text))

  /**
   * Pre-order, with the node itself first and leaves included, so tests can search the whole tree
   * by element type or text.
   */
  private fun descendants(node: ASTNode): List<ASTNode> = listOf(node) + node.children.flatMap { descendants(it) }

  private fun leaves(node: ASTNode): List<ASTNode> = descendants(node).filter { it.isLeaf }

  /** The token types of the leaves whose text is [text], in order. */
  private fun typesOf(text: String, source: String) = leaves(parse(source)).filter { it.text == text }.map { it.elementType }

  /**
   * methodBody's expected prefix and suffix match exactly this wrapper, so the two must change
   * together.
   */
  private fun inMethod(body: String) = "class C { void M() { $body } }"

  /** The nodes inside the method's block. */
  private fun methodBody(body: String): String {
    val all = nodes(inMethod(body))
    // The prefix opens five nodes, from CSharpFile down to the method's block-list, and the suffix
    // closes the same five.
    val prefix = "CSharpFile(class-declaration(id-role block-list(method-declaration(type-usage-role id-role parent-list block-list("
    // An empty or node-free body renders the method's block-list bare, so the prefix does not
    // match and this fails. The whole rendering is the message, so a failure shows what was built.
    assertTrue(all.startsWith(prefix) && all.endsWith(")))))"), all)
    return all.removePrefix(prefix).removeSuffix(")))))")
  }

  @Test
  fun fileStructure() {
    // All five using-style lines, the extern alias among them, share one using-list-role. The
    // class after "namespace Q;" nests inside the file-scoped namespace node rather than sitting
    // beside it.
    assertEquals(
      "CSharpFile(using-list-role(extern-alias-directive-statement(id-role) using-directive-statement(id-role) " +
      "using-directive-statement(id-role) using-directive-statement(id-role) using-directive-statement(id-role type-usage-role)) " +
      "attribute-declaration(id-role) namespace-block-declaration(id-role block-list(namespace-block-declaration(id-role " +
      "block-list(class-declaration(id-role block-list))))) namespace-file-scope-declaration(id-role namespace-header-node-statement " +
      "class-declaration(id-role block-list)))",
      nodes("extern alias X;\nusing A;\nglobal using B.C;\nusing static D.E;\nusing F = G.H;\n[assembly: Foo]\n" +
            "namespace N { namespace M { class C {} } }\nnamespace Q;\nclass D {}"))
  }

  @Test
  fun typeDeclarations() {
    // Type parameters hang under id-role as a type-list-role. Record parameters become
    // inplace-record-field-declaration nodes inside parent-list. Enum members give the same node
    // whether or not they have a value.
    assertEquals(
      "CSharpFile(attribute-declaration(id-role) class-declaration(id-role(type-list-role(type-usage-role)) " +
      "type-usage-role(type-list-role(type-usage-role)) type-usage-role type-usage-role parent-list block-list) " +
      "struct-declaration(id-role block-list) interface-declaration(id-role block-list(method-declaration(type-usage-role id-role parent-list))) " +
      "record-declaration(id-role parent-list(inplace-record-field-declaration(type-usage-role id-role) inplace-record-field-declaration(type-usage-role id-role))) " +
      "struct-record-declaration(id-role parent-list(inplace-record-field-declaration(type-usage-role id-role))) " +
      "enum-declaration(id-role type-usage-role block-list(enum-member-declaration(id-role) enum-member-declaration(id-role) enum-member-declaration(id-role))) " +
      "delegate-declaration(type-usage-role id-role(type-list-role(type-usage-role)) parent-list(parameter-declaration(type-usage-role id-role))))",
      nodes("[Serializable] public sealed class C<T> : B<T>, I where T : class, new() { }\nstruct S { }\ninterface I { void M(); }\n" +
            "record R(int A, string B);\nrecord struct RS(int X);\nenum E : byte { A, B = 2, C }\ndelegate int D<T>(T x);"))
  }

  @Test
  fun members() {
    // "int a, b;" becomes one multiple-fields-declaration with a field-declaration per name. The
    // expression-bodied "int X => 1" is a property-declaration without block-list, the constructor
    // with ": base(1)" has two parent-lists, and the fixed buffer is a field-declaration carrying
    // a bracket-list.
    assertEquals(
      "CSharpFile(class-declaration(id-role block-list(field-declaration(type-usage-role id-role) " +
      "multiple-fields-declaration(type-usage-role field-declaration(id-role) field-declaration(id-role)) const-declaration(type-usage-role id-role) " +
      "event-declaration(type-usage-role id-role) property-declaration(type-usage-role id-role block-list(property-accessor-statement property-accessor-statement)) " +
      "property-declaration(type-usage-role id-role block-list(property-accessor-statement property-accessor-statement)) property-declaration(type-usage-role id-role) " +
      "indexer-declaration(type-usage-role id-role bracket-list(parameter-declaration(type-usage-role id-role)) block-list(property-accessor-statement(block-list(line-statement)))) " +
      "method-declaration(type-usage-role id-role parent-list block-list) ctor-declaration(id-role parent-list parent-list block-list) " +
      "destructor-declaration(id-role parent-list block-list) " +
      "operator-declaration(type-usage-role parent-list(parameter-declaration(type-usage-role id-role) parameter-declaration(type-usage-role id-role))) " +
      "operator-declaration(type-usage-role parent-list(parameter-declaration(type-usage-role id-role))) field-declaration(type-usage-role id-role bracket-list))))",
      nodes("class C {\n  int f;\n  int a, b;\n  const int K = 1;\n  event EventHandler E;\n  int P { get; set; }\n  int Q { get; init; }\n" +
            "  int X => 1;\n  int this[int i] { get { return i; } }\n  void M() { }\n  C() : base(1) { }\n  ~C() { }\n" +
            "  public static C operator +(C a, C b) => a;\n  public static implicit operator int(C c) => 0;\n  unsafe fixed int buf[10];\n}\n"))
  }

  @Test
  fun statements() {
    // Kops statements get a parent-list for each parenthesized header and a block-list for each
    // braced body. For example, try/catch/finally gives a block-list, the catch's parent-list, the
    // when clause's parent-list, then two block-lists, while the unbraced if branches give no
    // block-list. A using without parentheses becomes using-scoped-statement, with or without
    // await.
    assertEquals(
      "block-list if-else-kops-statement(parent-list fun-call-role(parent-list) parent-list fun-call-role(parent-list) fun-call-role(parent-list)) " +
      "while-kops-statement(parent-list block-list) do-while-kops-statement(block-list parent-list) " +
      "for-kops-statement(parent-list(var-def-statement(type-usage-role id-role) line-statement) block-list) " +
      "foreach-kops-statement(parent-list(var-def-statement(id-role)) block-list) " +
      "try-catch-finally-kops-statement(block-list parent-list(var-def-statement(type-usage-role id-role)) parent-list block-list block-list) " +
      "switch-kops-statement(parent-list block-list(case-arm-statement(statements-list(line-statement(fun-call-role(parent-list)) line-statement)) " +
      "case-arm-statement(statements-list(line-statement)))) " +
      "using-kops-statement(parent-list(var-def-statement(id-role fun-call-role(parent-list))) block-list) " +
      "using-scoped-statement(id-role fun-call-role(parent-list)) using-scoped-statement(id-role fun-call-role(parent-list)) " +
      "lock-kops-statement(parent-list block-list) checked-kops-statement(block-list) unchecked-kops-statement(block-list) " +
      "unsafe-kops-statement(block-list) fixed-kops-statement(parent-list(var-def-statement(type-usage-role id-role)) block-list) " +
      "label-statement line-statement(fun-call-role(parent-list)) var-def-statement(type-usage-role id-role) " +
      "const-def-statement(type-usage-role id-role) line-statement(deconstruction-definition-list)",
      methodBody("{ }\n if (a) x(); else if (b) y(); else z();\n while (a) { }\n do { } while (a);\n for (int i = 0; i < 10; i++) { }\n" +
                 " foreach (var x in xs) { }\n try { } catch (Exception e) when (e != null) { } finally { }\n" +
                 " switch (a) { case 1: f(); break; default: break; }\n using (var r = g()) { }\n using var s = g();\n" +
                 " await using var t = g();\n lock (o) { }\n checked { }\n unchecked { }\n unsafe { }\n fixed (int* p = &a) { }\n" +
                 " label: x();\n int v = 1;\n const int k = 2;\n var (a, b) = t;"))
    // filterIsInstance keeps only element types that are CsKopsNode. The list must hold exactly
    // CsNode.LOCK_ELEMENT, so the lock statement is the one such node in this tree.
    assertEquals(listOf(CsNode.LOCK_ELEMENT), descendants(parse(inMethod("lock (o) { }"))).map { it.elementType }.filterIsInstance<CsKopsNode>())
  }

  @Test
  fun expressions() {
    // "is not null", relational patterns and the query expression leave only id-role, while the
    // property pattern adds block-list and the list pattern bracket-list. The cast, typeof,
    // default and sizeof each give parent-list(type-usage-role), but nameof(x) gives a bare
    // parent-list.
    assertEquals(
      "var-def-statement(id-role lambda-expression(lambda-parameter-role(id-role))) " +
      "var-def-statement(id-role lambda-expression(parent-list(lambda-parameter-role(id-role) lambda-parameter-role(id-role)))) " +
      "var-def-statement(id-role lambda-expression(lambda-parameter-role(id-role))) " +
      "var-def-statement(id-role lambda-expression(parent-list block-list(line-statement))) " +
      "line-statement(fun-call-role(parent-list(lambda-expression(lambda-parameter-role(id-role))))) " +
      "line-statement(fun-call-role(parent-list(named-arg-id-role named-arg-id-role))) " +
      "var-def-statement(id-role new-expression(type-usage-role parent-list block-list(element-declarator(field-usage-role)))) " +
      "var-def-statement(id-role new-expression(block-list(element-declarator(field-usage-role)))) " +
      "var-def-statement(id-role new-expression(bracket-list block-list(element-declarator element-declarator))) " +
      "var-def-statement(type-usage-role(type-list-role(type-usage-role)) id-role new-expression(type-usage-role(bracket-list))) " +
      "var-def-statement(id-role string-expression(string-literal-expression string-literal-expression)) " +
      "var-def-statement(id-role interpolated-string-literal-expression(interpolated-string-literal-expression-part " +
      "interpolated-string-literal-expression-part interpolated-string-literal-expression-part)) " +
      "var-def-statement(id-role switch-expression(block-list(switch-expression-arm-statement(string-literal-expression) " +
      "switch-expression-arm-statement(string-literal-expression)))) " +
      "var-def-statement(id-role) var-def-statement(id-role) var-def-statement(id-role block-list(field-usage-role)) " +
      "var-def-statement(id-role bracket-list) var-def-statement(id-role) var-def-statement(id-role parent-list(type-usage-role)) " +
      "var-def-statement(id-role parent-list(type-usage-role)) var-def-statement(id-role parent-list(type-usage-role)) " +
      "var-def-statement(id-role parent-list(type-usage-role)) var-def-statement(id-role parent-list) " +
      "line-statement(field-usage-role fun-call-role(parent-list))",
      methodBody("var f = x => x + 1;\n var g = (a, b) => a * b;\n var h = async x => await x;\n var s = static () => { return 1; };\n" +
                 " F(x => x + 1, y);\n G(a: 1, b: 2);\n var o = new T(1) { X = 1 };\n var an = new { A = 1 };\n" +
                 " var arr = new[] { 1, 2 };\n Span<int> sp = stackalloc int[3];\n var str = \"a\" + b + \"c\";\n" +
                 " var i = $\"x{a}y{b:N2}z\";\n var sw = a switch { 1 => \"one\", _ => \"other\" };\n var p1 = o is not null;\n" +
                 " var p2 = n is > 0 and < 10;\n var p3 = s is { Length: 3 };\n var p4 = l is [1, ..];\n" +
                 " var q = from c in cs where c > 1 select c;\n var cast = (int)d;\n" +
                 " var t1 = typeof(int); var t2 = default(int); var t3 = sizeof(int); var t4 = nameof(x);\n a?.b!.c();"))
    // The lambda node must end before the comma, so the second argument y is not swallowed into
    // the lambda body.
    val lambdaArgument = descendants(parse(inMethod("F(x => x + 1, y);"))).first { it.elementType == CsNode.LAMBDA_EXPRESSION }
    assertEquals("x => x + 1", lambdaArgument.text)
  }

  @Test
  fun preprocessorLinesInTheTree() {
    // Class B's opening brace lies under "#if D" and its closing brace after "#endif", so the
    // directives fall inside its body.
    val text = "#region R\n#define D\nclass A { }\n#if D\nclass B {\n#pragma warning disable 1\n int x;\n" +
      "#elif E\n int y;\n\n#else\n int z;\n#endif\n int after;\n}\n#endregion\n"
    // Directives sit as preprocessor nodes between the nodes around them, even within class B's
    // block-list. "#region" gets its own region-preprocessor kind, while "#endregion" is a plain
    // preprocessor node.
    assertEquals(
      "CSharpFile(region-preprocessor preprocessor class-declaration(id-role block-list) preprocessor " +
      "class-declaration(id-role block-list(preprocessor field-declaration(type-usage-role id-role) preprocessor preprocessor " +
      "preprocessor field-declaration(type-usage-role id-role))) preprocessor)",
      nodes(text))
    // Skipped lines join the directive that opened their branch, so "#elif E" takes " int y;" and
    // the blank line. Each node stops before the line break that leads into the next directive.
    assertEquals(
      listOf("#define D", "#if D", "#pragma warning disable 1", "#elif E\n int y;\n", "#else\n int z;", "#endif", "#endregion"),
      descendants(parse(text)).filter { it.elementType == CsNode.GENERAL_PREPROCESSOR_DIRECTIVE }.map { it.text })
  }

  @Test
  fun brokenInputEndsInUnexpectedEndNodes() {
    // Text that runs out inside a construct leaves a node-eof-break inside the node still open
    // there, here the class body.
    assertEquals("CSharpFile(class-declaration(id-role block-list(node-eof-break)))", nodes("class C {"))
    // removeSuffix drops the wrapper's last two braces, so the text ends inside the if block. The
    // if's block-list, the method's block-list and the class's block-list each gain a
    // node-eof-break.
    assertEquals(
      "CSharpFile(class-declaration(id-role block-list(method-declaration(type-usage-role id-role parent-list " +
      "block-list(if-else-kops-statement(parent-list block-list(node-eof-break)) node-eof-break)) node-eof-break)))",
      nodes(inMethod("if (a) {").removeSuffix(" } }")))
    // A call cut after a comma also gets one inside its parent-list and one after the call in the
    // line-statement.
    assertEquals(
      "CSharpFile(class-declaration(id-role block-list(method-declaration(type-usage-role id-role parent-list " +
      "block-list(line-statement(fun-call-role(parent-list(node-eof-break)) node-eof-break) node-eof-break)) node-eof-break)))",
      nodes(inMethod("F(a, ").removeSuffix(" } }")))
  }

  @Test
  fun deepNestingIsCutByTheDepthGuard() {
    val parentheses = nodes(inMethod("x = " + "(".repeat(10_000) + "1" + ")".repeat(10_000) + ";"))
    // The range checks that nesting was kept to some depth yet cut far short of 10,000, without
    // fixing the guard's exact limit. parse still requires every bracket to stay in the tree text.
    assertTrue(Regex("parent-list").findAll(parentheses).count() in 10..200)
    val braces = nodes(inMethod("{".repeat(10_000) + "}".repeat(10_000)))
    assertTrue(Regex("block-list").findAll(braces).count() in 10..200)
  }

  @Test
  fun onlyTheFileRootIsParsed() {
    val parser = CSharpFleetParser()
    val builder = PsiBuilderImpl(parser.lexer, parser.whitespaces, parser.comments, "class C {}")
    // The host setup is reused, but a bare CSharpParser is asked for a class declaration as root,
    // which it rejects.
    val error = assertThrows<IllegalStateException> { CSharpParser().parseLight(CsNode.CLASS_DECLARATION, builder) }
    assertTrue(error.message!!.startsWith("unknown root"))
  }

  @Test
  fun contextualWordsAreModifiersOnlyBeforeADeclaration() {
    val declarations = "class C { public static async Task M() {} required int R { get; set; } file class F {} partial void P(); }"
    // Before a declaration these words end up with keyword types. typesOf finds each word once per
    // source, so the flat list has one entry per word, in order.
    assertEquals(
      listOf(CSharpTokenType.ASYNC_KEYWORD, CSharpTokenType.REQUIRED_KEYWORD, CSharpTokenType.FILE_KEYWORD, CSharpTokenType.PARTIAL_KEYWORD),
      listOf("async", "required", "file", "partial").flatMap { typesOf(it, declarations) })
    val names = inMethod("var async = 1; required = 2; file.Close(); partial(1);")
    // As a local name, an assignment target, a receiver and a called name, the same four words
    // stay IDENTIFIER.
    assertEquals(List(4) { CSharpTokenType.IDENTIFIER }, listOf("async", "required", "file", "partial").flatMap { typesOf(it, names) })
  }

  @Test
  fun genericArgumentListsEndOnEachGreaterThan() {
    // ">>" lexes as two GT tokens, as the lexer test shows, so each ">" closes one type-list-role
    // and "List<List<int>>" nests two levels deep.
    assertEquals(
      "CSharpFile(class-declaration(id-role block-list(field-declaration(type-usage-role(type-list-role(type-usage-role(type-list-role(type-usage-role)))) id-role) " +
      "field-declaration(type-usage-role(type-list-role(type-usage-role type-usage-role(type-list-role(type-usage-role)))) id-role))))",
      nodes("class C { List<List<int>> x; Dictionary<string, List<int>> d; }"))
  }

  @Test
  fun partialAndRecordAsNames() {
    val source = inMethod("var partial = 1; record = 2; partial.Foo();")
    // "record = 2;" gives a line-statement with no inner node, while the call on partial gives
    // fun-call-role.
    assertEquals("var-def-statement(id-role) line-statement line-statement(fun-call-role(parent-list))", methodBody("var partial = 1; record = 2; partial.Foo();"))
    // partial occurs twice and record once, giving three IDENTIFIER leaves in all.
    assertEquals(List(3) { CSharpTokenType.IDENTIFIER }, typesOf("partial", source) + typesOf("record", source))
  }

  @Test
  fun awaitAsAnOperatorAndAsAName() {
    val source = "class C { async Task M() { await Task.Delay(1); int await = 2; } }"
    // In source order, await before a call in the async method is AWAIT_KEYWORD, and as a declared
    // local name it is IDENTIFIER.
    assertEquals(listOf(CSharpTokenType.AWAIT_KEYWORD, CSharpTokenType.IDENTIFIER), typesOf("await", source))
    assertEquals(
      "CSharpFile(class-declaration(id-role block-list(method-declaration(type-usage-role id-role parent-list " +
      "block-list(line-statement(fun-call-role(parent-list)) var-def-statement(type-usage-role id-role))))))",
      nodes(source))
  }

  @Test
  fun varAsATypeAndAsAName() {
    val source = inMethod("var x = 1; var var = 2;")
    // Both declarations keep var as VAR_KEYWORD and only the declared name is IDENTIFIER.
    assertEquals(listOf(CSharpTokenType.VAR_KEYWORD, CSharpTokenType.VAR_KEYWORD, CSharpTokenType.IDENTIFIER), typesOf("var", source))
    // Neither var-def-statement gets a type-usage-role, unlike "int v = 1" in the statements test.
    assertEquals("var-def-statement(id-role) var-def-statement(id-role)", methodBody("var x = 1; var var = 2;"))
  }
}
