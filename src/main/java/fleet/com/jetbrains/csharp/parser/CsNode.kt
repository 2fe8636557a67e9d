/*
 * Holds one shared instance of each C# syntax node type and exposes each under a constant name.
 * Every field is marked @JvmField, so Java callers see it as a plain static field instead of a
 * getter. All instances are created in declaration order when the object is first accessed. Each
 * field is a val, so every read returns that same instance. The fields are grouped into statement
 * kinds, preprocessor directives, declarations, role wrappers and expressions, with a few list
 * nodes mixed in.
 */
package fleet.com.jetbrains.csharp.parser

import kotlin.jvm.JvmField

/**
 * Kotlin initializes this object lazily on first use, so none of these nodes exist until some
 * field is read.
 */
object CsNode {
  /**
   * Explicitly typed like the two fields after it, whereas most later fields let Kotlin infer the
   * type from the constructor.
   */
  @JvmField val FILE: CSharpFileElementType = CSharpFileElementType()

  /**
   * A CsEofNodeBreak instance stored under a name that differs from its class name.
   */
  @JvmField val UNEXPECTED_END_OF_NODE: CsEofNodeBreak = CsEofNodeBreak()

  @JvmField val CASE_STATEMENTS_LIST: CsStatementsList = CsStatementsList()


  /**
   * GENERAL_KOPS_ELEMENT and IF_ELSE_ELEMENT are CsKopsNode subclasses named "cs:kops-statement"
   * and "cs:if-else-kops-statement". Each field in this block gets its own instance.
   */
  @JvmField val GENERAL_KOPS_ELEMENT = CsGeneralKopsNode()
  @JvmField val DO_WHILE_ELEMENT = CsDoWhileKopsNode()
  @JvmField val IF_ELSE_ELEMENT = CsIfElseKopsNode()
  @JvmField val TRY_CATCH_ELEMENT = CsTryCatchKopsNode()
  @JvmField val WHILE_ELEMENT = CsWhileKopsNode()
  @JvmField val USING_ELEMENT = CsUsingKopsNode()
  @JvmField val FOR_ELEMENT = CsForKopsNode()
  @JvmField val FOREACH_ELEMENT = CsForeachKopsNode()
  @JvmField val FIXED_ELEMENT = CsFixedKopsNode()
  @JvmField val CHECKED_ELEMENT = CsCheckedKopsNode()
  @JvmField val UNCHECKED_ELEMENT = CsUncheckedKopsNode()
  @JvmField val LOCK_ELEMENT = CsLockKopsNode()
  @JvmField val UNSAFE_ELEMENT = CsUnsafeKopsNode()
  @JvmField val DELEGATE_ELEMENT = CsDelegateKopsNode()

  @JvmField val SWITCH_STATEMENT_ELEMENT = CsSwitchStatementNode()

  /**
   * A CsStatementNode subclass named "cs:line-statement".
   */
  @JvmField val LINE_STATEMENT = CsLineStatementNode()
  @JvmField val ELEMENT_DECLARATOR = CsElementDeclaratorNode()
  @JvmField val USING_SCOPED_STATEMENT = CsUsingScopedNode()
  @JvmField val CASE_ARM = CsSwitchStatementArmNode()
  @JvmField val SWITCH_EXPRESSION_ARM = CsSwitchExpressionArmNode()
  /**
   * The field name differs from the node's debug name, "cs:label-statement", so search for both.
   */
  @JvmField val GOTO_LABEL_STATEMENT = CsGotoLabelStatementNode()
  @JvmField val VARIABLE_DEFINITION_STATEMENT = CsVariableDefinitionStatementNode()
  @JvmField val CONST_DEFINITION_STATEMENT = CsConstDefinitionStatementNode()
  @JvmField val ATTRIBUTE_DECLARATION = CsAttributeDeclarationNode()
  @JvmField val ACCESSOR_STATEMENT = CsPropertyAccessorStatementNode()

  /**
   * This is a statement node, distinct from NAMESPACE_FILE_SCOPE_DECLARATION below, which is a
   * declaration node.
   */
  @JvmField val NAMESPACE_FILE_SCOPE_HEADER = CsNamespaceHeaderNodeStatementNode()

  @JvmField val BLOCK_LIST = CsBlockListNode()

  //preprocessor
  @JvmField val GENERAL_PREPROCESSOR_DIRECTIVE = CsGeneralPreprocessorDirectiveNode()

  /**
   * A region-start directive gets its own type, next to the general "cs:preprocessor" directive.
   */
  @JvmField val REGION_START_PREPROCESSOR_DIRECTIVE = CsRegionStartPreprocessorDirectiveNode()

  //declaration
  @JvmField val CLASS_DECLARATION = CsClassDeclarationNode()
  /**
   * INTERFACE_DECLARATION is a CsTypeDeclarationNode named "cs:interface-declaration".
   */
  @JvmField val INTERFACE_DECLARATION = CsInterfaceDeclarationNode()
  @JvmField val STRUCT_DECLARATION = CsStructDeclarationNode()
  @JvmField val CLASSRECORD_DECLARATION = CsClassRecordDeclarationNode()
  @JvmField val STRUCTRECORD_DECLARATION = CsStructRecordDeclarationNode()
  @JvmField val DELEGATE_DECLARATION = CsDelegateDeclarationNode()
  @JvmField val ENUM_DECLARATION = CsEnumDeclarationNode()

