/*
 * Looks up entity metadata and finds a field by its number. It searches the header first, then the
 * entries, recursing depth-first into nested entries. getFieldName turns the property it finds
 * into its display name.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 工程变更下游需求过滤条件用到的实体与字段元数据
 */
public class EcoFilterHelper {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** 实体上的字段（表头或任一分录里的） */
    public static IDataEntityProperty getFieldDataEntityProperty(String entityNumber, String fieldNumber) {
        return findProperty(getMainEntityType(entityNumber), fieldNumber);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String fieldNumber) {
        IDataEntityProperty prop = type.getProperty(fieldNumber);
        // Entries are searched in declaration order only while nothing has been found. A field
        // that appears in two entries therefore resolves to the first one.
        for (int i = 0; prop == null && i < type.getProperties().size(); i++) {
            if (type.getProperties().get(i) instanceof EntryProp) {
                prop = findProperty(((EntryProp) type.getProperties().get(i)).getDynamicCollectionItemPropertyType(), fieldNumber);
            }
        }
        return prop;
    }

    /** 字段的显示名称，没有时用字段编码 */
    public static String getFieldName(String entityNumber, String fieldNumber) {
        IDataEntityProperty prop = getFieldDataEntityProperty(entityNumber, fieldNumber);
        // An unknown field, or one without a display name, falls back to the field number.
        if (prop == null || prop.getDisplayName() == null) {
            return fieldNumber;
        }
        return prop.getDisplayName().toString();
    }
}
