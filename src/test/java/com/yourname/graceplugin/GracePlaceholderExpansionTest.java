/*
 * Resolves placeholders through the "papi" command on a server with per-player grace enabled, both
 * before and during a global grace. Inactive grace reads as 0 seconds and unknown placeholders
 * stay literal. An unknown player gets empty strings, and a region is reported once its section
 * spans Alice.
 */
package com.yourname.graceplugin;

import org.junit.jupiter.api.Test;

class GracePlaceholderExpansionTest extends ServerTestBase {

    @Test
    void placeholdersAnswerFromTheRunningPlugin() throws Exception {
        start("per-player-grace-enabled", true);
        run("join Alice");
        String placeholders = "papi Alice %grace_active% %grace_time_left% %grace_has_grace% %grace_unknown% %grace_personal_time_left%";
        assertContains(run(placeholders), "false 0 second(s) true %grace_unknown% ", " minute(s) and ");

        run("grace start 60");
        // 120.5 s left reads as exactly 2 minutes after truncation.
        plugin.setGraceEndTime(System.currentTimeMillis() + 120_500);
        assertContains(run(placeholders), "true 2 minute(s) and 0 second(s)");
        assertContains(run("papi Nobody [%grace_region%] %grace_paused%"), "[] false");
        assertContains(run("papi Alice %grace_region%"), "none");
        plugin.getGraceYml().set("regions.spawn.world", "world");
        plugin.getGraceYml().set("regions.spawn.max.y", 100);
        assertContains(run("papi Alice %grace_region%"), "spawn");
    }
}
