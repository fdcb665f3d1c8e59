// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: entity types read from the module's metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.form(entityId).getType();
    }
}
