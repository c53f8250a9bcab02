package com.mirovio.ctmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.service.CTInfoService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.KubeApiStub;
import stubs.WfsStub;

/** Each feature through the started application, against the stand-ins; the tests run in order on one state. */
@TestMethodOrder(OrderAnnotation.class)
class CtManagerApplicationTest {
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Two clusters with two replicas each give these four names.
     */
    private static final Set<String> ALL = Set.of("web-ct1-1", "web-ct1-2", "web-ct1-b-1", "web-ct1-b-2");
    /**
     * Stands for the cluster this service runs in, where both ConfigMaps live; ct1 and ct1b are
     * the CT clusters listed in cms-ct-info.
     */
    private static KubeApiStub local;
    private static KubeApiStub ct1;
    private static KubeApiStub ct1b;
    private static WfsStub wfs;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds any free port; getPort returns the one actually bound.
        local = new KubeApiStub(0);
        ct1 = new KubeApiStub(0);
        ct1b = new KubeApiStub(0);
        wfs = new WfsStub(0);
        Files.writeString(Path.of(System.getenv("KUBECONFIG")),
            Files.readString(Path.of("stubs/kubeconfig")).replace("18080", String.valueOf(local.getPort())));
        // Replicas and both ConfigMaps are in place before main, so the first sync already sees
        // two replicas per cluster.
        scale(ct1, 2);
        scale(ct1b, 2);
        putCtInfo(ct1, ct1b);
        putResourceInfo(30, "g1");
        // A 300 ms health check keeps the WFS recovery in the last test within await's limit.
        CtManagerApplication.main(new String[] {
            "--wfs.url=http://127.0.0.1:" + wfs.getPort(), "--wfs.health-check-interval-ms=300"});
    }

    @Test
    @Order(1)
    void startSyncsEveryClusterDeploymentAndSkipsUnknownType() throws Exception {
        await(ALL, CtManagerApplicationTest::names);
        // Index 2 of cluster ct1-b appears as server=server2, beside its cluster, deployment and
        // prefix. The odd/ftp entry must create no resource, since every expected name starts with
        // web.
        assertEquals("http://ct-gateway/http?ct-location=ct1-b&deployment=web&server=server2&name-prefix=web",
            resources().get("web-ct1-b-2").get("connectionString").getAsString());
        for (ClusterInfo cluster : new CTInfoService().getCTInfoList()) {
            assertTrue(KubeClientUtil.getClient(cluster).isVerifyingSsl());
        }
    }

    @Test
    @Order(2)
    void changedConfigMapCreatesMissingAndDeletesSurplus() throws Exception {
        // Removes web-ct1-1 and adds a stray web-ct1-9 in WFS behind the application's back. The
        // id's JSON text, such as 3, becomes the path.
        call("DELETE", wfsUrl("/" + resources().get("web-ct1-1").get("id")), null);
        call("POST", wfsUrl(""), "{\"name\":\"web-ct1-9\"}");
        // Only the list order changes, yet the sync it triggers must recreate web-ct1-1 and delete
        // web-ct1-9.
        putCtInfo(ct1b, ct1);
        await(ALL, CtManagerApplicationTest::names);
    }

    @Test
    @Order(3)
    void deploymentAddedScaledOrDeletedSyncsItsResources() throws Exception {
        scale(ct1b, 3);
        await(Set.of("web-ct1-1", "web-ct1-2", "web-ct1-b-1", "web-ct1-b-2", "web-ct1-b-3"),
            CtManagerApplicationTest::names);
        // Deleting the deployment must remove every ct1-b resource, leaving ct1's two.
        call("DELETE", deployment(ct1b), null);
        await(Set.of("web-ct1-1", "web-ct1-2"), CtManagerApplicationTest::names);
        // The same PUT now stands for an added deployment, bringing back indexes 1 and 2.
        scale(ct1b, 2);
        await(ALL, CtManagerApplicationTest::names);
    }

    @Test
    @Order(4)
    void resourceInfoChangeUpdatesExistingResources() throws Exception {
        // The ids are kept to show that the resources are rewritten in place, not deleted and
        // created anew.
        Set<JsonElement> ids = resources().values().stream().map(r -> r.get("id")).collect(Collectors.toSet());
        putResourceInfo(60, "g2");
        // A one-element set means every resource agrees. The group list ["g2"] must arrive as
        // resourceGroups [{"name":"g2"}], with heartbeatFrequency 60.
        await(Set.of("60 [{\"name\":\"g2\"}]"), () -> resources().values().stream()
            .map(r -> r.get("heartbeatFrequency") + " " + r.get("resourceGroups")).collect(Collectors.toSet()));
        assertEquals(ids, resources().values().stream().map(r -> r.get("id")).collect(Collectors.toSet()));
    }

    @Test
    @Order(5)
    void removedClusterLosesItsResourcesOnly() throws Exception {
        // Drops ct1 from the list; ct1-b keeps the two replicas restored in test 3.
        putCtInfo(ct1b);
        await(Set.of("web-ct1-b-1", "web-ct1-b-2"), CtManagerApplicationTest::names);
    }

    @Test
    @Order(6)
    void syncSkippedWhileWfsIsDownRunsWhenItAnswers() throws Exception {
        // With WFS stopped, the sync prompted by the scale cannot run and must raise the flag.
        // start binds the same port again and keeps the resources, and the next health check runs
        // the full sync.
        wfs.stop();
        scale(ct1b, 3);
        await(true, () -> AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        wfs.start();
        await(Set.of("web-ct1-b-1", "web-ct1-b-2", "web-ct1-b-3"), CtManagerApplicationTest::names);
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
    }

    /**
     * Polls every 200 ms for up to 30 s, then asserts once more, so a timeout reports the last
     * value seen.
     */
    private static <T> void await(T expected, Callable<T> actual) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(expected, actual.call());
    }

    private static Map<String, JsonObject> resources() throws Exception {
        // toMap throws on a repeated name, so a duplicate resource in WFS fails the test.
        return StreamSupport.stream(GSON.fromJson(call("GET", wfsUrl(""), null), JsonElement.class)
                .getAsJsonArray().spliterator(), false)
            .map(JsonElement::getAsJsonObject)
            .collect(Collectors.toMap(r -> r.get("name").getAsString(), r -> r));
    }

    private static Set<String> names() throws Exception {
        return resources().keySet();
    }

    private static void scale(KubeApiStub cluster, int replicas) throws Exception {
        call("PUT", deployment(cluster), "{\"spec\":{\"replicas\":" + replicas + "}}");
    }

    private static void putCtInfo(KubeApiStub... clusters) throws Exception {
        putConfigMap("cms-ct-info", GSON.toJson(Arrays.stream(clusters).map(c -> Map.of(
            "name", c == ct1 ? "ct1" : "ct1-b", "namespace", "apps",
            "server", "http://127.0.0.1:" + c.getPort(), "token", "t")).toList()));
    }

    private static void putResourceInfo(int heartbeatFrequency, String group) throws Exception {
        // The first entry, type ftp with prefix odd, should yield no resources; only the http
        // entry's heartbeat and group vary between calls.
        putConfigMap("cms-ct-resource-info", "[{\"deployment\":\"web\",\"namePrefix\":\"odd\",\"resourceType\":\"ftp\","
            + "\"heartbeatFrequency\":1,\"maxConcurrentUsage\":1,\"ignoreTimeout\":false},"
            + "{\"deployment\":\"web\",\"namePrefix\":\"web\",\"resourceType\":\"http\",\"heartbeatFrequency\":"
            + heartbeatFrequency + ",\"maxConcurrentUsage\":5,\"ignoreTimeout\":false,\"group\":[\"" + group + "\"]}]");
    }

    private static void putConfigMap(String name, String item) throws Exception {
        // Namespace default matches what KubeClientUtil.getNamespace falls back to without a
        // service-account file. The data key is the ConfigMap name plus .json.
        call("PUT", "http://127.0.0.1:" + local.getPort() + "/api/v1/namespaces/default/configmaps/" + name,
            GSON.toJson(Map.of("data", Map.of(name + ".json", item))));
    }

    private static String deployment(KubeApiStub cluster) {
        return "http://127.0.0.1:" + cluster.getPort() + "/apis/apps/v1/namespaces/apps/deployments/web";
    }

    private static String wfsUrl(String path) {
        return "http://127.0.0.1:" + wfs.getPort() + "/resources" + path;
    }

    private static String call(String method, String url, String json) throws Exception {
        // A null json sends no body. Only the body is returned and the status code is ignored.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url))
            .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json)).build(),
            BodyHandlers.ofString()).body();
    }
}
