// Stand-in for the host platform's entity property: a named value slot of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    LocaleString getDisplayName();
}
