/*
 * Prints the classpath resource banner.txt line by line to standard output, replacing the version
 * placeholder in each line. A missing resource or a read error is reported on standard error, and
 * print never throws.
 */
package com.drarenor.apphub.tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ToolBanner {

    private String version = "unknown";

    /**
     * A null argument overwrites the "unknown" default, which is why print checks for null again.
     */
    public ToolBanner(String version) {
        this.version = version;
    }

    public void print() {
        try (InputStream inputStream = ToolBanner.class.getClassLoader().getResourceAsStream("banner.txt")) {
            if (inputStream == null) {
                System.err.println("找不到 banner.txt");
                return;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                reader.lines()
                        .map(line -> line.replace("{application.formatted-version}", version != null ? version : "unknown"))
                        .forEach(System.out::println);
            }
        } catch (Exception e) {
            System.err.println("讀取 banner 發生錯誤: " + e.getMessage());
        }
    }

}
