/*
 * Declares the GeneralMergeAnalysisReport type, which has no members.
 */
package com.drarenor.apphub.tool.merge;

public class GeneralMergeAnalysisReport {
}
