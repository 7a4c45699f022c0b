// Stand-in machinery: fills the platform's reference metadata (entities and their tables, base-data fields and what they reference) from the metadata files.
package kd.bos.stub;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

final class MetaRefs {

    private MetaRefs() {
    }

    /**
     * t_meta_mainentityinfo: each entity with a table; t_meta_objecttyperef: each base-data field (header, entry, sub-entry and
     * multi-select rows) with the entity it references; t_meta_entitydesign: a design row of each referencing entity
     */
    static void fill() {
        Set<String> referencing = new LinkedHashSet<>();
        for (String number : Meta.allNumbers()) {
            Meta.Form form = Meta.find(number);
            if (form == null || !form.hasTable) {
                continue;
            }
            Db.update("INSERT INTO t_meta_mainentityinfo (FID, FTABLENAME, FPKFIELDNAME) VALUES (?, ?, ?)", number,
                    form.entityType.getAlias().toLowerCase(), form.entityType.getPrimaryKey().getAlias().toLowerCase());
            if (addRefs(number, form.entityType)) {
                referencing.add(number);
            }
        }
        for (String number : referencing) {
            List<Map<String, Object>> design = Db.query("SELECT FBIZAPPID FROM t_meta_formdesign WHERE FNUMBER = ?", number);
            Object app = design.isEmpty() ? 0L : design.get(0).get("FBIZAPPID");
            Db.update("INSERT INTO t_meta_entitydesign (FID, FNUMBER, FNAME, FBIZAPPID) VALUES (?, ?, ?, ?)", Db.genId(), number,
                    Meta.find(number).name, app == null ? 0L : app);
        }
    }

    private static boolean addRefs(String number, DynamicObjectType type) {
        boolean any = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                any |= addRefs(number, ((EntryProp) p).getItemType());
            } else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                Db.update("INSERT INTO t_meta_objecttyperef (FOBJECTTYPEID, FTABLENAME, FFIELDNAME, FREFOBJECTTYPEID) VALUES (?, ?, ?, ?)",
                        number, type.getAlias().toLowerCase(), p.getAlias(), ((BasedataProp) p).getBaseEntityId());
                any = true;
            }
        }
        return any;
    }
}
