/*
 * Writes the tool's traceable tracking properties into the merged application's
 * application.properties file. It gets the tracking record for the context, loads the existing
 * file if there is one, and logs each property it is about to add. It then lays those properties
 * over the loaded ones and stores the result back to the same file. AutoService registers it as an
 * AdjustProcessor service.
 */
package com.drarenor.apphub.tool.merge.adjust;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.PropertiesUtils;
import com.drarenor.apphub.tool.utils.dto.AppSourceTrackingRecord;
import com.google.auto.service.AutoService;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

@AutoService(AdjustProcessor.class)
public class ApplicationPropertiesAdjustProcessor implements AdjustProcessor {

    @Override
    public String getDisplayName() {
        return "Adjust application.properties";
    }

    @Override
    public void adjust(AppMergeContext context) throws Exception {
        AppSourceTrackingRecord appSourceTrackingRecord = PropertiesUtils.getAppSourceTrackingRecord(context);

        File applicationPropertiesFile = context.getMergedAppPathManager().getApplicationPropertiesFile();
        Properties mergedApplicationProperties = new Properties();

        // A missing file starts from empty Properties, and the store below then creates it;
        // existing keys that are not in the tracking set are kept.
        if (applicationPropertiesFile.exists()) {
            try (var in = Files.newInputStream(applicationPropertiesFile.toPath())) {
                mergedApplicationProperties.load(in);
            }
        }

        Properties addingProperties = appSourceTrackingRecord.getTraceableProperties();

        LogBlockPrinter.printContent(context, "file: {}",
                context.getOutputPath().relativize(applicationPropertiesFile.toPath()));
        LogBlockPrinter.printContent(context, "adding {} properties...", addingProperties.size());
        addingProperties.entrySet().forEach(item -> {
            // Items print two levels deeper than the context's level so they nest under the count
            // line above.
            LogBlockPrinter.printContent(context.getLevel() + 2, LogBlockIcon.ITEM, "{}={}", item.getKey(),
                    item.getValue());
        });

        // only copy tool tracing property
        mergedApplicationProperties.putAll(appSourceTrackingRecord.getTraceableProperties());

        // The store rewrites the whole file, so comments and key order from the old file are lost;
        // a key present on both sides takes the tracking value.
        try (var out = Files.newOutputStream(applicationPropertiesFile.toPath())) {
            mergedApplicationProperties.store(out, "Updated by AdjustMergedAppAction");
        }
    }

}
