package com.drarenor.apphub.tool.utils;

import com.drarenor.apphub.tool.MergeToolLauncher;
import com.drarenor.apphub.tool.ToolBanner;
import com.drarenor.apphub.tool.context.PrinterContext;
import com.drarenor.apphub.tool.exception.PipelineActionExitException;
import com.drarenor.apphub.tool.pipeline.PipelineStep;
import com.drarenor.apphub.tool.pipeline.PipelineStepMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.drarenor.apphub.tool.utils.LogBlockIcon.*;

/**
 * A utility class for printing formatted log messages with various styles and icons.
 * <p>
 * This class provides methods for printing banners, messages, group start/end content,
 * and exceptions with appropriate formatting and icons to the logger.
 * </p>
 */
public class LogBlockPrinter {

    private static final Logger logger = LoggerFactory.getLogger(LogBlockPrinter.class);

    /**
     * Prints a banner using the ToolBanner class.
     * <p>
     * This method retrieves the implementation version of the application and prints a
     * banner with the specified version to the console or logger.
     * </p>
     */
    public static void printBanner() {
        // getImplementationVersion returns null when the launcher's package carries no version in
        // its manifest, so the banner can receive null.
        String version = MergeToolLauncher.class.getPackage().getImplementationVersion();
        new ToolBanner(version).print();
    }

    /**
     * Prints a caption with the start icon and the specified arguments.
     *
     * @param caption the main caption message
     * @param args the arguments for formatting the message
     */
    public static void printCaption(String caption, Object... args) {
        // The caption is inserted with %s, so a '%' in it is kept literally, but any "{}" in it is
        // later filled by the logger from args.
        String message = String.format("%s %s", START, caption);
        logger.info(message, args);
    }

    /**
     * Prints the start of a pipeline step with the step's name, mode, and execution sequence.
     * <p>
     * If the step is in skip mode, a warning message is printed; otherwise, an info message is printed.
     * </p>
     *
     * @param step the pipeline step to print details for
     */
    public static void printStepStart(PipelineStep step) {
        // Pads the sequence to at least two digits, e.g. 3 becomes "03" and 123 stays "123".
        String stepNumberString = String.format("%02d", step.getExecutionSeq());
        if (step.getMode() == PipelineStepMode.SKIP) {
            String otherInformation = "";
            if (step.getAction() == null) {
                otherInformation = "| action is not exit!";
            }
            logger.warn("{} [Step {} Skipped] {} {}", SKIP, stepNumberString, step.getName(), otherInformation);
        } else {
            logger.info("{} [Step {} Start] {} | mode={}", START, stepNumberString, step.getName(), step.getMode());
        }
    }

    /**
     * Prints the exit information for a pipeline step when a {@link PipelineActionExitException} is caught.
     * <p>
     * This method logs an error message indicating that the pipeline has exited, along with the reason
     * for the exit.
     * </p>
     *
     * @param exitException the {@link PipelineActionExitException} containing details about the exit
     */
    public static void printStepExit(PipelineActionExitException exitException) {
        PipelineStep step = exitException.getCurrentStep();
        String stepNumberString = String.format("%02d", step.getExecutionSeq());
        logger.error("{} [Step {} Exit Pipeline] Reason: {}", ACTION_EXIT, stepNumberString, exitException.getMessage());
    }

    /**
     * Prints an exception message when an unexpected exception occurs during the execution of a pipeline step.
     * <p>
     * This method logs an error message with details about the unexpected exception that occurred.
     * </p>
     *
     * @param step the pipeline step where the exception occurred
     * @param unexpectedException the {@link Exception} that was thrown during the step execution
     */
    public static void printStepException(PipelineStep step, Exception unexpectedException) {
        String stepNumberString = String.format("%02d", step.getExecutionSeq());
        logger.error("{} [Step {} Failed] {}", ACTION_EXCEPTION, stepNumberString, unexpectedException);
    }

    /**
     * Prints the end of a pipeline step, along with the execution time.
     * <p>
     * This method prints a message indicating the completion of the step, including the execution time,
     * and logs the end of the step operation.
     * </p>
     *
     * @param step the pipeline step that has completed
     * @param executionTime the time taken for the pipeline step to execute, in milliseconds
     */
    public static void printStepEnd(PipelineStep step, long executionTime) {
        // The completion line is logged one level indented before the step's End line.
        printContent(1, CHECK, "Completed - execution time: {} ms", executionTime);
        String stepNumberString = String.format("%02d", step.getExecutionSeq());
        logger.info("{} [Step {} End]", END, stepNumberString);
    }

    /**
     * Prints a message with a default icon.
     *
     * @param content the main content message
     * @param args the arguments for formatting the message
     */
    public static void printContent(String content, Object... args) {
        printContent(1, null, content, args);
    }

    /**
     * Prints a message with a specified icon.
     *
     * @param icon the icon to use for this message
     * @param content the main content message
     * @param args the arguments for formatting the message
     */
    public static void printContent(LogBlockIcon icon, String content, Object... args) {
        printContent(1, icon, content, args);
    }

