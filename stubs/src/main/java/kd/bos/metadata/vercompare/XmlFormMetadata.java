// Stand-in for the Kingdee platform's comparer of form metadata XMLs: the diff, and the form's id, key, name and entity id read from the XML.
package kd.bos.metadata.vercompare;

import java.util.List;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.FormMetadata;

public class XmlFormMetadata implements IXmlCompare {

    private final Form form = new Form();

    @Override
    public List<DcTreeNode> compareToNode(String baseXml, String currXml, boolean onlyDiff) {
        Element root = DcTreeNodeUtil.parse(currXml == null || currXml.trim().isEmpty() ? baseXml : currXml);
        String id = DcTreeNodeUtil.value(root, "Id");
        FormMetadata metadata = new FormMetadata(id, DcTreeNodeUtil.value(root, "Key"), DcTreeNodeUtil.value(root, "ParentId"));
        metadata.setName(new LocaleString(DcTreeNodeUtil.value(root, "Name")));
        String entityId = DcTreeNodeUtil.value(root, "EntityId");
        metadata.setEntityId(entityId == null ? id : entityId);
        form.serializer.formMetadata = metadata;
        return DcTreeNodeUtil.compare(baseXml, currXml, onlyDiff);
    }

    public Form getForm() {
        return form;
    }

    /** whether the form is a layout of another form's entity: the stand-in's diff is the same either way */
    public void setLayout(boolean layout) {
    }

    /** the compared form */
    public static class Form {
        private final Serializer serializer = new Serializer();

        public Serializer getBaseSerializer() {
            return serializer;
        }
    }

    /** the form's metadata as read from the XML; the multi-language design view is the same in the stand-in */
    public static class Serializer {
        private FormMetadata formMetadata;

        public FormMetadata getFormMetadata() {
            return formMetadata;
        }

        public DesignMetaL getDesignFormMetaL() {
            return new DesignMetaL(formMetadata.getName().toString(), formMetadata.getKey());
        }
    }

    /** a design metadata's name and number */
    public static class DesignMetaL {
        private final String name;
        private final String number;

        public DesignMetaL(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }
}
