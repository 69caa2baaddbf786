/*
 * Merges several .properties files into one in four passes. Each key from each source is offered
 * to the injected PropertyMergeStrategy list, and the first strategy that supports the key digests
 * it. Keys that no strategy takes are collected per key, along with their values and source names.
 * Strategy output is gathered next, then the plain keys are added, with conflicting ones logged
 * and stored under a marked key, and finally the map is written to the destination. When
 * exitOnConflict is on, which is the default, a conflict makes the handler call exitPipeline.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.merge.properties.PropertyMergeStrategy;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.dto.KeyValueRecord;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.inject.Inject;

@AutoService(MergeableFileHandler.class)
public class MergeConfigPropertiesHandler implements MergeableFileHandler {

    /**
     * The whole file name must end in .properties, because matches() checks the full string;
     * app.properties.bak is therefore not handled.
     */
    private static final List<Pattern> mergeablePatterns = List.of(Pattern.compile(".*\\.properties"));

    /**
     * Set by injection; the list order decides which strategy claims a key and in what order
     * strategy output is added.
     */
    private List<PropertyMergeStrategy> strategies;

    /**
     * Defaults to true, so any plain key with differing values makes the handler call exitPipeline
     * unless this setting is turned off.
     */
    @InjectSetting(key = "merge.configPropertiesHandler.exitOnConflict", defaultValue = "true")
    private boolean exitOnConflict;

    @Inject
    public void setStrategies(List<PropertyMergeStrategy> strategies) {
        this.strategies = strategies;
    }

    @Override
    public List<Pattern> handlePatterns() {
        return mergeablePatterns;
    }

    @Override
    public boolean canHandle(String fileName) {
        return mergeablePatterns.stream().anyMatch(p -> p.matcher(fileName).matches());
    }

    @Override
    public void merge(AppMergeContext appMergeContext, FileDestination mergedDestination, List<FileSource> mergeList)
            throws Exception {

        LogBlockPrinter.printSession(
                String.format("generate merged file... %s from %s file(s)",
                        mergedDestination.getOutputRelativeDisplayName(),
                        mergeList.size()),
                null,
                appMergeContext,
                () -> {
                    // LinkedHashMap keeps insertion order here, which decides which value wins for
                    // a repeated key; the Properties used for writing does not keep this order.
                    Map<String, String> mergedOutput = new LinkedHashMap<>();
                    Map<String, KeyValueRecord> noStrategyProperties = new LinkedHashMap<>();

                    // 第一阶段：解析所有配置文件
                    parseAllProperties(appMergeContext, mergedDestination, mergeList, noStrategyProperties);

                    // 第二阶段：合并有策略的属性
                    mergeStrategyProperties(appMergeContext, mergedDestination, mergedOutput);

                    // 第三阶段：处理无策略属性
                    mergeNoStrategyProperties(appMergeContext, noStrategyProperties, mergedOutput);

                    // 第四阶段：写出合并结果
                    writeMergedProperties(appMergeContext, mergedDestination, mergeList.size(), mergedOutput);
                });
    }

    // 阶段1：解析所有配置文件
    private void parseAllProperties(AppMergeContext ctx,
            FileDestination mergedDestination,
            List<FileSource> sources,
            Map<String, KeyValueRecord> noStrategyMap)
            throws IOException {
        for (FileSource fileSource : sources) {
            Properties props = new Properties();
            // Properties.load reads the stream as ISO-8859-1, and within one file a later
            // duplicate key replaces an earlier one.
            try (var in = fileSource.openInputStream()) {
                props.load(in);
            }

            // One context per source file is shared by all of that file's keys and updated with
            // setKeyValue before each strategy lookup.
            PropertyLineContext lineContext = new PropertyLineContext(
                    ctx, fileSource, mergedDestination);

            // stringPropertyNames has no defined order, so keys are not visited in the order they
            // appear in the file.
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                lineContext.setKeyValue(key, value);

                // The first supporting strategy wins; any later strategy that also supports the
                // key never sees it.
                PropertyMergeStrategy strategy = strategies.stream()
                        .filter(s -> s.supports(lineContext))
                        .findFirst()
                        .orElse(null);

                if (strategy != null) {
                    strategy.digest(lineContext);
                } else {
                    recordNoStrategyProperty(noStrategyMap, key, value, fileSource.getDisplayName());
                }
            }
        }
    }

    private void recordNoStrategyProperty(Map<String, KeyValueRecord> map,
            String key, String value, String source) {
        // The first source seen sets the original value, and a later source is added only if its
        // value differs from that original, so the same value repeated in many files is no
        // conflict. E.g. a=1 in X, a=2 in Y and a=1 in Z records only Y as conflicting.
        map.compute(key, (k, record) -> {
            if (record == null) {
                return new KeyValueRecord(() -> source, key, value);
            }
            if (!value.equals(record.getOriginalValue())) {
                record.addSource(() -> source, value);
            }
            return record;
        });
    }

    // 阶段2：处理有策略的属性
    private void mergeStrategyProperties(AppMergeContext ctx,
            FileDestination mergedDestination,
            Map<String, String> output) {
        PropertyGenerateContext generateCtx = new PropertyGenerateContext(
                ctx, mergedDestination.getDestinationFile());

        // Every strategy's generate runs, even for strategies that digested nothing; null results
        // are skipped, and a key produced by two strategies keeps the later strategy's value.
        for (PropertyMergeStrategy strategy : strategies) {
            Map<String, String> result = strategy.generate(generateCtx);
            if (result != null) {
                result.forEach(output::put);
            }
        }
    }

    // 阶段3：处理无策略属性
    private void mergeNoStrategyProperties(AppMergeContext context,
            Map<String, KeyValueRecord> map,
            Map<String, String> output) {
        boolean hasConflict = false;
        // Plain keys are put after the strategy output, so a plain key with the same name
        // overwrites a generated value.
        for (Map.Entry<String, KeyValueRecord> entry : map.entrySet()) {
            String key = entry.getKey();
            KeyValueRecord record = entry.getValue();

            if (record.hasConflict()) {
                hasConflict = true;
                // write alert message to log
                LogBlockPrinter.printContent(context, LogBlockIcon.WARNING, "Key [{}] has conflicting values:", key);
                // 1. 写入原始值
                LogBlockPrinter.printContent(context, "  - \"{}\" from {}",
                        record.getOriginalValue(),
                        record.getOriginalLocation());

                // 2. 写入所有冲突值
                for (KeyValueRecord.Source conflict : record.getConflictingSources()) {
                    LogBlockPrinter.printContent(context, "  - \"{}\" conflict in {}",
                            conflict.getValue(),
                            conflict.getLocation());
                }

                // conflicting values are written under a marked key for manual merging
                output.put("Merge-Conflict>>>>>>>>>>" + key, record.getAllValue());
            } else {
                // no conflict and put original value directly.
                output.put(key, record.getOriginalValue());
            }
        }

        // This is checked only after the loop, so every conflict is logged and written to output
        // before exitPipeline is called.
        if (hasConflict && exitOnConflict) {
            context.exitPipeline("property value conflict detected across source!");
        }
    }

    // 阶段4：写出合并结果
    private void writeMergedProperties(AppMergeContext ctx,
            FileDestination mergedDestination,
            int sourceCount,
            Map<String, String> merged)
            throws IOException {
        // Properties holds no null keys or values, so every entry in merged must be non-null.
        var props = new Properties();
        props.putAll(merged);
        // openOutputStream creates the destination folder if it is missing and truncates any
        // existing file.
        try (var out = mergedDestination.openOutputStream()) {
            props.store(out, "Merged by MergeConfigPropertiesHandler");
        }
    }

}