    /**
     * Prints a message with a specified indentation level, icon, and caption.
     * <p>
     * This method allows for printing content with an indentation, icon, and optional additional arguments.
     * The message is printed with the provided icon and caption, indented by the specified level.
     * </p>
     *
     * @param indentLevel the level of indentation for the content (with each level having 2 spaces)
     * @param icon the icon to use for this message (if null, the default ITEM icon is used)
     * @param content the main content message
     * @param args the arguments for formatting the message
     */
    public static void printContent(int indentLevel, LogBlockIcon icon, String content, Object... args) {
        if (icon == null) {
            icon = ITEM;
        }

        // Each level adds two spaces; level 0 gives no indent, and a negative level makes
        // String.repeat throw IllegalArgumentException.
        String indent = " ".repeat(indentLevel * 2);
        String message = String.format("%s%s %s", indent, icon, content);

        // The icon chooses the log level: ERROR logs at error, WARNING at warn, every other icon
        // (including NOTICE) at info.
        if (icon == LogBlockIcon.ERROR) {
            logger.error(message, args);
        } else if (icon == LogBlockIcon.WARNING) {
            logger.warn(message, args);
        } else {
            logger.info(message, args);
        }
    }

    /**
     * Prints a group start message with the group start icon, content, and arguments.
     * <p>
     * This method prints a message indicating the start of a group of log messages, with the
     * group start icon and content, as well as optional arguments for additional context.
     * </p>
     *
     * @param content the caption or header for the group
     * @param args the arguments for formatting the message
     */
    public static void printGroupStartContent(String content, Object... args) {
        int indentLevel = 1;
        String indent = " ".repeat(indentLevel * 2);
        String message = String.format("%s%s %s", indent, GROUP_START, content);

        logger.info(message, args);
    }

    /**
     * Prints a group scope message with a specified icon and caption.
     * <p>
     * This method prints a message that is part of a group scope, with a specific icon and caption
     * and optional arguments.
     * </p>
     *
     * @param icon the icon to use for this message (if null, the default ITEM icon is used)
     * @param content the main content message
     * @param args the arguments for formatting the message
     */
    public static void printGroupScopeContent(LogBlockIcon icon, String content, Object... args) {
        if (icon == null) {
            icon = ITEM;
        }
        int indentLevel = 1;
        String indent = " ".repeat(indentLevel * 2);
        // There is no space between the scope bar and the icon because GROUP_SCOPE already ends
        // with one.
        String message = String.format("%s%s%s %s", indent, GROUP_SCOPE, icon, content);

        if (icon == ERROR) {
            logger.error(message, args);
        } else if (icon == WARNING) {
            logger.warn(message, args);
        } else {
            logger.info(message, args);
        }
    }

    /**
     * Prints a notice message for a dry-run mode with a specified content.
     * <p>
     * This method prints a notice message to indicate that the application is running in dry-run mode.
     * The message includes a specified content and optional arguments for formatting.
     * </p>
     *
     * @param content the main content of the notice message
     * @param args the arguments for formatting the message
     */
    public static void printGroupScopeDryRunContent(String content, Object... args) {
        content = "[Dry Run] " + content;
        printGroupScopeContent(LogBlockIcon.NOTICE, content, args);
    }

    /**
     * Prints an error message indicating a dry-run mode with no exit.
     * <p>
     * This method prints an error message indicating that the application is in dry-run mode and
     * continues instead of exiting. The message includes a specified content and optional arguments
     * for formatting.
     * </p>
     *
     * @param content the main content of the error message
     * @param args the arguments for formatting the message
     */
    public static void printGroupScopeDryRunWithNoExitContent(String content, Object... args) {
        content = "[Dry Run] " + content + " - dry run mode, continue...";
        // This is logged at error level even though the run continues, so it stands out among the
        // dry-run notices.
        printGroupScopeContent(LogBlockIcon.ERROR, content, args);
    }

    // ========== 子方法簡化輸出（統一風格，依 level 縮排） ==========

    public static void printCaption(PrinterContext context, String caption, Object... args) {
        int level = context.getLevel();
        String indent = "";
        // Levels of zero or below give no indent, so String.repeat is never given a negative count
        // here.
        if (level > 0) {
            indent = " ".repeat(level * 2);
        }
        String message = String.format("%s%s %s", indent, PLUS, caption);
        logger.info(message, args);
    }

    public static void printContent(PrinterContext context, String content, Object... args) {
        printContent(context, null, content, args);
    }

    public static void printContent(PrinterContext context, LogBlockIcon icon, String content, Object... args) {
        if (icon == null) {
            icon = ITEM;
        }
        int level = context.getLevel();
        String indent = "";
        if (level > 0) {
            indent = " ".repeat(level * 2);
        }
        // Two extra spaces after the indent place content one step deeper than a caption at the
        // same level.
        String message = String.format("%s  %s %s", indent, icon, content);
        if (icon == WARNING) {
            logger.warn(message, args);
        } else if (icon == ERROR) {
            logger.error(message, args);
        } else {
            logger.info(message, args);
        }
    }

    public static void printSession(String caption, String summary, PrinterContext context, SessionLogic logic) throws Exception {
        try {
            // The session is entered before the caption is printed, so the caption already uses
            // the new level.
            context.enterSession();
            printCaption(context, caption);
            logic.run();
            // The summary is printed only when the logic returns normally; if it throws, no
            // summary is printed.
            if (summary != null) {
                printContent(context, summary);
            }
        } finally {
            // Always exits, even when the logic throws, so the level goes back to what it was
            // before the session.
            context.exitSession();
        }
    }

}
