package net.solratia.solratia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolraTiaTest extends PluginTest {

    @Test
    void infoAndHealth() throws Exception {
        start("");
        String info = command("solratia info");
        assertTrue(info.contains("running: true") && info.contains("port: " + port), info);
        var health = get("/api/health");
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("\"status\":\"up\""), health.body());
    }
}
