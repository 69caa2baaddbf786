/*
 * Contract for one validation step: a display name plus a check against the merge context.
 */
package com.drarenor.apphub.tool.validation;

import com.drarenor.apphub.tool.context.AppMergeContext;

/**
 * @Description 校验处理器接口
 */
public interface ValidationProcessor
{

	String getDisplayName();

	void validate(AppMergeContext context) throws Exception;
}
