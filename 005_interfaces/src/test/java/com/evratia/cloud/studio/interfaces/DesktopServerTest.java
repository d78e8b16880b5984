package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceDesktopImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DesktopServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        // The sample queries shipped in 005_interfaces/sql, where StartRunner reads them: STUDIO_HOME/sql.
        Path home = Files.createTempDirectory("studio-desktop");
        try (Stream<Path> files = Files.walk(Paths.get("sql"))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, home.resolve(file.toString()));
            }
        }
        start(Map.of("SPACE_TYPE", "desktop", "STUDIO_HOME", home.toString()));
    }

    @Test
    void startsWithItsOwnBeans() throws Exception {
        assertEquals("OK", get("/health").body());
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceDesktopImpl);
    }

    @Test
    void listsSampleQueriesLoadedAtStart() throws Exception {
        String[] space = loginAdmin();
        JSONObject groups = JSON.parseObject(get("/api/sampledata/get-query-sqls", space).body());
        assertEquals("SSB-FLAT,TPC-H,ClickBench,GitHub Event", groups.getJSONObject("data").getJSONArray("sqls").stream()
                .map(g -> ((JSONObject) g).getString("name")).collect(Collectors.joining(",")));
        assertEquals("Q1.sql,Q3.sql,Q6.sql", groups.getJSONObject("data").getJSONArray("sqls").getJSONObject(1)
                .getJSONArray("sqlList").stream().map(s -> ((JSONObject) s).getString("saveName")).collect(Collectors.joining(",")));
        assertEquals(true, JSON.parseObject(post("/api/save-sql/reload/sample-data-sql", null, space).body()).getBoolean("data"));
    }
}
