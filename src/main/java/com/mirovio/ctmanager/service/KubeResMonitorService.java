/*
 * Watches Kubernetes resources and turns their changes into resource syncs through
 * WfsResourceSyncService. Two ConfigMaps in the local namespace each get an informer. When either
 * one is added, or its JSON entry changes, a full sync runs and then startMonitorDeployments. That
 * call registers one name-filtered Deployment informer for each cluster and deployment pair, and
 * these informers trigger a specific sync for that pair. The register map lets repeated
 * registration calls skip pairs already watched. The static informer map lets a cluster dropped
 * from the cluster-info ConfigMap have its informers stopped and its resources deleted.
 */
package com.mirovio.ctmanager.service;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.informer.SharedInformerFactory;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ConfigMapList;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.util.CallGeneratorParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KubeResMonitorService {
    private static final Logger logger =
        LoggerFactory.getLogger(KubeResMonitorService.class);

    /**
     * Keyed by cluster name. Each list holds every Deployment informer started for that cluster,
     * so cleanCluster can stop them all. Being static, it is shared by all instances of the
     * service, unlike the register below.
     */
    private static Map<String, ArrayList<SharedIndexInformer<V1Deployment>>> deploymentInformerMap =
        new HashMap<>();

    // Here cache the relationship cluster -> deployment.
    // Key is cluster name.
    // Value is the set of monitored deployment names.
    protected final Map<String, Set<String>> clusterDeploymentInformerRegister = new HashMap<>();

    private WfsResourceSyncService wfsResourceSyncService;
    private CTInfoService ctInfoService;
    private CTResourceInfoService ctResourceInfoService;

    @Autowired
    public void setWfsResourceSyncService(WfsResourceSyncService wfsResourceSyncService) {
        this.wfsResourceSyncService = wfsResourceSyncService;
    }

    @Autowired
    public void setCtInfoService(CTInfoService ctInfoService) {
        this.ctInfoService = ctInfoService;
    }

    @Autowired
    public void setCtResourceInfoService(CTResourceInfoService ctResourceInfoService) {
        this.ctResourceInfoService = ctResourceInfoService;
    }

    /**
     * Synchronized on this instance, so a start cannot interleave with startMonitorDeployments
     * calls made from the ConfigMap handlers.
     */
    public synchronized void startKubeResourceMonitor() throws IOException {
        startMonitorDeployments();
        startMonitorConfigMaps();
    }

    public synchronized void startMonitorConfigMaps() throws IOException {
        logger.info("Start to monitor ConfigMap");
        ApiClient apiClient = KubeClientUtil.getLocalClient();
        // A read timeout of 0 disables the OkHttp read timeout, so idle watch connections are not
        // cut off.
        apiClient.setHttpClient(apiClient.getHttpClient().newBuilder()
            .readTimeout(0, TimeUnit.SECONDS)
            .build());
        CoreV1Api api = new CoreV1Api(apiClient);

        SharedInformerFactory factory = new SharedInformerFactory(apiClient);

        // The cluster-info map uses a plain full sync (needDoUpdate false), while the
        // resource-info map uses syncFullResourcesWithUpdate. Both informers share this client and
        // factory.
        listenConfigMapEvents(false, "cms-ct-info", "cms-ct-info.json",
            api, factory);
        listenConfigMapEvents(true, "cms-ct-resource-info",
            "cms-ct-resource-info.json", api, factory);

    }

    /**
     * Every distinct deployment name from the resource info is tried in every listed cluster. For
     * example, clusters A and B with deployments x and y give up to four informers. Pairs already
     * in the register are skipped, so calling this again after a config change only adds new
     * pairs.
     */
    public synchronized void startMonitorDeployments() throws IOException {
        logger.info("Start to monitor Deployment");

        List<ClusterInfo> ctClusters = ctInfoService.getCTInfoList();
        Set<String> deploymentSet = ctResourceInfoService.getDistinctDeployments();

        for (ClusterInfo ct : ctClusters) {
            ApiClient apiClient = KubeClientUtil.getClient(ct);
            // Same zero read timeout as the local client, applied to each cluster's own client.
            apiClient.setHttpClient(apiClient.getHttpClient().newBuilder()
                .readTimeout(0, TimeUnit.SECONDS)
                .build());
            AppsV1Api api = new AppsV1Api(apiClient);

            SharedInformerFactory factory = new SharedInformerFactory(apiClient);

            // register a informer for this cluster
            for(String deploymentName: deploymentSet) {
                listenDeploymentEvents(ct, deploymentName, api, factory);
            }
        }
    }

    protected void listenConfigMapEvents(boolean needDoUpdate, final String configMapName,
                                final String itemKey, final CoreV1Api api,
                                final SharedInformerFactory factory) {
        logger.info("Monitor ConfigMap {}", configMapName);
        // The field selector limits list and watch to the single ConfigMap with this name. Passing
        // params.watch lets the same call generator serve both the list and the watch requests.
        SharedIndexInformer<V1ConfigMap> informer =
            factory.sharedIndexInformerFor(
                (CallGeneratorParams params) -> api.listNamespacedConfigMapCall(
                    KubeClientUtil.getNamespace(),
                    null,
                    null,
                    null,
                    "metadata.name=" + configMapName,
                    null,
                    null,
                    null,
                    null,
                    null,
                    params.watch,
                    null
                ),
                V1ConfigMap.class,
                V1ConfigMapList.class
            );
        informer.addEventHandler(new ResourceEventHandler<V1ConfigMap>() {
            @Override
            public void onAdd(V1ConfigMap obj) {
                logger.info("Received add event for Configmap {}. To do a full sync.",
                    configMapName);
                if (needDoUpdate) {
                    wfsResourceSyncService.syncFullResourcesWithUpdate();
                } else {
                    wfsResourceSyncService.syncFullResources();
                }

                // Re-running deployment registration picks up clusters or deployment names that
                // the sync may have introduced. IOException is logged rather than propagated.
                try {
                    startMonitorDeployments();
                } catch (IOException e) {
                    logger.error("Start monitor deployment failed.", e);
                }
            }

            @Override
            public void onUpdate(V1ConfigMap oldObj, V1ConfigMap newObj) {
                // Only the JSON entry under itemKey is compared. Changes to other data keys, or
                // resync events with identical content, trigger nothing.
                if (!oldObj.getData().get(itemKey).equals(newObj.getData().get(itemKey))) {
                    // Cleanup runs before the full sync and re-registration, so clusters removed
                    // from the list lose their resources and informers first.
                    if("cms-ct-info".equals(configMapName)) {
                        // clean up clusters that were removed from ctInfo
                        updateForNonexistentCluster(oldObj.getData().get(itemKey),newObj.getData().get(itemKey));
                    }
                    logger.info("Received update event for Configmap {} {}. To do a full sync.",
                        configMapName, itemKey);
                    if (needDoUpdate) {
                        wfsResourceSyncService.syncFullResourcesWithUpdate();
                    } else {
                        wfsResourceSyncService.syncFullResources();
                    }
                    try {
                        startMonitorDeployments();
                    } catch (IOException e) {
                        logger.error("Start monitor deployment failed.", e);
                    }
                }
            }

            @Override
            public void onDelete(V1ConfigMap obj, boolean deletedFinalStateUnknown) {
                // Deletion of the ConfigMap leaves existing informers and synced data untouched.
                logger.info("configmap {} delete, do nothing", configMapName);
            }
        });

        informer.run();
    }

    /**
     * Clusters are matched by name only. With old [a, b] and new [b, c], only a is cleaned. A
     * renamed cluster counts as removed, and c is picked up by the following
     * startMonitorDeployments call.
     */
    private void updateForNonexistentCluster(String oldCtInfo, String newCtInfo) {
        logger.debug("oldCtInfo is {}, newCtInfo is {}", oldCtInfo, newCtInfo);
        List<ClusterInfo> oldCtClusterList = ctInfoService.getCTInfoList(oldCtInfo);
        List<ClusterInfo> newCtClusterList = ctInfoService.getCTInfoList(newCtInfo);

        oldCtClusterList.stream().filter(oldClusterInfo -> newCtClusterList.
                stream().noneMatch(newClusterInfo -> newClusterInfo.getName().
                        equals(oldClusterInfo.getName())))
                .forEach(this::cleanCluster);
    }

    /**
     * Dropping the register entry lets the cluster's deployments be registered afresh if the
     * cluster later reappears in the list.
     */
    private void cleanCluster(ClusterInfo clusterInfo) {
        logger.info("Clean for cluster : {}", clusterInfo.getName());
        wfsResourceSyncService.deleteResourceByClusterName(clusterInfo.getName());
        ArrayList<SharedIndexInformer<V1Deployment>> clusterInformers = deploymentInformerMap.get(clusterInfo.getName());
        if (clusterInformers != null) {
            clusterInformers.forEach(sharedInformer -> {sharedInformer.stop();});
        }
        clusterDeploymentInformerRegister.remove(clusterInfo.getName());
    }

    /**
     * Starts at most one informer per cluster and deployment pair, watching only that deployment
     * name inside the cluster's own namespace.
     */
    protected void listenDeploymentEvents(final ClusterInfo ctInfo,
                                       final String deploymentName,
                                       final AppsV1Api api,
                                       final SharedInformerFactory factory) {
        final String clusterName = ctInfo.getName();
        logger.info("To monitor cluster {}, deployment {}",
            clusterName, deploymentName);
        if (isBeenMonitored(clusterName, deploymentName)) {
            logger.info("Skip monitor clusterName[{}] deployment[{}] for it has been monitored.",
                clusterName, deploymentName);
            return;
        }
        SharedIndexInformer<V1Deployment> informer =
            factory.sharedIndexInformerFor(
                (CallGeneratorParams params) -> api.listNamespacedDeploymentCall(
                    ctInfo.getNamespace(),
                    null,
                    null,
                    null,
                    "metadata.name=" + deploymentName,
                    null,
                    null,
                    null,
                    null,
                    null,
                    params.watch,
                    null
                ),
                V1Deployment.class,
                V1DeploymentList.class
            );
        informer.addEventHandler(new ResourceEventHandler<V1Deployment>() {
            @Override
            public void onAdd(V1Deployment obj) {
                logger.info("Received add event for cluster {} deployment: {}. "
                    +
                    "To do a specific sync.", clusterName, deploymentName);
                // Add, replica change and delete all trigger the same specific sync for this
                // cluster and deployment.
                wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
            }

            @Override
            public void onUpdate(V1Deployment oldObj, V1Deployment newObj) {
                // Only a change in spec.replicas counts. For example, 2 to 3 replicas syncs, while
                // an image or status change alone does not.
                if (!oldObj.getSpec().getReplicas().equals(newObj.getSpec().getReplicas())) {
                    logger.info("Received replica change event for "
                        +
                        "cluster {} deployment {}. To do a specific sync.", clusterName, deploymentName);
                    wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
                }
            }

            @Override
            public void onDelete(V1Deployment obj, boolean deletedFinalStateUnknown) {
                logger.info("Received delete event for "
                    +
                    "cluster {} deployment {}. To do a specific sync.", clusterName, deploymentName);
                wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
            }
        });
        informer.run();
        // The pair is recorded only after run() returns, so isBeenMonitored reports it as
        // monitored from then on.
        recordInformer(deploymentName, clusterName, informer);
        logger.info("ClusterName[{}] deployment[{}] success monitored.", clusterName, deploymentName);
    }

    private void recordInformer(String deploymentName, String clusterName, SharedIndexInformer<V1Deployment> informer) {
        // Get-or-create. An existing set is mutated in place and put back under the same key,
        // while a missing one starts as a new empty set.
        Set<String> deployInformerSet = Optional.ofNullable(clusterDeploymentInformerRegister.get(clusterName)).isPresent()?clusterDeploymentInformerRegister.get(clusterName):new HashSet<>();
        deployInformerSet.add(deploymentName);
        clusterDeploymentInformerRegister.put(clusterName, deployInformerSet);
        // Same get-or-create pattern for the cluster's informer list. Each call appends, so the
        // list grows with each registration.
        ArrayList<SharedIndexInformer<V1Deployment>> currentClusterInformerList = Optional.ofNullable(deploymentInformerMap.get(clusterName)).isPresent()?deploymentInformerMap.get(clusterName):new ArrayList<>();
        currentClusterInformerList.add(informer);
        deploymentInformerMap.put(clusterName, currentClusterInformerList);

    }


    private boolean isBeenMonitored(String clusterName, String deploymentName) {
        // Returns false when the cluster has no entry yet. Otherwise it checks whether the
        // deployment name is in the cluster's set.
        return Optional.ofNullable(clusterDeploymentInformerRegister.get(clusterName)).isPresent()?clusterDeploymentInformerRegister.get(clusterName).contains(deploymentName):false;
    }

    private String getDeploymentInformerRegisterKey(String clusterName, String deploymentName) {
        // Joins with an underscore, so cluster "east" and deployment "web" give "east_web".
        return clusterName + "_" + deploymentName;
    }
}
