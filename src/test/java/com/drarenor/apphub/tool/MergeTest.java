/*
 * Runs the default pipeline on small generated apps and checks the merged output for each kind of
 * file. This covers libraries, modular service groups, service-group jars in simplified apps,
 * properties through the configured key strategies and on conflict, YAML, data-permission JSON,
 * and files outside known folders. Several tests run twice with one setting changed in between.
 * Each run rewrites the settings file, and the default pipeline clears the output first, so the
 * second run shows the setting's effect alone.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

class MergeTest extends ToolTestCase {

    @Test
    void librariesFirstCopyWinsAndSubFoldersFollowSetting() throws Exception {
        tool.simplifiedApp("app-a", "sales", "lib/common-1.0.jar", "from a", "lib/ext/plugin-1.0.jar", "ext");
        tool.simplifiedApp("app-b", "billing", "lib/common-1.0.jar", "from b");

        assertEquals(0, tool.run());
        // Both apps ship lib/common-1.0.jar; app-a is listed first, so its copy is the one kept.
        assertEquals("from a", Files.readString(tool.merged("lib/common-1.0.jar")));
        assertEquals("ext", Files.readString(tool.merged("lib/ext/plugin-1.0.jar")));

        // Subfolders of lib are copied by default; turning this off drops lib/ext while the
        // top-level jars still merge.
        tool.setting("merge.libCopying.includeSubDir", false);
        assertEquals(0, tool.run());
        assertTrue(Files.exists(tool.merged("lib/common-1.0.jar")));
        assertFalse(Files.exists(tool.merged("lib/ext")));
    }

    /** Without application/lib: a library folder that a source lacks is skipped. */
    private void modularApp(String name, String appId) throws Exception {
        // Each app puts orders.txt, holding its own deployment name, under a service group folder
        // called orders, so both apps clash on that group and the merged copy shows its origin.
        tool.app(name, "application/conf/application.properties", "appId=" + appId + "\n",
                "application/module/orders/orders.txt", name, "platform/module/", "", "platform/lib/", "");
    }

    @Test
    void modularServiceGroupInTwoAppsIsRenamedUnlessExcluded() throws Exception {
        modularApp("app-a", "sales");
        modularApp("app-b", "billing");

        assertEquals(0, tool.run());
        // A group name found in two apps gets each appId as a prefix, here sales_orders and
        // billing_orders, and no folder keeps the bare name.
        assertEquals("app-a", Files.readString(tool.merged("application/module/sales_orders/orders.txt")));
        assertEquals("app-b", Files.readString(tool.merged("application/module/billing_orders/orders.txt")));
        assertFalse(Files.exists(tool.merged("application/module/orders")));

        // Excluding orders keeps the shared folder under its own name instead of splitting it per
        // app.
        tool.setting("validation.serviceGroupChecking.excludeNames", List.of("orders"));
        assertEquals(0, tool.run());
        assertTrue(Files.isRegularFile(tool.merged("application/module/orders/orders.txt")));
        assertFalse(Files.exists(tool.merged("application/module/sales_orders")));
    }

    /**
     * Reads group.name from the dap.info properties inside a jar in the merged app, closing both
     * the jar and the stream.
     */
    private String groupName(String jar) throws Exception {
        try (JarFile jarFile = new JarFile(tool.merged(jar).toFile());
             InputStream in = jarFile.getInputStream(jarFile.getJarEntry("META-INF/dap.info"))) {
            Properties dapInfo = new Properties();
            dapInfo.load(in);
            return dapInfo.getProperty("group.name");
        }
    }

    @Test
    void simplifiedServiceGroupInTwoAppsGetsGroupNameRewritten() throws Exception {
        // Two differently named jars both declare group orders, while each app's own service jar
        // declares a group found only in that app.
        tool.simplifiedApp("app-a", "sales", "lib/orders-a-1.0.jar!META-INF/dap.info", "group.name=orders\n");
        tool.simplifiedApp("app-b", "billing", "lib/orders-b-1.0.jar!META-INF/dap.info", "group.name=orders\n");

        assertEquals(0, tool.run());

        assertEquals("sales_orders", groupName("lib/orders-a-1.0.jar"));
        assertEquals("billing_orders", groupName("lib/orders-b-1.0.jar"));
        // A group present in one app only keeps its name unchanged.
        assertEquals("sales", groupName("lib/sales-service-1.0.0.jar"));
        // The merged properties also gain a lookup fallback for the original group name that lists
        // both renamed groups.
        String fallback = tool.mergedProperties("conf/application.properties").getProperty("dap.service.group.orders.lookup.fallback");
        assertTrue(fallback.contains("sales_orders") && fallback.contains("billing_orders"), fallback);
    }

    @Test
    void propertiesMergedThroughTheFourStrategies() throws Exception {
        // The runtime template's server.port wins over both apps' values, as the 8080 assertion
        // below shows.
        tool.write("runtime/conf/application.properties", "server.port=8080\n");
        tool.simplifiedApp("app-a", "sales", "conf/application.properties",
                "appId=sales\napp.name=Sales\nserver.port=1\nscan.packages=a, common\nallowed.origins=x\nsame=1\n");
        tool.simplifiedApp("app-b", "billing", "conf/application.properties",
                "appId=billing\napp.name=Billing\nserver.port=2\nscan.packages=b,common\nallowed.origins=y\nsame=1\n");

        assertEquals(0, tool.run());

        Properties merged = tool.mergedProperties("conf/application.properties");
        assertEquals("8080", merged.getProperty("server.port"));
        // traceAppSource keys keep the first app's value under the plain key and move every other
        // app's value under dap.merged.apps.<appId>: app.name stays Sales, and billing's Billing
        // goes to dap.merged.apps.billing.app.name.
        assertEquals("sales", merged.getProperty("appId"));
        assertEquals("Sales", merged.getProperty("app.name"));
        assertEquals("Billing", merged.getProperty("dap.merged.apps.billing.app.name"));
        // contact joins the values with the delimiter, trims spaces and drops repeats, so "a,
        // common" plus "b,common" gives a,common,b.
        assertEquals("a,common,b", merged.getProperty("scan.packages"));
        // arrayUnion spreads the values over indexed keys, one index per app in app order.
        assertEquals("x", merged.getProperty("allowed.origins[0]"));
        assertEquals("y", merged.getProperty("allowed.origins[1]"));
        assertEquals("1", merged.getProperty("same"));
    }

    @Test
    void propertiesMergedWhenNoStrategyIsConfigured() throws Exception {
        // the strategies are read once per JVM, so this runs in a JVM of its own
        tool.simplifiedApp("app-a", "sales");
        // An empty merge map replaces propertyKeyStrategies, so properties are merged with no
        // strategy configured at all.
        tool.setting("merge", Map.of());

        String output = tool.runMain();

        assertTrue(output.startsWith("0\n"), output);
        assertEquals("sales", tool.mergedProperties("conf/application.properties").getProperty("appId"));
    }

    @Test
    void conflictingKeyIsMarkedAndStopsUnlessExitOnConflictIsFalse() throws Exception {
        tool.simplifiedApp("app-a", "sales", "conf/application.properties", "appId=sales\ncolor=red\n");
        tool.simplifiedApp("app-b", "billing", "conf/application.properties", "appId=billing\ncolor=blue\n");
        // The apps give color different values and no strategy covers that key, so by default the
        // run fails with exit code 1.
        assertEquals(1, tool.run());

        tool.setting("merge.configPropertiesHandler.exitOnConflict", false);
        assertEquals(0, tool.run());
        Properties merged = tool.mergedProperties("conf/application.properties");
        // With exitOnConflict false, the key survives only in marked form, and its value lists
        // each app's value in brackets.
        assertFalse(merged.containsKey("color"));
        String marked = merged.getProperty("Merge-Conflict>>>>>>>>>>color");
        assertTrue(marked.contains("[red]") && marked.contains("[blue]"), marked);
    }

    @Test
    void yamlFilesMergedKeyByKeyFirstValueKept() throws Exception {
        // only-a.yml exists in one app and is copied as is; application.yml exists in both and is
        // merged.
        tool.simplifiedApp("app-a", "sales", "conf/application.yml", "server:\n  port: 1\n  name: a\nshared: same\n",
                "conf/only-a.yml", "list:\n  - x\n");
        tool.simplifiedApp("app-b", "billing", "conf/application.yml", "server:\n  port: 2\n  path: /b\nshared: same\n");

        assertEquals(0, tool.run());

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        JsonNode merged = mapper.readTree(tool.merged("conf/application.yml").toFile());
        // For keys in both files the first app's value wins, so port stays 1 although app-b has 2;
        // keys found on one side only, such as name and path, are all kept.
        assertEquals(1, merged.at("/server/port").asInt());
        assertEquals("a", merged.at("/server/name").asText());
        assertEquals("/b", merged.at("/server/path").asText());
        assertEquals("same", merged.at("/shared").asText());
        assertEquals("x", mapper.readTree(tool.merged("conf/only-a.yml").toFile()).at("/list/0").asText());
    }

    @Test
    void dataPermissionJsonCopiedAsAppIdName() throws Exception {
        // Data-permission JSON files keep their content but take the owning app's appId as a
        // prefix, so same-named files from two apps no longer collide.
        tool.simplifiedApp("app-a", "sales", "conf/data-permission-schemas.json", "{\"a\":1}");
        tool.simplifiedApp("app-b", "billing", "conf/data-permission-schemas.json", "{\"b\":1}",
                "conf/data-permission-values-x.json", "[]");

        assertEquals(0, tool.run());

        assertEquals("{\"a\":1}", Files.readString(tool.merged("conf/sales-data-permission-schemas.json")));
        assertEquals("{\"b\":1}", Files.readString(tool.merged("conf/billing-data-permission-schemas.json")));
        assertEquals("[]", Files.readString(tool.merged("conf/billing-data-permission-values-x.json")));
    }

    @Test
    void filesOutsideKnownFoldersCopiedAtTheirPath() throws Exception {
        // NOTICE.txt exists in both apps, and the assertion below shows app-a's copy is the one
        // kept.
        tool.simplifiedApp("app-a", "sales", "NOTICE.txt", "a");
        tool.simplifiedApp("app-b", "billing", "NOTICE.txt", "b", "platform/tools/check.sh", "check");

        assertEquals(0, tool.run());

        assertEquals("a", Files.readString(tool.merged("NOTICE.txt")));
        // platform/tools is not a folder the merge treats specially, yet its file still lands at
        // the same relative path.
        assertEquals("check", Files.readString(tool.merged("platform/tools/check.sh")));
    }
}
