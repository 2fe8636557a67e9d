/*
 * A concrete CsPreprocessorDirectiveNode that passes the fixed debug name "cs:preprocessor"
 * upward.
 */
package fleet.com.jetbrains.csharp.parser

class CsGeneralPreprocessorDirectiveNode  : CsPreprocessorDirectiveNode("cs:preprocessor")
