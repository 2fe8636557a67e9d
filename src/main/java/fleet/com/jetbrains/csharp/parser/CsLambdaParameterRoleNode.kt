/*
 * A CsRoleNode named "cs:lambda-parameter-role", shared as CsNode.LAMBDA_PARAMETER_ROLE.
 */
package fleet.com.jetbrains.csharp.parser

class CsLambdaParameterRoleNode : CsRoleNode("cs:lambda-parameter-role")
