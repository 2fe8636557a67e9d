/*
 * Element type for region-start preprocessor directives. It is a CsPreprocessorDirectiveNode with
 * a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsRegionStartPreprocessorDirectiveNode : CsPreprocessorDirectiveNode("cs:region-preprocessor")
