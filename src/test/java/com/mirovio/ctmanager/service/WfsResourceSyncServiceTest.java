/*
 * Checks how a sync sorts indexes into create, delete and update, with no servers involved.
 */
package com.mirovio.ctmanager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirovio.ctmanager.model.dto.ResourceOptType;
import com.mirovio.ctmanager.model.dto.ResourceSyncInfo;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WfsResourceSyncServiceTest {

    @Test
    void replicasAgainstExistingIndexesGiveWhatToCreateDeleteAndUpdate() {
        ResourceSyncInfo resourceSyncInfo = new ResourceSyncInfo();
        for (int index : new int[] {1, 2, 5}) {
            // Only the keys matter here, so the items are left empty.
            resourceSyncInfo.getResourceMap().put(index, new ResourceListRespItem());
        }
        // With 3 replicas the wanted indexes are 1 to 3. Of the existing 1, 2 and 5, index 3 is
        // missing and gets created, 5 is surplus and gets deleted, and 1 and 2 get updated.
        assertEquals(Map.of(ResourceOptType.CREATE, Set.of(3), ResourceOptType.DELETE, Set.of(5),
                ResourceOptType.UPDATE, Set.of(1, 2)),
            new WfsResourceSyncService().getCreateAndDeleteAndUpdateResource(resourceSyncInfo, 3));
    }
}
