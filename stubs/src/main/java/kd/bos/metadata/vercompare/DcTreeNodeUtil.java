// Stand-in for the Kingdee platform's metadata diff: an element and attribute diff of two XMLs, and the tree nodes a tree control shows.
package kd.bos.metadata.vercompare;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.entity.tree.TreeNode;

public final class DcTreeNodeUtil {

    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String EDIT = "edit";

    private DcTreeNodeUtil() {
    }

    /** how the tree is built: only the changed nodes, or all */
    public static class BuildTreeOption {
        private boolean onlyDiff;

        public boolean isOnlyDiff() {
            return onlyDiff;
        }

        public void setOnlyDiff(boolean onlyDiff) {
            this.onlyDiff = onlyDiff;
        }
    }

    /** a tree node of a diff node: green added, red removed, orange changed; its data are the property values */
    public static TreeNode buildTreeNode(DcTreeNode node, BuildTreeOption option) {
        TreeNode tree = new TreeNode(node.getParentId(), node.getId(), node.getName());
        tree.setLongText(node.getName());
        tree.setIsOpened(true);
        tree.setColor(ADD.equals(node.getStatus()) ? "#1BA854" : REMOVE.equals(node.getStatus()) ? "#FB2323"
                : EDIT.equals(node.getStatus()) ? "#FF991C" : null);
        tree.setData(node.getProperties());
        for (DcTreeNode child : node.getChildren()) {
            if (option == null || !option.isOnlyDiff() || child.changed()) {
                tree.addChild(buildTreeNode(child, option));
            }
        }
        return tree;
    }

    /** the root element of an XML text, or null for an empty text */
    public static Element parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("元数据XML格式不正确：" + e.getMessage(), e);
        }
    }

    /** the text of the first element of the name in the document (or the attribute of that name of the root), or null */
    public static String value(Element root, String name) {
        if (root == null) {
            return null;
        }
        if (root.hasAttribute(name)) {
            return root.getAttribute(name);
        }
        Node first = root.getElementsByTagName(name).item(0);
        return first == null ? null : first.getTextContent().trim();
    }

    /**
     * the diff of two XMLs: elements with element children are nodes, matched among their siblings by tag and Id or Key (else by
     * their place); attributes and value elements are a node's properties
     */
    public static List<DcTreeNode> compare(String baseXml, String currXml, boolean onlyDiff) {
        Element base = parse(baseXml);
        Element curr = parse(currXml);
        List<DcTreeNode> nodes = new ArrayList<>();
        if (base != null || curr != null) {
            Element one = curr == null ? base : curr;
            DcTreeNode root = node(base, curr, "", one.getTagName(), onlyDiff);
            if (!onlyDiff || root.changed()) {
                nodes.add(root);
            }
        }
        return nodes;
    }

    private static DcTreeNode node(Element base, Element curr, String parentId, String id, boolean onlyDiff) {
        DcTreeNode node = new DcTreeNode();
        node.setId(id);
        node.setParentId(parentId);
        Element one = curr == null ? base : curr;
        String label = childText(one, "Name") != null ? childText(one, "Name") : childText(one, "Key");
        node.setName(label == null ? one.getTagName() : one.getTagName() + " " + label);
        Map<String, String> baseValues = values(base);
        Map<String, String> currValues = values(curr);
        Map<String, String> names = new LinkedHashMap<>();
        baseValues.keySet().forEach(k -> names.put(k, k));
        currValues.keySet().forEach(k -> names.put(k, k));
        boolean edited = false;
        List<Map<String, String>> all = new ArrayList<>();
        List<Map<String, String>> changed = new ArrayList<>();
        for (String name : names.keySet()) {
            Map<String, String> property = new LinkedHashMap<>();
            property.put("name", name);
            property.put("caption", "");
            property.put("baseValue", baseValues.get(name));
            property.put("currValue", currValues.get(name));
            all.add(property);
            if (!java.util.Objects.equals(baseValues.get(name), currValues.get(name))) {
                changed.add(property);
                edited = true;
            }
        }
        node.setStatus(base == null ? ADD : curr == null ? REMOVE : edited ? EDIT : "");
        node.setProperties(EDIT.equals(node.getStatus()) ? changed : all);
        Map<String, Element> baseChildren = nodeChildren(base);
        Map<String, Element> currChildren = nodeChildren(curr);
        Map<String, String> keys = new LinkedHashMap<>();
        currChildren.keySet().forEach(k -> keys.put(k, k));
        baseChildren.keySet().forEach(k -> keys.put(k, k));
        for (String key : keys.keySet()) {
            DcTreeNode child = node(baseChildren.get(key), currChildren.get(key), id, id + "/" + key, onlyDiff);
            if (!onlyDiff || child.changed()) {
                node.getChildren().add(child);
            }
        }
        return node;
    }

    /** attributes and value elements (elements without element children) of an element, by name */
    private static Map<String, String> values(Element e) {
        Map<String, String> values = new LinkedHashMap<>();
        if (e == null) {
            return values;
        }
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            values.put("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Element child : elements(e)) {
            if (elements(child).isEmpty()) {
                String name = child.getTagName();
                for (int n = 2; values.containsKey(name); n++) {
                    name = child.getTagName() + "[" + n + "]";
                }
                values.put(name, child.getTextContent().trim());
            }
        }
        return values;
    }

    /** the child elements that have element children, keyed by tag and Id, Key or their place among their tag */
    private static Map<String, Element> nodeChildren(Element e) {
        Map<String, Element> children = new LinkedHashMap<>();
        Map<String, Integer> places = new LinkedHashMap<>();
        for (Element child : e == null ? new ArrayList<Element>() : elements(e)) {
            if (elements(child).isEmpty()) {
                continue;
            }
            String identity = childText(child, "Id") != null ? childText(child, "Id") : childText(child, "Key");
            int place = places.merge(child.getTagName(), 1, Integer::sum);
            children.put(child.getTagName() + "[" + (identity == null ? String.valueOf(place) : identity) + "]", child);
        }
        return children;
    }

    private static String childText(Element e, String tag) {
        if (e.hasAttribute(tag.toLowerCase())) {
            return e.getAttribute(tag.toLowerCase());
        }
        for (Element child : elements(e)) {
            if (child.getTagName().equals(tag) && elements(child).isEmpty()) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    private static List<Element> elements(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
