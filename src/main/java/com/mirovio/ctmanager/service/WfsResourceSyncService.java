/*
 * Reconciles workflow-service resources with the replica counts of Kubernetes deployments in each
 * registered cluster. For each cluster and each deployment found in the CT resource info, it reads
 * the replica count, loads the existing resources that share a cluster-qualified name prefix, and
 * splits indices 1..replicas into create, delete and update sets. Resources are then created and
 * deleted, and existing ones are rewritten only when an update is requested. Every public entry
 * point is synchronized on this bean, so a full sync, a single-deployment sync and a cluster
 * delete never run at the same time, and each entry point skips its work while the workflow
 * service reports itself down.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.service.impl.KubeDeploymentService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.dto.ResourceOptType;
import com.mirovio.ctmanager.model.dto.ResourceSyncInfo;
import com.mirovio.ctmanager.model.po.CtResourceInfoItem;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;
import com.mirovio.ctmanager.model.po.ResourceRespGroupItem;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1Deployment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WfsResourceSyncService {
	private static final Logger logger = LoggerFactory.getLogger(WfsResourceSyncService.class);

	/**
	 * Collaborators injected through the setters below; none is checked for null, so the sync
	 * methods need Spring wiring to have finished.
	 */
	private WfsResourceService resourceService;
	private CTResourceInfoService ctResourceInfoService;
	private CTInfoService ctInfoService;
	private WfsHealthService wfsHealthService;

	@Autowired
	public void setResourceService(WfsResourceService resourceService) {
		this.resourceService = resourceService;
	}
	@Autowired
	public void setCtResourceInfoService(CTResourceInfoService ctResourceInfoService) {
		this.ctResourceInfoService = ctResourceInfoService;
	}
	@Autowired
	public void setCtInfoService(CTInfoService ctInfoService) {
		this.ctInfoService = ctInfoService;
	}
	@Autowired
	public void setWfsHealthService(WfsHealthService wfsHealthService) {
		this.wfsHealthService = wfsHealthService;
	}
	
	/**
	 * Full sync that also rewrites existing resources whose settings differ from the CT resource
	 * info.
	 */
	public synchronized void syncFullResourcesWithUpdate() {
		syncFullResources(true);
	}
	/**
	 * Full sync that only creates and deletes resources and leaves existing ones untouched.
	 */
	public synchronized void syncFullResources() {
		syncFullResources(false);
	}
	
	/**
	 * Any failure is logged and swallowed. The lock keeps this from running while a sync is
	 * creating resources for the same cluster.
	 */
	public synchronized void deleteResourceByClusterName(String clusterName) {
		try {
			resourceService.deleteResourceByClusterName(clusterName);
		}catch(Exception e) {
			logger.error("Delete resource by clusterName " + clusterName,e);
		}
	}
	
	private synchronized void syncFullResources(boolean needDoUpdate) {
		// When the workflow service is down, no cluster is touched and the shared flag is raised
		// so the skipped sync is recorded.
		if(wfsHealthService.isDown()) {
			logger.error("Workflow service is down, skip this full sync.");
			AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
			return;
		}
		List<ClusterInfo> ctInfoList = ctInfoService.getCTInfoList();
		for(ClusterInfo cluster : ctInfoList) {
			String clusterName = cluster.getName();
			ApiClient apiClient = null;
			try {
				// A failure to build the client skips only this cluster; the loop continues with
				// the next one.
				apiClient = KubeClientUtil.getClient(cluster);
			} catch (IOException e) {
				logger.error(String.format("Sync cluster %s failed for instance ApiClient", clusterName), e);
				continue;
			}
			// OkHttp treats a zero read timeout as no timeout, so slow Kubernetes reads on this
			// client do not fail by timing out.
			apiClient.setHttpClient(apiClient.getHttpClient().newBuilder().readTimeout(0, TimeUnit.SECONDS).build());
			KubeDeploymentService depService = new KubeDeploymentService(apiClient);
			// The same deployment set is used for every cluster, and each name is looked up in
			// that cluster's own namespace.
			Set<String> deploymentSet = ctResourceInfoService.getDistinctDeployments();
			for (String deploymentName : deploymentSet) {
				try {
					// Only KubeOperationException is caught here. Other runtime exceptions,
					// including those from resource creation, end the whole full sync.
					syncSpecificDeployment(needDoUpdate, depService, cluster, deploymentName);
				} catch (KubeOperationException e) {
					logger.error(String.format("Sync cluster %s deployment %s failed.", clusterName, deploymentName), e);
				}
			}
		}
	}
	/**
	 * Syncs one deployment in one cluster with the default client timeouts. It never updates
	 * existing resources, and every exception is caught and logged.
	 */
	public synchronized void syncSpecificResource(ClusterInfo ct, String deploymentName) {
		if(wfsHealthService.isDown()) {
			logger.error("Workflow service is down, skip this specific sync, deployment={}.", deploymentName);
			AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
			return;
		}
		String clusterName = ct.getName();
		logger.info("Start to sync specific resource. cluster {} deployment {}", clusterName, deploymentName);
		try {
			KubeDeploymentService service = new KubeDeploymentService(KubeClientUtil.getClient(ct));
			syncSpecificDeployment(false, service, ct, deploymentName);
		}catch(Exception e) {
			logger.error(String.format("Sync cluster %s deployment %s failed.", clusterName, deploymentName), e);
		}
	}
	/**
	 * Resolves the replica count and applies the create, delete and optional update steps for each
	 * resource definition tied to the deployment.
	 */
	protected synchronized void syncSpecificDeployment(boolean needDoUpdate, KubeDeploymentService service, ClusterInfo ct, String deploymentName) throws KubeOperationException {
		
		String clusterName = ct.getName();
		String ctNamespace = ct.getNamespace();
		// If the deployment is missing or has no spec, the replica count stays 0. The target set
		// is then empty, so every existing index is deleted and nothing is created.
		V1Deployment deployment = service.read(deploymentName, ctNamespace);
		Integer replica = 0;
		if(deployment != null && deployment.getSpec() != null) {
			replica = deployment.getSpec().getReplicas();
		}
		// current resource info from CT
		List<CtResourceInfoItem> resInfoList = ctResourceInfoService.getCTResourceInfoListByDeployment(deploymentName);
		for (CtResourceInfoItem resourceInfo : resInfoList) {
			// Qualifying the prefix with the cluster name keeps each cluster's resources separate
			// under the same definition.
			String resPrefix = ctResourceInfoService.getResourceNamePattern(resourceInfo.getNamePrefix(), clusterName);// namePrefix with clusterName
			ResourceSyncInfo resourceSyncInfo = null;
			try {
				// A failed lookup skips only this resource definition; the other definitions of
				// the deployment are still synced.
				resourceSyncInfo = resourceService.getExistResourceDetail(resPrefix);
			}catch(Exception e) {
				logger.error(String.format("Fail to get exist resource detail for prefix %s, to skip sync this item.", resPrefix), e);
				continue;
			}
			
			Map<Integer, ResourceListRespItem> resourceIndexAndItemMap = resourceSyncInfo.getResourceMap();
			Map<ResourceOptType, Set<Integer>> resourceIndexMap = getCreateAndDeleteAndUpdateResource(resourceSyncInfo, replica);
			//to create resource
			Set<Integer> createResourceIndex = resourceIndexMap.get(ResourceOptType.CREATE);
			// Creation runs before deletion, and updates run last, only for indices that exist and
			// are still wanted.
			createSomeResources(createResourceIndex, clusterName, resPrefix, resourceInfo);
			// to delete resource
			Set<Integer> deleteResourceIndex = resourceIndexMap.get(ResourceOptType.DELETE);
			deleteSomeResources(deleteResourceIndex, resourceIndexAndItemMap);
			// to update resource
			if(needDoUpdate) {
				Set<Integer> updateResourceIndex = resourceIndexMap.get(ResourceOptType.UPDATE);
				updateExistResource(updateResourceIndex, resourceIndexAndItemMap, resourceInfo);
			}
		}
	}
	/**
	 * Uses set differences between the target indices 1..replica and the existing indices.
	 * Example: replica 3 with existing {2,3,5} gives create {1}, delete {5} and update {2,3}. With
	 * replica 0 the range is empty, so create and update are empty and delete holds every existing
	 * index.
	 */
	protected Map<ResourceOptType, Set<Integer>> getCreateAndDeleteAndUpdateResource(ResourceSyncInfo resourceSyncInfo, Integer replica) {
		Set<Integer> finalResourceSet = IntStream.rangeClosed(1, replica).boxed().collect(Collectors.toSet());
		Set<Integer> existResourceSet = resourceSyncInfo.getResourceIndexSet();
		Set<Integer> createResourceIndex = new HashSet<>(finalResourceSet);
		Set<Integer> deleteResourceIndex = new HashSet<>(existResourceSet);
		Set<Integer> updateResourceIndex = new HashSet<>(finalResourceSet);
		createResourceIndex.removeAll(existResourceSet);
		deleteResourceIndex.removeAll(finalResourceSet);
		updateResourceIndex.retainAll(existResourceSet);
		Map<ResourceOptType, Set<Integer>> result = new HashMap<>();
		result.put(ResourceOptType.CREATE, createResourceIndex);
		result.put(ResourceOptType.DELETE, deleteResourceIndex);
		result.put(ResourceOptType.UPDATE, updateResourceIndex);
		return result;
	}
	
	/**
	 * Fetches each resource's full record and compares it with the CT settings. Changed records
	 * are rewritten and sent back; unchanged ones are skipped to avoid needless update calls.
	 */
	private void updateExistResource(Set<Integer> updateResourceIndex,
			Map<Integer, ResourceListRespItem> resourceIndexAndItemMap, CtResourceInfoItem resourceInfo) {
		
		for (Integer index : updateResourceIndex) {
			ResourceListRespItem res = resourceIndexAndItemMap.get(index);
			ResourceResp resourceResp = null;
			// A missing map entry leaves resourceResp null, so that index is silently skipped by
			// the check below.
			if (res != null) {
				int resourceId = res.getId();
				try {
					resourceResp = resourceService.getResourceById(resourceId);
				} catch (Exception e) {
					logger.error(String.format("Get resource by Id %d failed, skip this one.",resourceId), e);
					continue;
				}
			}
			if (resourceResp != null) {
				String preConnectionString = resourceResp.getConnectionString();
				Integer preHeartbeatFrequency = resourceResp.getHeartbeatFrequency();
				Integer preMaxConcurrentUsage = resourceResp.getMaxConcurrentUsage();
				Boolean preIgnoreTimeout = resourceResp.getIgnoreTimeout();
				Set<String> preResourceGroupsSet = new HashSet<>();
				List<ResourceRespGroupItem> preResourceGroups = resourceResp.getResourceGroups();
				if (preResourceGroups != null) {
					for (ResourceRespGroupItem item : preResourceGroups) {
						preResourceGroupsSet.add(item.getName());
					}
				}
				if(logger.isDebugEnabled()) {
					logger.debug("Resource previous info, ConnectionString={}, HeartbeatFrequency={},MaxConcurrentUsage={},IgnoreTimeout={},GroupSet={}",
						preConnectionString, preHeartbeatFrequency, preMaxConcurrentUsage, preIgnoreTimeout, preResourceGroupsSet);
				}
				
				// current info
				String newConnectionString = replaceParameter(preConnectionString, "deployment", resourceInfo.getDeployment());
				Integer newHeartbeatFrequency = resourceInfo.getHeartbeatFrequency();
				Integer newMaxConcurrentUsage = resourceInfo.getMaxConcurrentUsage();
				Boolean newIgnoreTimeout = resourceInfo.getIgnoreTimeout();
				Set<String> newResourceGroupsSet = new HashSet<>();
				List<ResourceRespGroupItem> newGroupList = new ArrayList<>();
				if (resourceInfo.getGroup() != null) {
					for (String groupName : resourceInfo.getGroup()) {
						ResourceRespGroupItem group = new ResourceRespGroupItem();
						group.setName(groupName);
						newGroupList.add(group);
						newResourceGroupsSet.add(groupName);
					}
				}
				if(logger.isDebugEnabled()) {
					logger.debug("Resource current info, ConnectionString={}, HeartbeatFrequency={},MaxConcurrentUsage={},IgnoreTimeout={},GroupSet={}",
						newConnectionString, newHeartbeatFrequency, newMaxConcurrentUsage, newIgnoreTimeout, newResourceGroupsSet);
				}
				//skip the update when nothing has changed
				if (newConnectionString.equals(preConnectionString)
						&& newHeartbeatFrequency.equals(preHeartbeatFrequency)
						&& newMaxConcurrentUsage.equals(preMaxConcurrentUsage)
						&& newIgnoreTimeout.equals(preIgnoreTimeout)
						&& setIsEquals(newResourceGroupsSet, preResourceGroupsSet)) {
					logger.info("Resource {} unchanged, skip to update it.", res.getName());
					continue;
				}
				// The heartbeat connection string is always set to the same value as the
				// connection string, just as it is at creation.
				resourceResp.setResourceGroups(newGroupList);
				resourceResp.setConnectionString(newConnectionString);
				resourceResp.setHeartbeatConnectionString(newConnectionString);
				resourceResp.setHeartbeatFrequency(newHeartbeatFrequency);
				resourceResp.setMaxConcurrentUsage(newMaxConcurrentUsage);
				resourceResp.setIgnoreTimeout(newIgnoreTimeout);
				// A serialization failure is logged and only this resource is skipped; the
				// remaining indices are still processed.
				ObjectMapper mapper = new ObjectMapper();
				try {
					String requestJson = mapper.writeValueAsString(resourceResp);
					if(logger.isDebugEnabled()) {
						logger.debug("Update resources request json: {}", requestJson);
					}
					resourceService.updateResource(res.getName(), resourceResp.getId(), requestJson);
				} catch (JsonProcessingException e) {
					logger.error("Java Object to Json failed while update exist resources.", e);
				}
			}
		}
	}
	/**
	 * For sets, equal sizes plus containment mean the sets are equal. Example: {a,b} and {b,a}
	 * match, while {a} and {a,b} fail on size.
	 */
	private static boolean setIsEquals(Set<?> set1, Set<?> set2) {
        if (set1.size() != set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }
	private static String replaceParameter(String url, String paramName, String paramValue) {
		// Each match of name=value runs up to the next ampersand. Example: with name deployment
		// and value d2, "x?ct-location=c&deployment=d1&server=server1" becomes
		// "x?ct-location=c&deployment=d2&server=server1".
		return url.replaceAll("(" + paramName + "=[^&]*)", paramName + "=" + paramValue);
	}

	/**
	 * Each index becomes a resource named by the prefix followed by the index. A URL failure skips
	 * that index, but failures from createResource are not caught here and end the loop.
	 */
	private void createSomeResources(Set<Integer> createResourceIndex, String clusterName, String namePrefix, CtResourceInfoItem item) {
		for (Integer index : createResourceIndex) {
			String resourceName = namePrefix + index;
			String connectionString = null;
			try {
				connectionString = getResourceURL(clusterName, item, index);
			}catch(Exception e) {
				logger.error("Get resource URL failed.", e);
				continue;
			}
			JsonObject requestJson = new JsonObject();
			requestJson.addProperty("resourceTypeName", item.getResourceType());
			// New resources are always registered as Online.
			requestJson.addProperty("adminState", "Online");
			requestJson.addProperty("name", resourceName);
			requestJson.addProperty("connectionString", connectionString);
			requestJson.addProperty("heartbeatConnectionString", connectionString);
			requestJson.addProperty("heartbeatFrequency", item.getHeartbeatFrequency());
			requestJson.addProperty("maxConcurrentUsage", item.getMaxConcurrentUsage());
			requestJson.addProperty("ignoreTimeout", item.getIgnoreTimeout());

			JsonArray groupArray = new JsonArray();
			List<String> groupList = item.getGroup();
			if (groupList != null) {
				for (String group : groupList) {
					JsonObject groupObj = new JsonObject();
					groupObj.addProperty("name", group);
					groupArray.add(groupObj);
				}
			}
			// An empty group array is sent when the definition has no groups.
			requestJson.add("resourceGroups", groupArray);
			if(logger.isDebugEnabled()) {
				logger.debug("Create resources request json: {}", requestJson);
			}
			logger.info("To create resource {}", resourceName);
			resourceService.createResource(resourceName, requestJson.toString());
		}
	}
	
	/**
	 * Builds the connection URL from the base URL mapped to the resource type. Example: base B,
	 * cluster c1, deployment d, number 2 and prefix p give
	 * "B?ct-location=c1&deployment=d&server=server2&name-prefix=p". The name-prefix is the raw
	 * prefix, not the cluster-qualified one.
	 */
	private String getResourceURL(String clusterName, CtResourceInfoItem item, int number) throws Exception {
		String resourceTypeName = item.getResourceType();
		String baseUrl = AppConstants.WFS_RESOURCE_BASEURL_MAP.get(resourceTypeName);
		// A resource type with no mapped or an empty base URL is rejected. The caller then skips
		// that index.
		if(StringUtils.isEmpty(baseUrl)) {
			throw new Exception(String.format("Non-supported resourceType %s", resourceTypeName));
		}
		StringBuilder url = new StringBuilder(baseUrl);
		url.append("?ct-location=");
		url.append(clusterName);
		url.append("&deployment=");
		url.append(item.getDeployment());
		url.append("&server=server");
		url.append(number);
		url.append("&name-prefix=");
		url.append(item.getNamePrefix());
		return url.toString();
	}

	/**
	 * Delete indices are drawn from the existing index set, so each is expected to have an entry
	 * in the map, and the resource is deleted by both its name and its id.
	 */
	private void deleteSomeResources(Set<Integer> deleteResourceIndex, Map<Integer, ResourceListRespItem> resourceIndexAndItemMap) {
		for (Integer index : deleteResourceIndex) {
			ResourceListRespItem res = resourceIndexAndItemMap.get(index);
			resourceService.deleteResource(res.getName(), res.getId());
		}
	}

}
