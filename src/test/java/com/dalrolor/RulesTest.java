/*
 * Tests rule-bearing logic: which server areas MainActivity keeps from its vpnAreaListJson extra,
 * how its private pick methods choose an area by ISP and weight, and the two link parsers. area()
 * builds a complete entry with one fixed address, and start() launches MainActivity with a list
 * and the isWeight flag. The pick methods are reached by reflection and drawn many times, so the
 * resulting set shows which indexes can be chosen.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalrolor.activity.MainActivity;
import com.dalrolor.v2ray.util.Utils;
import com.dalrolor.vpn.core.ProxyConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String area(String name, String extra) {
        // Every field a kept entry needs is present. The extra argument appends further fields
        // such as weight or banDetect and must begin with a comma.
        return "{\"vpnKeyAddressList\":[\"ss:m:p@10.0.0.1:1\"],\"icon\":\"http://i/a.png\",\"nameTraditional\":\""
                + name + "\",\"nameSimple\":\"" + name + "\",\"nameEnglish\":\"" + name + "\"" + extra + "}";
    }

    private static ActivityController<MainActivity> start(boolean weighted, String... entries) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("vpnAreaListJson", "[" + String.join(",", entries) + "]")
                .putExtra("isWeight", weighted);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (MainActivity.VpnArea area : MainActivity.areas) {
            names.add(area.nameEnglish);
        }
        return names;
    }

    @Test
    public void areaListDropsIncompleteEntries() {
        // The entries cover five cases: complete, without weight, weight 0, without an address,
        // and without nameSimple.
        String[] entries = {area("A", ",\"weight\":1"), area("NoWeight", ""), area("Zero", ",\"weight\":0"),
                "{\"icon\":\"x\",\"nameTraditional\":\"B\",\"nameSimple\":\"B\",\"nameEnglish\":\"NoAddress\",\"weight\":1}",
                area("NoSimple", ",\"weight\":1").replace("\"nameSimple\":\"NoSimple\",", "")};
        start(false, entries).pause().stop().destroy();
        // Without weighting, entries lacking an address or nameSimple are dropped, but a missing
        // or zero weight is kept.
        assertEquals(Arrays.asList("A", "NoWeight", "Zero"), names());
        // A new screen replaces the list rather than adding to it.
        start(true, entries).pause().stop().destroy();
        // With weighting, the entry without a weight is also dropped, while weight 0 stays listed.
        assertEquals(Arrays.asList("A", "Zero"), names());
    }

    private static Set<Integer> draws(MainActivity main, String method, Object... args) throws Exception {
        // Methods without arguments are looked up with no parameter types, and the others with one
        // String.
        Method pick = args.length == 0 ? MainActivity.class.getDeclaredMethod(method)
                : MainActivity.class.getDeclaredMethod(method, String.class);
        pick.setAccessible(true);
        Set<Integer> picked = new HashSet<>();
        // With 200 draws, any index that has a real chance of being picked is very likely to
        // appear, while an index that can never be chosen stays absent.
        for (int i = 0; i < 200; i++) {
            picked.add((Integer) pick.invoke(main, args));
        }
        return picked;
    }

    @Test
    public void pickSkipsBannedIspAndWeightZero() throws Exception {
        ActivityController<MainActivity> controller = start(true,
                area("Banned", ",\"weight\":5,\"banDetect\":\"ChinaTelecom,mobile\""),
                area("Open", ",\"weight\":1,\"banDetect\":\"mobile\""),
                area("Zero", ",\"weight\":0,\"banDetect\":\"mobile\""));
        MainActivity main = controller.get();
        // China Telecom excludes Banned (index 0) despite the space, and Zero (index 2) has weight
        // 0, leaving only index 1.
        assertEquals(new HashSet<>(Arrays.asList(1)), draws(main, "pickAreaByIsp", "China Telecom"));
        // For China Mobile, areas 0 and 1 both remain possible, and only the zero weight keeps
        // area 2 out.
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), draws(main, "pickAreaByIsp", "China Mobile"));
        // The random pick also never returns the area with weight 0.
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), draws(main, "pickRandomAreaIndex"));
        controller.pause().stop().destroy();
    }

    @Test
    public void shadowsocksUrlParsing() {
        ProxyConfig.ShadowsocksServer server = ProxyConfig.parseShadowsocksUrl("ss:aes-256-cfb:pw@127.0.0.1:8388");
        assertEquals(Arrays.asList("aes-256-cfb", "pw", "127.0.0.1", 8388),
                Arrays.asList(server.method, server.password, server.host, server.port));
        assertNull(ProxyConfig.parseShadowsocksUrl("ss:aes-256-cfb:pw@127.0.0.1:70000"));
        assertNull(ProxyConfig.parseShadowsocksUrl("ss:aes-256-cfb:pw@127.0.0.1:0"));
        assertNull(ProxyConfig.parseShadowsocksUrl("ss:aes-256-cfb:pw@127.0.0.1"));
        assertNull(ProxyConfig.parseShadowsocksUrl("ss://YWVzOnB3QDEyNy4wLjAuMTo4Mzg4"));
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void v2rayLinkParsing() throws Exception {
        // The vmess payload is Base64 JSON, where add becomes address and the string port "10086"
        // becomes the integer 10086.
        JSONObject vmess = Utils.parseLink("vmess://" + b64("{\"add\":\"10.0.0.2\",\"port\":\"10086\",\"id\":\"uuid-1\"}"));
        assertEquals(Arrays.asList("vmess", "10.0.0.2", 10086, "uuid-1"), Arrays.asList(vmess.get("protocol"),
                vmess.get("address"), vmess.get("port"), vmess.get("id")));
        JSONObject ss = Utils.parseLink("ss://" + b64("aes-256-gcm:p@ss@10.0.0.3:8389") + "#My%20Server");
        assertEquals(Arrays.asList("shadowsocks", "aes-256-gcm", "p@ss", "10.0.0.3", 8389, "My Server"),
                Arrays.asList(ss.get("protocol"), ss.get("method"), ss.get("password"), ss.get("address"),
                        ss.get("port"), ss.get("remark")));

        // Null results come from bad Base64, a payload that is not JSON, a vmess link without a
        // port, an ss payload without a port, and the plain ss: form that ProxyConfig handles
        // instead.
        assertNull(Utils.parseLink("vmess://%%%"));
        assertNull(Utils.parseLink("vmess://" + b64("not json")));
        assertNull(Utils.parseLink("vmess://" + b64("{\"add\":\"10.0.0.2\",\"id\":\"uuid-1\"}")));
        assertNull(Utils.parseLink("ss://" + b64("aes-256-gcm:pw@10.0.0.3")));
        assertNull(Utils.parseLink("ss:aes-256-cfb:pw@127.0.0.1:8388"));

        // A link that fails to parse makes startVServiceByWang return false, and no service is
        // started.
        assertFalse(Utils.startVServiceByWang(app, "vmess://" + b64("not json")));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