  /**
   * METHOD, INDEXER, OPERATOR and the two MULTIPLE_* fields below are CsMemberDeclarationNode
   * subclasses, while INPLACE_RECORD_FIELD_DECLARATION and PARAMETER_DECLARATION extend
   * CsDeclarationNode directly.
   */
  @JvmField val CTOR_DECLARATION = CsCtorDeclarationNode()
  @JvmField val DESTRUCTOR_DECLARATION = CsDestructorDeclarationNode()
  @JvmField val METHOD_DECLARATION = CsMethodDeclarationNode()
  @JvmField val PROPERTY_DECLARATION = CsPropertyDeclarationNode()
  @JvmField val INDEXER_DECLARATION = CsIndexerDeclarationNode()

  @JvmField val FIELD_DECLARATION = CsFieldDeclarationNode()
  @JvmField val INPLACE_RECORD_FIELD_DECLARATION = CsInplaceRecordFieldDeclarationNode()
  @JvmField val MULTIPLE_FIELDS_DECLARATION = CsMultipleFieldsDeclarationNode()
  @JvmField val EVENT_DECLARATION = CsEventDeclarationNode()
  @JvmField val CONST_DECLARATION = CsConstDeclarationNode()
  @JvmField val MULTIPLE_CONST_DECLARATION = CsMultipleConstDeclarationNode()
  @JvmField val OPERATOR_DECLARATION = CsOperatorDeclarationNode()

  @JvmField val ENUM_MEMBER_DECLARATION = CsEnumMemberDeclarationNode()

  /**
   * Both extend CsNamespaceDeclarationNode, so a type check against that class matches either
   * namespace form.
   */
  @JvmField val NAMESPACE_BLOCK_DECLARATION = CsNamespaceBlockDeclarationNode()
  @JvmField val NAMESPACE_FILE_SCOPE_DECLARATION = CsNamespaceFileScopeDeclarationNode()
  @JvmField val PARAMETER_DECLARATION = CsParameterDeclarationNode()

  @JvmField val EXTERN_ALIAS_DIRECTIVE = CsExternAliasDirectiveStatementNode()
  @JvmField val USING_DIRECTIVE = CsUsingDirectiveStatementNode()

  //nodes
  @JvmField val DECLARATION_ID_ROLE = CsIdRoleNode()
  /**
   * DECLARATION_ID_ROLE above is named "cs:id-role", and METH_CALL_ROLE is named
   * "cs:fun-call-role".
   */
  @JvmField val TYPE_USAGE_ROLE = CsTypeUsageRoleNode()
  @JvmField val METH_CALL_ROLE = CsMethCallRoleNode()
  @JvmField val FIELD_USAGE_ROLE = CsFieldUsageRoleNode()
  @JvmField val TUPLE_FIELD_ROLE = CsTupleFieldRoleNode()
  @JvmField val USING_LIST_ROLE = CsUsingListRoleNode()
  @JvmField val GENERIC_TYPE_ARG_LIST_ROLE = CsTypeArgListRoleNode()
  @JvmField val FUNCTION_POINTER_ARG_LIST_ROLE = CsFunctionPointerArgListRoleNode()
  @JvmField val NAMESPACE_ALIAS_ROLE = CsNamespaceAliasRoleNode()
  @JvmField val LAMBDA_PARAMETER_ROLE = CsLambdaParameterRoleNode()
  @JvmField val CONTEXTUAL_KEYWORD_WRAPPER = CsContextualKeywordRoleNode()
  @JvmField val NAMED_ARG_ID_ROLE = CsNamedArgIdRoleNode()

  //expressions
  @JvmField val STRING_EXPRESSION = CsStringExpressionNode()
  /**
   * The field holds a CsLamdaExpressionNode, whose debug name is "cs:lambda-expression".
   */
  @JvmField val LAMBDA_EXPRESSION = CsLamdaExpressionNode()
  @JvmField val STRING_LITERAL_EXPRESSION = CsStringLiteralExpressionNode()
  /**
   * The interpolated literal subclasses CsStringLiteralExpressionNode, but its PART node on the
   * next line does not.
   */
  @JvmField val INTERPOLATED_STRING_LITERAL_EXPRESSION = CsInterpolatedStringLiteralExpressionNode()
  @JvmField val INTERPOLATED_STRING_LITERAL_EXPRESSION_PART = CsInterpolatedStringLiteralExpressionPartNode()
  @JvmField val SWITCH_EXPRESSION = CsSwitchExpressionNode()
  @JvmField val NEW_EXPRESSION = CsNewExpressionNode()
  /**
   * The constructor is called with no argument, so debugName is null and the name falls back to
   * "cs:parent-list".
   */
  @JvmField val PARENT_LIST = CsParentListNode()
  @JvmField val DECONSTRUCTION_DEFINITION_LIST = CsDeconstructionDefinitionListNode()

  @JvmField val BRACKET_LIST = CsBracketListNode()
}
