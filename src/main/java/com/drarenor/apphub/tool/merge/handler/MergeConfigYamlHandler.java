/*
 * Merges several YAML files into one with a Jackson ObjectMapper built on a YAMLFactory. Each
 * source's tree is folded into the running result by mergeNode, in list order. mergeNode recurses
 * through mappings and records every other value in a SourceTrackingProperties, under its dotted
 * key and with the source's display name. After all sources are folded, each key the tracker
 * reports as conflicting is logged with its values and their locations, and the merged tree is
 * written to the destination.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.dto.KeyValueRecord;
import com.drarenor.apphub.tool.utils.dto.SourceTrackingProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.auto.service.AutoService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

@AutoService(MergeableFileHandler.class)
public class MergeConfigYamlHandler implements MergeableFileHandler {
    /**
     * Matches names ending in .yml or .yaml; the whole file name must match.
     */
    private static final List<Pattern> mergeablePatterns = List.of(
            Pattern.compile(".*\\.yml"),
            Pattern.compile(".*\\.yaml"));

    @Override
    public List<Pattern> handlePatterns() {
        return mergeablePatterns;
    }

    @Override
    public boolean canHandle(String fileName) {
        return mergeablePatterns.stream()
                .anyMatch(p -> p.matcher(fileName).matches());
    }

    /**
     * Mappings are merged key by key, nested ones too. Where sources give one key different
     * values, the first source's value is kept and the key is logged with every value.
     */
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
                    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
                    SourceTrackingProperties tracking = new SourceTrackingProperties();
                    // Stays null until the first non-empty source; if every source is empty, the
                    // destination is still opened and truncated below but nothing is written,
                    // leaving an empty file.
                    JsonNode merged = null;
                    for (FileSource fileSource : mergeList) {
                        try (InputStream in = fileSource.openInputStream()) {
                            JsonNode document = mapper.readTree(in);
                            // An empty file has no document and adds nothing.
                            if (!document.isMissingNode()) {
                                // The display name is passed as a method reference, so tracking
                                // gets the source location as a Supplier rather than a computed
                                // string.
                                merged = mergeNode(merged, document, "", fileSource::getDisplayName, tracking);
                            }
                        }
                    }

                    tracking.getConflictRecords().forEach((key, record) -> {
                        LogBlockPrinter.printContent(appMergeContext, LogBlockIcon.WARNING, "Key [{}] has conflicting values:", key);
                        LogBlockPrinter.printContent(appMergeContext, "  - \"{}\" from {}",
                                record.getOriginalValue(), record.getOriginalLocation());
                        for (KeyValueRecord.Source conflict : record.getConflictingSources()) {
                            LogBlockPrinter.printContent(appMergeContext, "  - \"{}\" conflict in {}",
                                    conflict.getValue(), conflict.getLocation());
                        }
                    });

                    try (OutputStream out = mergedDestination.openOutputStream()) {
                        if (merged != null) {
                            mapper.writeValue(out, merged);
                        }
                    }
                });
    }

    /**
     * Returns target with source merged into it. Mappings merge per key under the dotted path;
     * any other value is tracked under its path, and the first one found stays.
     */
    private JsonNode mergeNode(JsonNode target, JsonNode source, String path, Supplier<String> location,
            SourceTrackingProperties tracking) {
        // Per-key merging happens only when both sides are mappings, or when there is no target
        // yet; a list or scalar on either side falls through to tracking.
        if (source instanceof ObjectNode sourceObject && (target == null || target instanceof ObjectNode)) {
            // With no target yet, a new empty mapping is built and filled, so the source's own
            // node is not placed in the result.
            ObjectNode targetObject = target == null ? sourceObject.objectNode() : (ObjectNode) target;
            for (Map.Entry<String, JsonNode> field : sourceObject.properties()) {
                // Keys are joined with dots, e.g. a top-level server with a child port is tracked
                // as server.port; for a root that is not a mapping the path stays empty.
                String key = path.isEmpty() ? field.getKey() : path + "." + field.getKey();
                // set stores whatever the recursion returns: an existing child mapping comes back
                // as the same node, and an existing scalar comes back unchanged.
                targetObject.set(field.getKey(), mergeNode(targetObject.get(field.getKey()), field.getValue(), key, location, tracking));
            }
            return targetObject;
        }
        // Values are recorded whole: scalars as their text, and lists or mappings as their JSON
        // form, so lists are compared as a unit and not per element.
        tracking.set(location, path, source.isValueNode() ? source.asText() : source.toString());
        // An existing target wins, so with x: 1 in the first file and x: 2 in the second, x stays
        // 1 while tracking is told of both values.
        return target == null ? source : target;
    }

}
